/*
 * Drives a USB receipt printer through the ZQPrinterSDK on port "USB0", and takes framed commands
 * through write. Construction registers an inner broadcast receiver that reconnects the SDK when a
 * device with the matching vendor and product IDs is attached and disconnects it on detach;
 * destroy removes the receiver. write dispatches on the first byte: 0x01 turns a grayscale raster
 * into a Bitmap and prints it, 0x02 asks the system by broadcast to open the cash drawer, and 0x03
 * feeds lines. write does not check deviceIsReady, so each handler deals with an unopened printer
 * in its own way.
 */
package pt.alverix.etpos.drivers.ETBLUE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zqprintersdk.ZQPrinterSDK;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import pt.alverix.etpos.DriverInfo;

public class ETBLUEPrinter extends DriverInfo {

    private final static String ACTION_USB_PERMISSION = "pt.alverix.etpos.USB_PERMISSION";
    /**
     * Only a USB device with both this vendor ID and this product ID triggers the receiver.
     */
    private final static int PRN_VENDOR_ID = 0x0525;
    private final static int PRN_PRODUCT_ID = 0xa702;
    static final String TAG = "ETLOGS";

    private ZQPrinterSDK mPrinter = null;

    private Printer_Notify notify = null;

    private Context activityCtx = null;

    private byte[] drawer_command = new byte[]{0x1B, 0x70, 0x00, (byte) 0xfa, 0x00};

    public ETBLUEPrinter(Context activityCtx) {
        this.activityCtx = activityCtx;
        notify = new Printer_Notify();
        notify.registerIntent();
    }

    /**
     * Called by open and by the receiver on attach. On failure deviceIsReady is false, and
     * mPrinter keeps the unconnected instance.
     */
    private boolean openPrinter()
    {
        if (deviceIsReady)
            closePrinter();
        mPrinter = new ZQPrinterSDK();
        // Prn_Connect returns 0 on success. Each call builds a new SDK instance, after the
        // connected one is disconnected.
        if(mPrinter.Prn_Connect("USB0", activityCtx)!=0)
        {
            Log.e(TAG, "ETBLUE printer: Error opening");
            return false;
        }
        Log.w(TAG, "------------------------------------------------- ETBlue printer opened -------------------------------------------------");
        deviceIsReady =true;

        return true;
    }


    /**
     * deviceIsReady drops only when an SDK instance exists; the closed message is logged either
     * way.
     */
    private void closePrinter() {
        if (mPrinter != null) {
            mPrinter.Prn_Disconnect();

            deviceIsReady = false;
        }

        Log.w(TAG, "------------------------------------------------- ETBlue printer closed -------------------------------------------------");
    }

    @Override
    public boolean open() {
        openPrinter();
        return deviceIsReady;
    }

    @Override
    public void close() {
        if (!deviceIsReady)
            return;

        closePrinter();

        deviceIsReady = false;
    }

    @Override
    public void destroy() {
        notify.unregisterIntent();
    }

    /**
     * Layout: bytes 1-2 are the width and bytes 3-4 the height, both big-endian. After them comes
     * one gray byte per pixel, row by row. Returns false if nothing was printed.
     */
    boolean printImage(byte[] parameters) {

        try {

            if (parameters.length < 5)
                return false;

            // Masking with 0xFF keeps each byte unsigned, so each dimension can reach 65535.
            // Example: bytes 01 02 00 03 give width 258 and height 3, which needs at least 774
            // pixel bytes after the first five.
            int larguramBit = ((parameters[1] & 0xFF) << 8) + (parameters[2] & 0xFF);
            int alturaBit = ((parameters[3] & 0xFF) << 8) + (parameters[4] & 0xFF);

            // The product is taken as a long because two 16-bit sizes can exceed the int range.
            // Once it fits within the array length, size below cannot overflow.
            if ((long) larguramBit * alturaBit > parameters.length - 5) {
                Log.e(TAG, "ETBLUE printer: image data shorter than " + larguramBit + "x" + alturaBit);
                return false;
            }

            int size = larguramBit * alturaBit;
            // Each gray byte is copied into the three color bytes of a 4-byte ARGB_8888 pixel, and
            // the fourth byte, alpha, is 0xFF so the pixel is opaque.
            byte[] image = new byte[4 * size];
            int i;
            for (i = 0; i < size; i++) {
                image[i * 4 + 2] = (byte) (parameters[i + 5] & 0xFF);
                image[i * 4 + 1] = (byte) (parameters[i + 5] & 0xFF);
                image[i * 4 + 0] = (byte) (parameters[i + 5] & 0xFF);
                image[i * 4 + 3] = (byte) 0xFF;
            }

            // A width or height of 0 makes createBitmap throw. That, and a null mPrinter before
            // the first open, end in the catch and return false.
            Bitmap bmp = Bitmap.createBitmap(larguramBit, alturaBit, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(image));

            // Alignment 0 is set before every image, and the SDK reports success as 0.
            mPrinter.Prn_SetAlignment(0);
            return mPrinter.Prn_PrintBitmap(bmp, (byte) 0) == 0;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prints up to ten bitmap files, testeprinter3_slice1.bmp through testeprinter3_slice10.bmp,
     * resolved against the working directory, with alignment 1. The first exception logs that
     * directory and ends the loop.
     */
    void printtestImage() {
        for (int i = 1; i < 11; i++) {
            try {

                FileInputStream fis = new FileInputStream(new File("testeprinter3_slice" + i + ".bmp"));
                int size = fis.available();
                byte[] buf = new byte[size];
                fis.read(buf);
                fis.close();
                Bitmap bitMap = BitmapFactory.decodeByteArray(buf, 0, buf.length);


                mPrinter.Prn_SetAlignment(1);
                mPrinter.Prn_PrintBitmap(bitMap, (byte) 0);


            } catch (Exception e) {

                String wd = System.getProperty("user.dir");
                System.out.println("Current working directory : " + wd);

                e.printStackTrace();
                break;

            }

        }
    }


    /**
     * Needs no open printer: it only broadcasts the CASHBOX action with cashbox_open set, and the
     * drawer is opened by whichever receiver handles it.
     */
    void openDrawer() {
        Intent intent = new Intent("android.intent.action.CASHBOX");
        intent.putExtra("cashbox_open", true);
        activityCtx.sendBroadcast(intent);
    }

    void linefeed(byte[] parameters) {
        // Ignored before the printer is opened or without data[1]. The mask turns data[1] into a
        // feed count from 0 to 255.
        if (mPrinter != null && parameters.length > 1)
            mPrinter.Prn_LineFeed(parameters[1] & 0xFF);
    }

    @Override
    public int write(byte[] data) {

        if (data.length > 0) {

            switch (data[0]) {
                case 0x01:
                    if (!printImage(data))
                        return 0;
                    break;

                case 0x02:
                    openDrawer();
                    break;

                case 0x03:
                    linefeed(data);
                    break;

                default:
                    break;
            }
        }


        return data.length;
    }

    /**
     * Runs on the main thread of the registering context, and the synchronized block only
     * serializes calls to this receiver. ACTION_USB_PERMISSION is in the filter but matches
     * neither branch, so it is ignored.
     */
    private class Printer_Notify extends BroadcastReceiver {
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
         * Does nothing without a context. unregisterIntent then skips too, keeping the two calls
         * paired.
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
    }

    ;


}
