/*
 * Routes USB broadcasts about the hardlock and about storage devices to the right handler.
 * checkPermissions registers the receiver and starts discovery on both Etlock and UsbStorage.
 * onReceive then sends each attach, detach or permission answer to Etlock when the vendor and
 * product IDs match the hardlock, and to UsbStorage otherwise. end() unregisters the context
 * stored by checkPermissions, so it is only valid after checkPermissions has run.
 */
package pt.alverix.etpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * The USB receiver: attach, detach and permission broadcasts go to Etlock for the hardlock and to
 * UsbStorage for everything else (UsbStorage only keeps mass storage devices).
 */
public class UsbPermissions extends BroadcastReceiver {

    private static final String TAG = "ETLOGS";
    private static final String ACTION_USB_PERMISSION = "pt.alverix.etpos.USB_PERMISSION";

    /**
     * The hardlock is recognised by this vendor and product pair alone; any other device goes to
     * UsbStorage.
     */
    private final static int ETLOCK_VENDOR_ID      = 0x0403;
    private final static int ETLOCK_PRODUCT_ID     = 0x9999;

    private final Etlock mEtlock;
    private final UsbStorage mUsbStorage;
    private Context ctx = null;

    public UsbPermissions(Etlock etlock, UsbStorage usbStorage, DriverService driverService) {
        mEtlock = etlock;
        mUsbStorage = usbStorage;
    }

    /**
     * Both IDs must match; a device with the right vendor but another product counts as storage.
     */
    private boolean isEtlock(UsbDevice device) {
        return device.getVendorId() == ETLOCK_VENDOR_ID && device.getProductId() == ETLOCK_PRODUCT_ID;
    }

    /**
     * Registers for the USB broadcasts, then asks permission for what is already attached. The
     * answers come back to onReceive as ACTION_USB_PERMISSION.
     */
    public void checkPermissions() {
        // Kept in a field so that end() unregisters from the same context.
        ctx = EtposActivity.getContext();

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registration comes before discovery, so a permission answer to the requests made just
        // below cannot arrive before the receiver listens for it.
        ctx.registerReceiver(this, filter);

        mEtlock.discoverDevice(null);
        mUsbStorage.discoverDevice(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action is dropped before taking the lock.
        String action = intent.getAction();
        if (action == null)
            return;

        // Dispatch runs under the receiver's own lock, so two broadcasts handled on different
        // threads cannot interleave their calls into Etlock or UsbStorage.
        synchronized (this) {
            // Each handled action needs EXTRA_DEVICE; without it the broadcast is ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null)
                return;
            Log.d(TAG, "UsbPermissions received " + action + " for " + device.getDeviceName());

            if (ACTION_USB_PERMISSION.equals(action)) {
                // A refusal is only logged, so the device stays unset-up until it is attached
                // again and permission is asked anew.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.w(TAG, "permission denied for device " + device.getDeviceName());
                    return;
                }
                if (isEtlock(device))
                    mEtlock.addRemoveHardLock(device, true);
                else
                    mUsbStorage.setupDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // asks for permission; a device already allowed is answered at once
                if (isEtlock(device))
                    mEtlock.discoverDevice(device);
                else
                    mUsbStorage.discoverDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detach uses the same ID test, so the hardlock is removed with false and anything
                // else goes to UsbStorage.removeDevice.
                if (isEtlock(device))
                    mEtlock.addRemoveHardLock(device, false);
                else
                    mUsbStorage.removeDevice(device);
            }
        }
    }

    public void end() {
        ctx.unregisterReceiver(this);
    }
}
