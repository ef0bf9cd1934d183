/*
 * Checks the printer driver picked for model rk3568_r, whose USB output is the stream set in
 * USBAPI.device. The test's stream copies bytes into a buffer until a flag makes it throw. This
 * lets the test compare the exact bytes of an image, a drawer and a feed-and-cut. It then sees a
 * write return 0 once the printer stops taking bytes, and again after close.
 */
package pt.alverix.etpos.drivers.Premier;

import com.szsicod.print.io.USBAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import pt.alverix.etpos.EtposActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PT80KM_A_PrinterTest {

    @Test
    public void imageDrawerFeedAndCut() {
        ShadowBuild.setModel("rk3568_r");
        ByteArrayOutputStream usb = new ByteArrayOutputStream();
        // A one-element array, so the anonymous stream below sees a change made later in the test.
        boolean[] unplugged = {false};
        USBAPI.device = null;
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = c.get();
        a.DriverServiceEnumerate(0);
        String id = "PT80KM-A-printer";

        a.DriverServiceClose(id);                      // never opened
        assertFalse(a.DriverServiceOpen(id));          // no printer on the USB port
        USBAPI.device = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (unplugged[0])
                    throw new IOException("unplugged");
                usb.write(b);
            }
        };
        assertTrue(a.DriverServiceOpen(id));
        // 10x2 dots, little-endian size, rows of (10+7)/8 bytes
        byte[] img = {1, 10, 0, 2, 0, (byte) 0xC0, 0x40, 0x01, (byte) 0x80};
        // Width 10, 0 and height 2, 0 are low byte first; each row is 2 bytes, 0xC0 0x40 and then
        // 0x01 0x80. All 9 bytes are reported as taken.
        assertEquals(img.length, a.DriverServiceWrite(id, img));
        a.DriverServiceWrite(id, new byte[]{2});
        a.DriverServiceWrite(id, new byte[]{3, 4});

        // Six bytes precede the raster header. The feed write {3, 4} gives both a feed of 4 and a
        // cut.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x57, 0x40, 2,
                0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xC0, 0x40, 0x01, (byte) 0x80,
                0x1B, 0x70, 0, 25, (byte) 250, 0x1B, 0x64, 4, 0x1D, 0x56, 1}, usb.toByteArray());
        unplugged[0] = true;                           // the image does not reach the printer
        // A write whose bytes throw returns 0; after close, a write also returns 0.
        assertEquals(0, a.DriverServiceWrite(id, img));
        a.DriverServiceClose(id);
        assertEquals(0, a.DriverServiceWrite(id, new byte[]{3, 4}));
        c.pause().stop().destroy();
        // Two image writes were made above, hence two dump names.
        for (int i = 0; i < 2; i++)
            new File("printerout" + i + ".png").delete(); // the driver's dumps of the images, in the working directory
    }
}
