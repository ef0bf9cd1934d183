/*
 * Drives a USB thermal receipt printer and its cash drawer through the norlavio Printer and Drawer
 * classes, and takes framed commands through write. Construction registers an inner broadcast
 * receiver that opens the printer when a device with the matching vendor and product IDs is
 * attached and closes it on detach; destroy removes that receiver. write checks deviceIsReady,
 * then dispatches on the first byte to raster printing, drawer opening, feed and cut, or density.
 * Raster data is cut into chunks, each sent as an ESC/POS GS v 0 image command whose row width
 * follows the paper type chosen at construction.
 */
package pt.alverix.etpos.drivers.Aclas;

import norlavio.Drawer;
import norlavio.Printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

import pt.alverix.etpos.DriverInfo;

public class AclasPrinter extends DriverInfo {

    /**
     * Values for printerType. Type is passed straight to Printer.Open and also picks the raster
     * row width: 48 bytes for ACLAS_56MM and 72 for anything else.
     */
    public final static int ACLAS_56MM = 0;
    public final static int ACLAS_80MM = 1;

    private final static String ACTION_USB_PERMISSION = "pt.alverix.etpos.USB_PERMISSION";
    /**
     * Only a USB device with both this vendor ID and this product ID makes the receiver open or
     * close the printer.
     */
    private final static int PRN_VENDOR_ID = 0x6778;
    private final static int PRN_PRODUCT_ID = 0x0112;
    static final String TAG = "ETLOGS";

    private static byte[] cmd_setspace = { 0x1B, 0x33, 0x00 };
    private static byte[] cmd_printandfeed = {0x1B, 0x4A, 0x00};
    private static byte[] cmd_printselftest = { 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02};
    private static byte[] cmd_setdensity = { 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x01, 0x31, 0x33, 0x33};
    private static byte[] cmd_printandfeedn = {0x1B, 0x4A, 0x00};
    private static byte[] cmd_setmotionunits = { 0x1D, 0x50, 0x00, 0x00 };
    private static byte[] cmd_setleftmargin = { 0x1D, 0x4C, 0x00, 0x00 };
    private static byte[] cmd_cut = { 0x1D, 0x56, 0x00 };                 // cut paper, 1D 56 m


    private Printer mPrinter = null;
    private Drawer mDrawer = null;

    private A0BXPrinter_Notify notify = null;

    private Context activityCtx = null;

    /**
     * The most raster bytes sent in one GS v 0 command, 1152; printImage splits longer data into
     * chunks of this size.
     */
    private static int MAXSIZE = 0x480;

    private int Type;

    /**
     * A lineNumber of 0 leaves only the 5 skipped header bytes, so nothing reaches the printer.
     */
    public void printline(int lineNumber) {
        if (!deviceIsReady)
            return;
        // The first 5 bytes are the header that printImage skips, and the 0xFF fill sets every
        // dot. One line is one raster row: 48 bytes on 56mm, 72 on 80mm.
        byte[] printData = new byte[5 + ((Type == ACLAS_56MM ? 48 : 72) * lineNumber)];

        Arrays.fill(printData, (byte) 0xFF);
        printImage(printData);
    }

    public AclasPrinter(Context activityCtx, int printerType) {
        this.activityCtx = activityCtx;
        notify = new A0BXPrinter_Notify();
        notify.registerIntent();
        Type = printerType;
    }

