/*
 * Checks the printer and the small LCD picked for model M8. Static hooks in the device libraries
 * take the output: a byte stream for the printer, a list of drawer calls, and recorded LCD frames
 * at a size set to 2 x 1. The test compares the printer bytes for an image and a feed, the drawer
 * calls, and the LCD frame converted from B,G,R bytes.
 */
package pt.alverix.etpos.drivers.Wide;

import com.common.apiutil.lcd.SimpleSubLcd;
import com.common.apiutil.moneybox.MoneyBox;
import com.common.apiutil.printer.UsbThermalPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import pt.alverix.etpos.EtposActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class M8Test {

    @Test
    public void printerImageDrawerFeedAndLcdFrame() {
        ShadowBuild.setModel("M8");
        ByteArrayOutputStream usb = new ByteArrayOutputStream();
        UsbThermalPrinter.device = usb;
        // A 2 x 1 panel keeps the expected frame to two pixels.
        SimpleSubLcd.width = 2;
        SimpleSubLcd.height = 1;
        // Static and kept between tests, so it is cleared before the activity can add to it.
        MoneyBox.sent.clear();
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = c.get();
        a.DriverServiceEnumerate(0);
        String prn = "Wide M8 Printer", lcd = "M8 LCD";

        assertTrue(a.DriverServiceOpen(prn));
        // 9x1 gray image, big-endian size: dark pixels 0 and 8
        a.DriverServiceWrite(prn, new byte[]{1, 0, 9, 0, 1, 0, -1, -1, -1, -1, -1, -1, -1, 0});
        a.DriverServiceWrite(prn, new byte[]{2});
        a.DriverServiceWrite(prn, new byte[]{3, 6});
        // Five bytes precede the raster header, and the feed write ends with its count 6.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x12, 0x23, 5, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0,
                (byte) 0x80, (byte) 0x80, 0x1B, 0x64, 6}, usb.toByteArray());
        // The single drawer write produced two MoneyBox calls, [1, 1] then [1, 0].
        assertEquals("[[1, 1], [1, 0]]", Arrays.deepToString(MoneyBox.sent.toArray()));

        assertTrue(a.DriverServiceOpen(lcd));
        // B,G,R per pixel: white, then black
        a.DriverServiceWrite(lcd, new byte[]{-1, -1, -1, 0, 0, 0});
        byte[] frame = SimpleSubLcd.frames.get(SimpleSubLcd.frames.size() - 1);
        // Two pixels at 2 bytes each make 4 bytes. White is 0xFFFF, written as -1, -1, and black's
        // first byte is 0.
        assertEquals(4, frame.length);
        assertArrayEquals(new byte[]{-1, -1, 0}, Arrays.copyOf(frame, 3)); // RGB565, high byte first
        c.pause().stop().destroy();
    }
}
