/*
 * Three tests cover devices picked by model. A scale, and a printer with an LCD, are reached
 * through bound services; a barcode scanner reports through broadcasts. The service objects record
 * the calls they receive, and the two callbacks into native code are replaced by shadows that
 * record their arguments. start sets the model, registers the service for binding when there is
 * one, builds the activity and enumerates drivers. Each test then drives the devices and compares
 * what was recorded, and stop ends the activity.
 */
package pt.alverix.etpos.drivers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;

import com.sunmi.electronicscaleservice.ScaleService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.alverix.etpos.EtposActivity;
import pt.alverix.etpos.drivers.Sunmi.SunmiScale;
import pt.alverix.etpos.drivers.Sunmi.SunmiScanner;
import woyou.aidlservice.jiuiv5.IWoyouService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SunmiTest.NativeScale.class, SunmiTest.NativeScanner.class})
public class SunmiTest {

    /** The native side's callbacks: what they are given. */
    @Implements(SunmiScale.class)
    public static class NativeScale {
        /**
         * Each weight report as "peso state ioboard", with peso printed as a float, for example
         * "1.25 0 1".
         */
        static final List<String> got = new ArrayList<>();

        @Implementation
        protected void SetPesoCallback(float peso, int state, int ioboard) {
            // Records the arguments instead of reaching native code, so a test can read them.
            got.add(peso + " " + state + " " + ioboard);
        }
    }

    @Implements(SunmiScanner.class)
    public static class NativeScanner {
        /**
         * Each barcode passed on, in order.
         */
        static final List<String> got = new ArrayList<>();

        @Implementation
        protected void pushScanEvent(String barcode) {
            got.add(barcode);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<EtposActivity> c;

    // When a binder is given, it is registered for a bind to an intent with this action and
    // package. The model is set before build, and the looper is idled after enumeration so
    // connection callbacks have run before the caller continues.
    private EtposActivity start(String model, String action, String pkg, android.os.IBinder service) {
        if (service != null)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg),
                    new ComponentName(pkg, action), service);
        ShadowBuild.setModel(model);
        c = Robolectric.buildActivity(EtposActivity.class).setup();
        c.get().DriverServiceEnumerate(0);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    @After
    public void stop() {
        // The scanner test reassigns c, so only the last activity is ended here.
        c.pause().stop().destroy();
    }

    @Test
    public void s2ScaleWeightZeroTare() throws Exception {
        // weigh pushes a reading to the bound client, and calls lists the commands received.
        ScaleService.Stub scale = new ScaleService.Stub();
        EtposActivity a = start("S2", "com.sunmi.electronicscaleservice.ScaleService", "com.sunmi.electronicscaleservice", scale);
        // Before open, the write takes nothing.
        assertEquals(0, a.DriverServiceWrite("S2 Scale", new byte[]{0}));
        assertTrue(a.DriverServiceOpen("S2 Scale"));
        // Lets the binding made by open connect before a reading is pushed.
        ShadowLooper.idleMainLooper();
        // 1250 reaches the callback as 1250 / 1000 = 1.25; state and ioboard are unchanged.
        scale.weigh(1250, 0, 1);
        assertEquals(Arrays.asList("1.25 0 1"), NativeScale.got);
        a.DriverServiceWrite("S2 Scale", new byte[]{0});
        a.DriverServiceWrite("S2 Scale", new byte[]{1});
        // Command 0 zeroes and 1 tares; 7 records no call.
        a.DriverServiceWrite("S2 Scale", new byte[]{7});
        assertEquals(Arrays.asList("zero", "tare"), scale.calls);
    }

    @Test
    public void scannerBroadcastReachesNative() {
        ShadowBuild.setManufacturer("SUNMI");
        EtposActivity a = start("V2", null, null, null);
        // The empty code is not passed on; only the second broadcast reaches the callback.
        a.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", ""));
        a.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "5601234567890")
                .putExtra("source_byte", "5601234567890".getBytes()));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("5601234567890"), NativeScanner.got);

        // the activity created again: its scans still arrive
        c.pause().stop().destroy();
        a = start("V2", null, null, null);
        a.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "4006381333931"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("5601234567890", "4006381333931"), NativeScanner.got);

        // the scanner closed and opened again: its scans arrive again
        SunmiScanner scanner = SunmiScanner.getInstance(a);
        scanner.close();
        assertTrue(scanner.open());
        a.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "5000112637922"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("5601234567890", "4006381333931", "5000112637922"), NativeScanner.got);
    }

    @Test
    public void t2MiniDisplayAndPrinter() {
        // printed and shown hold the last printer and display bitmaps, and calls holds the method
        // names in order.
        IWoyouService.Stub service = new IWoyouService.Stub();
        EtposActivity a = start("T2mini", "woyou.aidlservice.jiuiv5.IWoyouService", "woyou.aidlservice.jiuiv5", service);
        String prn = "T2Mini Printer", lcd = "T2Mini Lcd";
        assertTrue(a.DriverServiceOpen(prn));
        // a 10 x 2 dot image: the first row's first dot and the second row's last dot set
        assertEquals(9, a.DriverServiceWrite(prn, new byte[]{1, 10, 0, 2, 0, (byte) 0x80, 0, 0, 0x40}));
        a.DriverServiceWrite(prn, new byte[]{2});
        // With a feed count of 0 the calls show a cut and no feed.
        a.DriverServiceWrite(prn, new byte[]{3, 0});
        assertEquals(Color.BLACK, service.printed.getPixel(0, 0));
        assertEquals(Color.WHITE, service.printed.getPixel(1, 0));
        assertEquals(Color.BLACK, service.printed.getPixel(9, 1));

        assertTrue(a.DriverServiceOpen(lcd));
        // 128 x 40 pixels at 3 bytes each is 15360 bytes. Index (39 * 128 + 1) * 3 = 14979 is the
        // first byte of pixel (1, 39), which is blue in B,G,R order.
        byte[] frame = new byte[128 * 40 * 3];
        frame[(39 * 128 + 1) * 3] = (byte) 0xFF;       // B,G,R: a blue dot on the last row
        assertEquals(frame.length, a.DriverServiceWrite(lcd, frame));
        a.DriverServiceClose(lcd);
        // The printer calls come first. On the display, sendLCDBitmap sits between commands 1, 2
        // and 4, 3.
        assertEquals(Arrays.asList("printerInit", "printBitmap", "openDrawer", "cutPaper", "sendLCDCommand 1",
                "sendLCDCommand 2", "sendLCDBitmap", "sendLCDCommand 4", "sendLCDCommand 3"), service.calls);
        assertEquals(128, service.shown.getWidth());
        // The blue dot lands at the same x, y, and unset pixels are black.
        assertEquals(Color.BLUE, service.shown.getPixel(1, 39));
        assertEquals(Color.BLACK, service.shown.getPixel(0, 0));
    }
}
