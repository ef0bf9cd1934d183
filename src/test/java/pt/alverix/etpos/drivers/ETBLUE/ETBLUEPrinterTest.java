/*
 * Checks the printer driver picked for model M7. With no stream in ZQPrinterSDK.usb, open fails
 * and writes are ignored. With a byte stream set there, an image and a line feed become the
 * printer bytes compared at the end. The drawer write adds nothing to the stream and is seen
 * instead as a CASHBOX broadcast with cashbox_open true.
 */
package pt.alverix.etpos.drivers.ETBLUE;

import com.zqprintersdk.ZQPrinterSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;

import pt.alverix.etpos.EtposActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ETBLUEPrinterTest {

    @Test
    public void imageDrawerAndLineFeed() {
        ShadowBuild.setModel("M7");
        // Static, so it is reset before the activity is built.
        ZQPrinterSDK.usb = null;
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = c.get();
        a.DriverServiceEnumerate(0);
        String id = "ZQ-M7-printer";

        a.DriverServiceWrite(id, new byte[]{3, 5}); // a line feed before any open is ignored
        assertFalse(a.DriverServiceOpen(id)); // no printer on the USB port
        ByteArrayOutputStream usb = new ByteArrayOutputStream();
        ZQPrinterSDK.usb = usb;
        assertTrue(a.DriverServiceOpen(id));
        // 10x1 gray image, big-endian size: dark pixels 0, 1 and 9
        byte[] img = {1, 0, 10, 0, 1, 0, 0, -1, -1, -1, -1, -1, -1, -1, 0};
        // Width 0, 10 and height 0, 1 give 10 x 1. Ten pixels pack into (10 + 7) / 8 = 2 bytes:
        // pixels 0 and 1 make 0xC0, and pixel 9 makes 0x40.
        assertEquals(img.length, a.DriverServiceWrite(id, img));
        // The drawer write reports both of its bytes as taken.
        assertEquals(2, a.DriverServiceWrite(id, new byte[]{2, 0}));
        a.DriverServiceWrite(id, new byte[]{3, 5});
        a.DriverServiceWrite(id, new byte[]{3}); // no feed count: ignored

        // Five bytes precede the image header. The header gives width 2, 0 and height 1, 0, low
        // byte first, and the line feed ends with its count 5.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0,
                (byte) 0xC0, 0x40, 0x1B, 0x64, 5}, usb.toByteArray());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> "android.intent.action.CASHBOX".equals(i.getAction()) && i.getBooleanExtra("cashbox_open", false)));
        c.pause().stop().destroy();
    }
}
