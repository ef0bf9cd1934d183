// Stands in for the far end of android.hardware.usb.UsbDeviceConnection: the kernel's usbfs and the
// USB device behind it, which this host lacks (Robolectric's own connection answers no read). The
// host's part plugs a Device in under a UsbDevice's name; a connection opened on that UsbDevice
// (UsbManager.openDevice) then hands it control transfers and bulk transfers, and reads
// the serial number the UsbDevice was made with. A connection to a device with nothing plugged in
// behaves as Robolectric's own.
package host;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class UsbDeviceConnectionShadow extends ShadowUsbDeviceConnection {

    /** What answers on the bus. Transfers return the byte count, or -1 as usbfs does on a failure. */
    public interface Device {
        int control(int requestType, int request, int value, int index, byte[] buffer, int length);
        int bulk(int endpointAddress, byte[] buffer, int offset, int length);
    }

    private static final Map<String, Device> plugged = new ConcurrentHashMap<>();

    @RealObject private UsbDeviceConnection realConnection;

    public static void plug(UsbDevice usbDevice, Device device) {
        plugged.put(usbDevice.getDeviceName(), device);
    }

    @Resetter
    public static void reset() {
        plugged.clear();
    }

    /**
     * The descriptors a device reports: one configuration, one interface of the given class with a
     * bulk IN (0x81) and a bulk OUT (0x02) endpoint, and its serial number string.
     */
    public static UsbDevice usbDevice(String name, int vendorId, int productId, String manufacturer,
                                      String serial, int ifClass, int ifSubclass, int ifProtocol) {
        UsbInterface intf = new UsbInterface(0, 0, null, ifClass, ifSubclass, ifProtocol);
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, null, "1.00",
                new UsbConfiguration[] {config}, serial, false, false, false, false, false).build(
                new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return usbDevice == null ? null : plugged.get(usbDevice.getDeviceName());
    }

    /** The serial number string descriptor, read from the device. */
    @Implementation
    protected String getSerial() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return device() == null ? null : usbDevice.getSerialNumber();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Device d = device();
        if (d == null)
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        return d.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Device d = device();
        if (d == null)
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        return d.bulk(endpoint.getAddress(), buffer, offset, length);
    }
}
