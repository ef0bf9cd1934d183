package scratch;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import pt.alverix.etpos.EtposActivity;
import pt.alverix.etpos.GpsUtils;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchGpsTest {
    @Test
    public void gps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        android.os.Bundle md = new android.os.Bundle(); md.putInt("com.google.android.gms.version", 12451000);
        pi.applicationInfo.metaData = md;
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        System.err.println("GPS enabled " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        int before = shadowOf(app).getBoundServiceConnections().size();
        new GpsUtils(c.get()).turnGPSOn();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        System.err.println("bound " + before + " -> " + shadowOf(app).getBoundServiceConnections().size());
        System.err.println("started " + shadowOf(app).getAllStartedServices());
        System.err.println("frag " + c.get().getFragmentManager().findFragmentByTag("LifecycleFragmentImpl"));
        for (Thread t : Thread.getAllStackTraces().keySet()) System.err.println("thread " + t.getName());
        c.pause().stop().destroy();
    }
}
