// Stands in for Android's USB permission dialog behind android.hardware.usb.UsbManager
// .requestPermission (Robolectric's own UsbManager drops the request). A request for a device the
// app may already use is answered at once, as Android does; any other waits for the host's part to
// answer it (the user's choice), which sends the app's own PendingIntent with EXTRA_DEVICE and
// EXTRA_PERMISSION_GRANTED, as Android's USB service does. openDevice, as Android's, opens only an
// attached device. The device list and grants stay Robolectric's (ShadowUsbManager).
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class UsbManagerShadow extends ShadowUsbManager {

    private static final Map<String, PendingIntent> asked = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        asked.clear();
    }

    /** True while a permission request for the device waits for an answer. */
    public static boolean isAsked(UsbDevice device) {
        return asked.containsKey(device.getDeviceName());
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (hasPermission(device))
            send(pi, device, true);
        else
            asked.put(device.getDeviceName(), pi);
    }

    /** As on Android, no device or one that is not attached gives no connection. */
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return device != null && getDeviceList().containsKey(device.getDeviceName()) ? super.openDevice(device) : null;
    }

    /** The user's answer to a waiting request; false when none waits. */
    public boolean answer(UsbDevice device, boolean granted) {
        PendingIntent pi = asked.remove(device.getDeviceName());
        if (pi == null)
            return false;
        if (granted)
            grantPermission(device);
        send(pi, device, granted);
        return true;
    }

    private static void send(PendingIntent pi, UsbDevice device, boolean granted) {
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
