/*
 * Finds one USB hardlock matching the vendor and product IDs below, asks for permission to use it,
 * and reads its serial number, chip ID and a 32-byte data area through vendor control transfers.
 * discoverDevice must run first because it sets the UsbManager used by each read.
 * addRemoveHardLock records or clears the device, reads its parameters and then notifies native
 * code through FTDIAddRemoveHardlockCallback. The getters return the cached values, while
 * FtdiReadEeprom16 reads further words on demand.
 */
package pt.alverix.etpos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;

import java.util.HashMap;

public class Etlock {

    private static final String TAG = "ETLOGS";
    private static final String ACTION_USB_PERMISSION = "pt.alverix.etpos.USB_PERMISSION";


    private final static int ETLOCK_VENDOR_ID      = 0x0403;
    private final static int ETLOCK_PRODUCT_ID     = 0x9999;
    /**
     * Timeout in milliseconds for each control transfer.
     */
    private final static int FTDI_USB_TIMEOUT   = 1000;

    private UsbManager          mUsbManager;
    private PendingIntent       mPermissionIntent;
    private UsbDevice           EtlkDevice;
    private UsbEndpoint         EtlkInput, EtlkOutput;
    private UsbInterface        EtlkInputIntf, EtlkOutputIntf;
    private long                EtlkSerial = 0;
    private byte[]              EtlkChipId = null;
    private byte[]              EtlckEedataArea = null;
    private byte[]              EtlkEeprom16 = null;
    /**
     * Rescan timer started by discoverDevice; addRemoveHardLock cancels it, so a device reported
     * in time stops the rescan.
     */
    private CountDownTimer      timeout = null;

    public native void FTDIAddRemoveHardlockCallback(boolean connected);

    /**
     * The fields are updated before the native callback, so when native code is notified the
     * getters already return the new serial, chip ID and data area.
     */
    public void addRemoveHardLock(UsbDevice device, boolean connected)
    {
        if (this.timeout != null)
            this.timeout.cancel();
        if (connected)
            addInputOutputInterface(device);
        else
            removeInputOutputInterface(device);
        FTDIAddRemoveHardlockCallback(connected);
    }

    /**
     * Clears the device state, so getEtlockCount returns 0 and the getters return 0 or null.
     */
    private void removeInputOutputInterface( UsbDevice usbDevice ) {
        this.EtlkDevice = null;
        this.EtlkInput = null;
        this.EtlkOutput = null;
        this.EtlkInputIntf = null;
        this.EtlkOutputIntf = null;
        this.EtlkSerial = 0;
        this.EtlkChipId = null;
        this.EtlckEedataArea = null;
    }

    /**
     * Needs mUsbManager, EtlkDevice and EtlkInputIntf to be set. It returns early, with serial,
     * chip ID and data area already reset, when the device cannot be opened or its input interface
     * cannot be claimed.
     */
    private void getEtlockParams()
    {
        EtlkSerial = 0;
        EtlkChipId = null;
        EtlckEedataArea = null;
        // 0xC0 is a device-to-host vendor request under the USB request-type layout. Each read
        // here and in FtdiReadEeprom16 sends this request code and takes one two-byte word at the
        // index given as the fourth argument.
        int cType = 0xC0;
        int cReq = 0x90;
        UsbDeviceConnection connection = mUsbManager.openDevice(EtlkDevice);
        if (connection == null)
            return;

        if (!connection.claimInterface(EtlkInputIntf, true)) {
            connection.close();
            return;
        }

        EtlkSerial = Long.parseLong(connection.getSerial());

        byte[] rawData0 = new byte[2];
        byte[] rawData1 = new byte[2];
        int len0 = connection.controlTransfer(cType, cReq, 0, 0x43, rawData0, rawData0.length, FTDI_USB_TIMEOUT);
        int len1 = connection.controlTransfer(cType, cReq, 0, 0x44, rawData1, rawData1.length, FTDI_USB_TIMEOUT);

        // The chip ID is the two replies joined in order; when both transfers return 2 bytes it is
        // 4 bytes long.
        EtlkChipId = new byte[len0 + len1];
        System.arraycopy(rawData0, 0, EtlkChipId, 0, len0);
        System.arraycopy(rawData1, 0, EtlkChipId, len0, len1);

        // 32 bytes
        EtlckEedataArea = new byte[32];

        byte[] rawData = new byte[2];
        // Word i lands at bytes 2i and 2i+1, so 16 words fill the 32 bytes. A single short read
        // sets the whole area to null instead of keeping a partial copy.
        for (int i = 0; i < 16; i++) {
            int ret = connection.controlTransfer(cType, cReq, 0, i, rawData, rawData.length, FTDI_USB_TIMEOUT);
            if (ret != rawData.length)
            {
                EtlckEedataArea = null;
                break;
            }
            System.arraycopy(rawData, 0, EtlckEedataArea, i*2, rawData.length);
        }




        // Each read opens its own connection, and this one is released and closed before
        // returning.
        connection.releaseInterface(EtlkInputIntf);
        connection.close();
    }