    /**
     * Success is a positive return from Open, after which print mode 0 and standard Epson mode are
     * set and deviceIsReady goes true. Any exception is logged and reported as false, and
     * deviceIsReady is left as it was. The receiver also calls this on attach.
     */
    public boolean openPrinter() {
        try {
            mPrinter = new Printer();
            if (mPrinter.Open(Type, null) > 0) {
                mPrinter.SetPrintMode(0);
                mPrinter.SetStdEpsonMode((byte) 0x01);

                deviceIsReady = true;
                Log.d(TAG, "dots: " + mPrinter.GetDotWidth());
                return true;
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return false;
    }

    /**
     * Stops and closes only a printer marked ready; the result is true either way, so callers
     * cannot tell whether anything was closed.
     */
    public boolean closePrinter() {
        if (deviceIsReady) {
            mPrinter.Stop();
            mPrinter.Close();

            deviceIsReady = false;
        }
        return true;
    }

    private void openDrawer() {
        if (mDrawer != null) {
            mDrawer.open();
        }
    }

    @Override
    public boolean open() {
        // The drawer object is made only after the printer opens here; when the receiver opens the
        // printer instead, mDrawer keeps its old value, and openDrawer does nothing while it is
        // null.
        if (openPrinter()) {
            mDrawer = new Drawer();
        }

        return deviceIsReady;
    }

    @Override
    public void close() {
        if (!deviceIsReady)
            return;

        closePrinter();

        deviceIsReady = false;
    }

    /**
     * Sends printData from index 5 on, so the first five bytes are never sent. Each chunk of at
     * most MAXSIZE bytes gets an 8-byte header: 1D 76 30 00, then the width in bytes and the row
     * count, each low byte first. For example, 30 lines on 56mm paper give 1440 bytes, sent as
     * 1152 bytes (24 rows) and then 288 bytes (6 rows).
     */
    void printImage(byte[] printData) {
        if (!deviceIsReady)
            return;

        int Width = 48;
        if (Type != ACLAS_56MM)
            Width = 72;


        int remaining = printData.length - 5;
        while (remaining > 0) {
            int chunkSize = (remaining > MAXSIZE) ? MAXSIZE : remaining;
            byte[] data = new byte[chunkSize+8];

            // header part
            int y = chunkSize / Width;

            // y counts whole rows in the chunk by integer division and is at most 24 (1152 / 48).
            // With Width at most 72, the high byte of the width in data[5] is always zero.
            data[0] = 0x1D;
            data[1] = 0x76;
            data[2] = 0x30;
            data[3] = 0x00;
            data[4] = (byte) Width;    //Width
            data[5] = 0x00;
            data[6] = (byte) (y & 0xff); //y values
            data[7] = (byte) ((y & 0xff00) >> 8);

            // printData.length - remaining is where the unsent data starts: right after the header,
            // then after each chunk already written.
            System.arraycopy(printData, printData.length - remaining, data, 8, chunkSize);

            mPrinter.Write(data);
            remaining -= chunkSize;
        }
    }

    /**
     * Prints the printer's self-test page in standard Epson mode, then leaves print mode at 1
     * rather than the 0 that openPrinter sets.
     */
    private void printDebug() {
        mPrinter.SetPrintMode(0);
        mPrinter.SetStdEpsonMode((byte) 0x01);
        mPrinter.Write(cmd_printselftest);
        mPrinter.SetPrintMode(1);
    }

    /**
     * Handles write command 0x03: feeds the paper with ESC J and then cuts with GS V 0.
     */
    private void printEnd(byte[] data) {
        if (!deviceIsReady || data.length < 2)
            return;

        // data[1] becomes n in ESC J n; a command without it is ignored. The static array is
        // changed in place and keeps the last value.
        cmd_printandfeedn[2] = data[1];
        mPrinter.Write(cmd_printandfeedn);
        mPrinter.Write(cmd_cut);

    }

    /**
     * Maps the signed byte from write to a contrast level by contrast / 20 + 1, with integer
     * division truncating toward zero. So 0 to 19 give 1, 100 gives 6 and 127 gives 7, while
     * negative inputs give 1 down to -5.
     */
    private void setDensity(int contrast) {
        if (!deviceIsReady)
            return;

        int density = ((contrast) / 20)+1;
        Log.d(TAG, "Density received " + contrast + ", setting contrast "  + density);

        mPrinter.SetContrast(density);

    }

    @Override
    public int write(byte[] data) {

        if (!deviceIsReady)
            return 0;

        if (data.length > 0) {
            switch (data[0]) {
                case 0x01:
                    printImage(data);
                    break;

                case 0x02:
                    openDrawer();
                    break;

                case 0x03:
                    printEnd(data);
                    break;

                case 0x04:
                    // data[1] is sign-extended, so bytes 0x80 to 0xFF reach setDensity as negative
                    // values.
                    if (data.length > 1)
                        setDensity(data[1]);
                    break;

                default:
                    break;
            }
        }

        return data.length;
    }

    @Override
    public void destroy() {
        notify.unregisterIntent();
    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public boolean set_serial(int baudrate, int bitsperword, int stopbits, int parity, int flowControl) {
        return true;
    }

    /**
     * Runs on the main thread of the registering context, and the synchronized block only
     * serializes calls to this receiver. ACTION_USB_PERMISSION is in the filter but matches
     * neither branch, so it is ignored.
     */
    private class A0BXPrinter_Notify extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            synchronized (this) {
                Log.w(TAG, "----------  A0BXLcd Received Brodcast: " + action);

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if (device.getVendorId() == PRN_VENDOR_ID && device.getProductId() == PRN_PRODUCT_ID) {
                        openPrinter();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                    if (device.getVendorId() == PRN_VENDOR_ID && device.getProductId() == PRN_PRODUCT_ID) {
                        closePrinter();
                    }
                }
            }
        }

        /**
         * Does nothing without a context. unregisterIntent then skips too, so registering and
         * unregistering stay paired.
         */
        public void registerIntent() {
            if (activityCtx == null)
                return;

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            activityCtx.registerReceiver(this, filter);
        }

        public void unregisterIntent() {
            Log.d(TAG, "unregisterIntent");
            if (activityCtx == null)
                return;

            activityCtx.unregisterReceiver(this);
        }
    };
}
