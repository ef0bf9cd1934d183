package net.posprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the library: init once with a context, list the printers, create a connection.
 */
public class POSConnect {
    public static final int DEVICE_TYPE_USB = 1;

    public static final int CONNECT_SUCCESS = 1;
    public static final int CONNECT_FAIL = 2;

    /**
     * The application's context, which the connections use to reach the device services.
     */
    static Context context;

    private POSConnect() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * The device names of the attached USB devices that have a printer interface.
     */
    public static List<String> getUsbDevices(Context ctx) {
        List<String> names = new ArrayList<>();
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    names.add(device.getDeviceName());
                    break;
                }
            }
        }
        return names;
    }

    /**
     * A new, unconnected link of the given type, or null for a type this library does not have.
     */
    public static IDeviceConnection createDevice(int deviceType) {
        if (deviceType == DEVICE_TYPE_USB) {
            return new UsbConnection(context);
        }
        return null;
    }
}