    /**
     * Scans each endpoint of each interface. When several endpoints share a direction, the last
     * one found is kept. Parameters are read only if an input endpoint was found.
     */
    private void addInputOutputInterface( UsbDevice usbDevice )
    {
        if (usbDevice == null)
            return;
        EtlkDevice = usbDevice;
        // Loop through interfaces
        for (int index = 0; index < usbDevice.getInterfaceCount(); index++) {
            // Get interface
            UsbInterface usbInterface = usbDevice.getInterface(index);
            // loop through endpoints
            for (int endpoint = 0; endpoint < usbInterface.getEndpointCount(); endpoint++) {
                // if direction is out (to write in)
                if (usbInterface.getEndpoint(endpoint).getDirection() == UsbConstants.USB_DIR_OUT) {
                    EtlkOutput = usbInterface.getEndpoint(endpoint);
                    EtlkOutputIntf = usbInterface;
                }

                if (usbInterface.getEndpoint(endpoint).getDirection() == UsbConstants.USB_DIR_IN) {
                    EtlkInput = usbInterface.getEndpoint(endpoint);
                    EtlkInputIntf = usbInterface;
                }
            }
        }

        if (EtlkInput != null && EtlkInputIntf != null)
            getEtlockParams();

    }

    /**
     * With a null device it requests permission for each attached device that matches both IDs. It
     * also restarts a 3-second timer that calls rescanEtlock unless addRemoveHardLock cancels it
     * first. With a given device it only requests permission and starts no timer.
     */
    public void discoverDevice(UsbDevice device)
    {
        final Context ctx = EtposActivity.getContext();

        mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);


        if (device == null) {
            // Get device list
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

            // search devices
            for (UsbDevice usbDevice : deviceList.values()) {
                // if etlock device
                if (usbDevice.getVendorId() == ETLOCK_VENDOR_ID && usbDevice.getProductId() == ETLOCK_PRODUCT_ID) {
                    // Check if it has permission to access the device
                    mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                    if (timeout != null)
                        timeout.cancel();
                    // Runs 3000 ms with 1000 ms ticks. The ticks do nothing and only onFinish
                    // acts, and the cast in onFinish needs ctx to be an EtposActivity.
                    timeout = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            ((EtposActivity)ctx).rescanEtlock();
                        }
                    }.start();
                }
            }
        }
        else
        {
            mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    public long getSerial() {
        return EtlkSerial;
    }

    public byte[] getChipId()
    {
        return EtlkChipId;
    }

    public byte[] getEedataArea()
    {
        return EtlckEedataArea;
    }

    /**
     * At most one hardlock is tracked, so the count is 0 or 1.
     */
    public int getEtlockCount()
    {
        return EtlkDevice != null ? 1 : 0;
    }

    /**
     * Reads size words starting at word index start and returns them as size*2 bytes; for example,
     * start 16 and size 4 read words 16 to 19 into 8 bytes. Returns null when the device cannot be
     * opened or claimed, or when any read comes back short. discoverDevice and a connected device
     * are needed first.
     */
    public byte[] FtdiReadEeprom16(int start, int size)
    {

        int cType = 0xC0;
        int cReq = 0x90;
        UsbDeviceConnection connection = mUsbManager.openDevice(EtlkDevice);
        if (connection == null)
            return null;

        if (!connection.claimInterface(EtlkInputIntf, true)) {
            connection.close();
            return null;
        }

        byte[] eedata = new byte[size * 2];
        byte[] rawData = new byte[2];
        for (int i = 0; i < size; i++) {
            int ret = connection.controlTransfer(cType, cReq, 0, start + i, rawData, rawData.length, FTDI_USB_TIMEOUT);
            if (ret != rawData.length)
            {
                connection.releaseInterface(EtlkInputIntf);
                connection.close();
                return null;
            }
            System.arraycopy(rawData, 0, eedata, i*2, rawData.length);
        }

        connection.releaseInterface(EtlkInputIntf);
        connection.close();

        return eedata;

    }
}
