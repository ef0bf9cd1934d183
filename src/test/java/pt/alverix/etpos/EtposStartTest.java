/*
 * Robolectric tests of the app's start. Without old data, the splash hands straight over to
 * EtposActivity; EtposActivity creates its services on setup and releases them on destroy.
 * DriverCalls shadows DriverInfo and records each pause, resume and destroy as a letter in one
 * static buffer, which the second test clears before driving the lifecycle and reads afterwards.
 */
package pt.alverix.etpos;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EtposStartTest {

    /** The drivers' end: the lifecycle calls that reach each driver that leaves them to DriverInfo. */
    @Implements(DriverInfo.class)
    public static class DriverCalls {
        /**
         * Static so every shadowed DriverInfo instance writes to the same buffer, in call order.
         */
        static final StringBuilder calls = new StringBuilder();

        @Implementation protected void pause() { calls.append('P'); }
        @Implementation protected void resume() { calls.append('R'); }
        @Implementation protected void destroy() { calls.append('D'); }
    }

    private static boolean hasUsbReceiver(Application app) {
        // True while any registered receiver matches a USB detach intent.
        return shadowOf(app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).size() > 0;
    }

    @Test
    public void launchWithoutOldDataStartsEtposActivity() throws InterruptedException {
        ActivityController<EtposSplash> splash = Robolectric.buildActivity(EtposSplash.class).setup();
        assertNotNull(splash.get().findViewById(R.id.progressBar));

        Intent next = null;
        // Same polling as EtposSplashTest.await: up to 500 tries 20 ms apart, idling the looper so
        // the splash's posted work runs.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(EtposActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started EtposActivity.
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
    }

    @Test
    @Config(shadows = DriverCalls.class)
    public void startPauseResumeAndDestroy() {
        // The model is set before setup so EtposActivity sees it when it builds its services; the
        // counts below are what this test expects under that model.
        ShadowBuild.setModel("V-R100");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<EtposActivity> controller = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity activity = controller.get();

        // runApp created every service
        assertNotNull(activity.DriverServiceGetDeviceArray());
        assertNotNull(activity.getDeviceUuid());
        // Called only to show that it returns without throwing.
        activity.getNetworkType();
        assertTrue(hasUsbReceiver(app));
        assertEquals(activity, EtposActivity.getContext());
        activity.DriverServiceEnumerate(0);
        assertEquals(5, activity.DriverServiceGetDeviceArray().length);

        // Resetting here drops any calls made during setup and enumeration.
        DriverCalls.calls.setLength(0);
        // Of these steps, stop adds no letter: pause, resume, pause and destroy each give one
        // letter per driver, five times over.
        controller.pause().resume().pause().stop().destroy();
        // each of the five drivers paused, resumed, paused again, then destroyed
        assertEquals("PPPPPRRRRRPPPPPDDDDD", DriverCalls.calls.toString());

        // After destroy, the device array, FTDI count and USB receiver are all released.
        assertNull(activity.DriverServiceGetDeviceArray());
        assertEquals(0, activity.FtdiCount());
        assertFalse(hasUsbReceiver(app));
    }
}
