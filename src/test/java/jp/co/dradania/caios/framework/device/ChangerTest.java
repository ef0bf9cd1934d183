package jp.co.dradania.caios.framework.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.vx.framework.device.DeviceClient;

import static org.junit.Assert.*;

// Changer over SerialCom on COM2, the test playing the changer on the far end.
@RunWith(RobolectricTestRunner.class)
public class ChangerTest {

    private final List<String> frames = new ArrayList<>();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    /** 0x10 STX h1 h2 payload ETX BCC, the BCC over h1..ETX. */
    private static byte[] frame(int h1, int h2, String payload) {
        byte[] p = payload.getBytes();
        byte[] f = new byte[p.length + 6];
        f[0] = 0x10; f[1] = 0x02; f[2] = (byte) h1; f[3] = (byte) h2;
        System.arraycopy(p, 0, f, 4, p.length);
        f[f.length - 2] = 0x03;
        for (int i = 2; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /** The frame's body between STX/NCB and ETX, after checking its framing and BCC. */
    private String lastFrame() {
        String f = frames.get(frames.size() - 1);
        assertEquals("\u0002\u0011", f.substring(0, 2));
        assertEquals('\u0003', f.charAt(f.length() - 2));
        int bcc = 0;
        for (int i = 1; i < f.length() - 1; i++) bcc ^= f.charAt(i);
        assertEquals(bcc, f.charAt(f.length() - 1));
        return f.substring(2, f.length() - 2);
    }

    @Test
    public void changerOnSerialPort() {
        DeviceClient.setSerialFarEnd(2, (port, data) -> {
            frames.add(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
            byte[] reply = replies.poll();
            if (reply != null) DeviceClient.sendFromFarEnd(port, reply);
        });
        Changer changer = new Changer();
        try {
            assertEquals(0, changer.open(2, 1, "localhost"));
            assertArrayEquals(new byte[] {3, 8, 1, 0, 0}, DeviceClient.getSerialSettings(2));

            String status = repeat("0", 50) + "1";
            replies.add(frame(0x33, 0x33, status));
            byte[] st = new byte[Changer.CHANGER_LEN_STATUS];
            assertEquals(0, changer.getStatus(st));
            assertEquals("H00", lastFrame());
            assertEquals(status, new String(st));

            replies.add(new byte[] {0x06});
            assertEquals(0, changer.setCountMode(Changer.CHANGER_COUNT_START));
            assertEquals("F045000", lastFrame());

            replies.add(frame(0x32, 0x33, "001002003004005006007008009010" + "xyz" + "01"));
            int[] count = new int[Changer.CHANGER_LEN_COUNT_APL];
            assertEquals(0, changer.readCount(count));
            assertEquals("o00", lastFrame());
            assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, Changer.CHANGER_REJECT_OFF, Changer.CHANGER_REJECT_ON}, count);

            replies.add(new byte[] {0x06});
            assertEquals(0, changer.setPayment(1500));
            assertEquals("!0501500", lastFrame());

            // 14 three-digit counts; the first four add the count four places on.
            replies.add(frame(0x34, 0x36, "010020030040001002003004100200300400500600" + repeat("0", 28)));
            int[] stock = new int[Changer.CHANGER_LEN_CHANGER_APL];
            assertEquals(0, changer.readChanger(stock));
            assertEquals("\"00", lastFrame());
            assertArrayEquals(new int[] {11, 22, 33, 44, 100, 200, 300, 400, 500, 600}, stock);

            replies.add(new byte[] {0x06});
            assertEquals(0, changer.setUnitMode(Changer.CHANGER_UNIT_POFF_CON));
            assertEquals("b0210", lastFrame());

            // A bad BCC or a refusal (NAK) gives the code Changer computes for it.
            byte[] bad = frame(0x33, 0x33, status);
            bad[bad.length - 1] ^= 0x55;
            replies.add(bad);
            assertEquals(Changer.CHANGER_STAT_FORMAT, changer.getStatus(st));
            replies.add(new byte[] {0x15});
            assertEquals(Changer.CHANGER_STAT_NAK, changer.setPayment(200));
            assertEquals(-1, changer.setPayment(Changer.CHANGER_MAX_PAYMENT));

            assertEquals(0, changer.close());
            assertNull(DeviceClient.getSerialSettings(2));
            assertEquals(-3, changer.getStatus(st));
        } finally {
            changer.close();
            DeviceClient.setSerialFarEnd(2, null);
        }
    }
}
