package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import jp.co.dradania.caios.framework.device.LinePrinter;

import static org.junit.Assert.*;

// LanUp400 through LinePrinter against a printer the test plays on loopback.
@RunWith(RobolectricTestRunner.class)
public class LanUp400Test {

    private final ByteArrayOutputStream got = new ByteArrayOutputStream();
    /** The peer's answer to DLE EOT n, index n. */
    private volatile byte[] replies;
    /** The peer drops the link (reset) right after its next status answer. */
    private volatile boolean drop;

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    /** The bytes the peer received after the first from, once there are n of them. */
    private byte[] received(int from, int n) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            synchronized (got) {
                if (got.size() >= from + n) return Arrays.copyOfRange(got.toByteArray(), from, got.size());
            }
            Thread.sleep(10);
        }
        fail("peer received " + got.size() + " bytes");
        return null;
    }

    private void serve(ServerSocket server) {
        try (Socket s = server.accept()) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int c, p1 = -1, p2 = -1;
            while ((c = in.read()) >= 0) {
                synchronized (got) { got.write(c); }
                if (p2 == 0x10 && p1 == 0x04) {
                    out.write(replies[c]);
                    out.flush();
                    if (drop) {
                        s.setSoLinger(true, 0);
                        return;
                    }
                }
                p2 = p1;
                p1 = c;
            }
        } catch (Exception e) {
            // the printer goes away with the test
        }
    }

    @Test
    public void lanUp400ThroughLinePrinter() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        byte[] online = {0, 0x16, 0x12, 0x12, 0x12};
        replies = online;
        try (ServerSocket server = new ServerSocket(0, 1, lo)) {
            new Thread(() -> serve(server)).start();
            LanUp400 dev = new LanUp400(lo, server.getLocalPort());
            LinePrinter printer = new LinePrinter();
            assertEquals(0, printer.open(dev));
            // Reset and status-off, the status query before the write, then initCmd.
            byte[] expected = cat(new byte[] {0x1B, 0x40, 0x1D, 0x61, 0, 0x10, 0x04, 1}, dev.initCmd());
            assertArrayEquals(expected, received(0, expected.length));
            int at = expected.length;

            assertEquals(0, dev.getStatus());
            // Paper out: offline (1), paper end (2), then the paper sensor (4) is read.
            replies = new byte[] {0, 0x1E, 0x32, 0x12, 0x6C};
            assertEquals(-104, dev.getStatus());
            Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.WHITE);
            bmp.setPixel(0, 0, Color.BLACK);
            assertEquals(-104, printer.setBitmap(new Bitmap[] {bmp}));
            byte[] queries = {0x10, 0x04, 1, 0x10, 0x04, 2, 0x10, 0x04, 4};
            // The online query above, then one paper-out round for getStatus and one for the write.
            assertArrayEquals(cat(new byte[] {0x10, 0x04, 1}, queries, queries), received(at, 21));
            at += 21;

            replies = online;
            assertEquals(0, printer.setBitmap(new Bitmap[] {bmp}));
            expected = new byte[] {0x10, 0x04, 1, 0x1C, 0x71, 1, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0};
            assertArrayEquals(expected, received(at, expected.length));
            at += expected.length;
            assertEquals(0, printer.printNormal("OK\n"));
            assertArrayEquals(new byte[] {0x10, 0x04, 1, 'O', 'K', '\n'}, received(at, 6));
            // The link drops after the status answer: the image is not sent and setImage says so.
            drop = true;
            assertEquals(-109, dev.setImage(new byte[8 << 20]));
            assertEquals(0, printer.close());
        }
        // Nobody listens on the port any more: the connection is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, lo)) {
            port = closed.getLocalPort();
        }
        assertEquals(-109, new LinePrinter().open(new LanUp400(lo, port)));
    }
}
