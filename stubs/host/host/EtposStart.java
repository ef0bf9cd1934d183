// The start: the host's part that Android would play, run in Robolectric. It launches the
// manifest's launcher activity (EtposSplash), follows it to the EtposActivity it starts, asks for
// the device list as the native side does (DriverServiceEnumerate) and prints what came up.
// Build.MODEL comes from -Detpos.model (empty: Robolectric's own). Not a test.
package host;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import pt.alverix.etpos.DeviceInfo;
import pt.alverix.etpos.EtposActivity;
import pt.alverix.etpos.EtposSplash;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EtposStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(EtposStart.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        String model = System.getProperty("etpos.model", "");
        if (!model.isEmpty()) {
            ShadowBuild.setModel(model);
        }
        System.out.println("Build.MODEL: " + Build.MODEL);

        ActivityController<EtposSplash> splash = Robolectric.buildActivity(EtposSplash.class).setup();
        System.out.println("started: " + splash.get().getClass().getName());

        // The splash screen checks for old data on a thread of its own, then starts EtposActivity.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("EtposSplash started no activity");
            return;
        }
        ActivityController<EtposActivity> main = Robolectric.buildActivity(EtposActivity.class, next).setup();
        System.out.println("started: " + main.get().getClass().getName());

        main.get().DriverServiceEnumerate(0);
        ShadowLooper.idleMainLooper();
        DeviceInfo[] devices = main.get().DriverServiceGetDeviceArray();
        System.out.println("devices: " + devices.length);
        for (DeviceInfo device : devices) {
            System.out.println("  id=" + device.getId() + " name=" + device.getName()
                    + " caps=" + device.getCapabilities());
        }
        main.pause().stop().destroy();
        splash.pause().stop().destroy();
        System.out.println("stopped");
    }
}
