/*
 * Checks the printer driver picked for model C356602, using a USB printer attached through
 * TSCPrinterTest before enumeration. The bytes the attached printer received for an image and a
 * feed are compared with the expected ones. The drawer sends no printer bytes, so it is checked as
 * the last broadcast: a CASHBOX intent with cashbox_open true.
 */
package pt.alverix.etpos.drivers.TSA2180;

import android.content.Intent;

import net.posprinter.TSCPrinterTest;
import net.posprinter.UsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import pt.alverix.etpos.EtposActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class A2180PrinterTest {

    @Test
    public void usbImageFeedCutAndDrawer() {
        ShadowBuild.setModel("C356602");
        ActivityController<EtposActivity> controller = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity activity = controller.get();
        // The returned key later fetches this printer's received bytes.
        String usb = TSCPrinterTest.attachUsbPrinter();
        activity.DriverServiceEnumerate(0);
        ShadowLooper.idleMainLooper(); // the connect callback
        String id = "A2180 Printer";
        assertTrue(activity.DriverServiceOpen(id));

        // 10 x 2 grey pixels: black at (0,0) and (9,1), the rest white
        byte[] image = new byte[5 + 20];
        image[0] = 1;
        // Width is bytes 1 and 2 and height is bytes 3 and 4, high byte first: 10 and 2. Pixel (9,
        // 1) is 10 + 9 = 19 pixels in, at index 5 + 19 = 24.
        image[2] = 10;
        image[4] = 2;
        java.util.Arrays.fill(image, 5, 25, (byte) 0xff);
        image[5] = 0;
        image[24] = 0;
        assertEquals(image.length, activity.DriverServiceWrite(id, image));
        activity.DriverServiceWrite(id, new byte[]{3, 4});
        activity.DriverServiceWrite(id, new byte[]{2});
        // Rows are 2 bytes: 0x80 for pixel 0 of row 0, and 0x40 in the second byte for pixel 9 of
        // row 1. The feed of 4 is followed by a cut.
        assertArrayEquals(new byte[]{0x1b, 'a', 1, 0x1d, 'v', '0', 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x40,
                0x1b, 'd', 4, 0x1d, 'V', 0}, UsbConnection.printer(usb).received());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The drawer write came last, so its broadcast is the last one.
        Intent drawer = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.CASHBOX", drawer.getAction());
        assertTrue(drawer.getBooleanExtra("cashbox_open", false));
        controller.pause().stop().destroy();
    }
}
