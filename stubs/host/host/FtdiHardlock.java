// Stands in for the FTDI hardlock (vendor 0x0403, product 0x9999) on the USB bus: its descriptors
// with the serial number, and its EEPROM, read one 16-bit word per vendor request (type 0xC0,
// request 0x90, index = word address), low byte first as the FTDI chip sends it. The host's part
// gives the serial number and the words; plug it in with UsbDeviceConnectionShadow.plug.
package host;

import android.hardware.usb.UsbDevice;

public class FtdiHardlock implements UsbDeviceConnectionShadow.Device {
    private final int[] eeprom;

    public FtdiHardlock(int[] eepromWords) {
        this.eeprom = eepromWords;
    }

    /** The hardlock's descriptors: a vendor-specific interface, as the FTDI chip reports. */
    public static UsbDevice usbDevice(String name, String serial) {
        return UsbDeviceConnectionShadow.usbDevice(name, 0x0403, 0x9999, "FTDI", serial, 0xFF, 0xFF, 0xFF);
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        // only the EEPROM read is answered; any other request stalls
        if (requestType != 0xC0 || request != 0x90 || index >= eeprom.length || length < 2)
            return -1;
        buffer[0] = (byte) eeprom[index];
        buffer[1] = (byte) (eeprom[index] >> 8);
        return 2;
    }

    @Override
    public int bulk(int endpointAddress, byte[] buffer, int offset, int length) {
        return -1;
    }
}
