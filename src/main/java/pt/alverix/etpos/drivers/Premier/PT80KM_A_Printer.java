/*
 * Drives a USB receipt printer through the PrinterAPI library, turning byte commands from write
 * into raster image prints, cash-drawer pulses and feed-and-cut steps. A broadcast receiver
 * registered in the constructor watches USB attach and detach events and, for the device matching
 * PRN_VENDOR_ID and PRN_PRODUCT_ID, runs the same openPrinter and closePrinter paths that open and
 * close use. Those paths set the inherited deviceIsReady flag, which write checks before any
 * command. destroy unregisters the receiver from the context.
 */
package pt.alverix.etpos.drivers.Premier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.szsicod.print.escpos.PrinterAPI;
import com.szsicod.print.io.InterfaceAPI;
import com.szsicod.print.io.USBAPI;

import java.io.FileOutputStream;
import java.io.IOException;

import pt.alverix.etpos.DriverInfo;

public class PT80KM_A_Printer extends DriverInfo implements PrinterAPI.FirmwareListener {
    private static final String ACTION_USB_PERMISSION = "pt.alverix.etpos.USB_PERMISSION";
    final static String TAG = "ETLOGS";

    /**
     * Numbers the PNG files written by dotmatrix_to_Bitmap; it grows by one per converted image.
     */
    private int counter = 0;

    private PrinterAPI mPrinter;
    
    private InterfaceAPI io = null;

    static {
        System.loadLibrary("usb-1.0");
        System.loadLibrary("serial_icod");
        System.loadLibrary("image_icod");
    }

    private Context ctx;

    private final static int PRN_VENDOR_ID = 0x6778;
    private final static int PRN_PRODUCT_ID = 0x112;

    private PT80KM_A_Printer_Notify notify = null;

    public PT80KM_A_Printer( Context ctx ){
        super();
        this.ctx = ctx;
        notify = new PT80KM_A_Printer_Notify();
        notify.registerIntent();
    }

    ////////////////////
    // Device Handling
    ////////////////////

    private class PT80KM_A_Printer_Notify extends BroadcastReceiver {
        /**
         * Handles the actions in registerIntent's filter. Attach and detach events reach
         * openPrinter or closePrinter only for the matching vendor and product ids, and the
         * permission action matches neither branch, so it is only logged.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Check if any event received.
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            synchronized (this) {
                // Received some event. USB device connected or disconnected.
                Log.w( TAG, "----------  A0BXLcd Received Brodcast: " + action );

                // Get invoking USB device.
                final UsbDevice device = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);

                if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if ((device.getVendorId() == PRN_VENDOR_ID) && (device.getProductId() == PRN_PRODUCT_ID)) {
                        PT80KM_A_Printer.this.openPrinter();
                    } // end device test.

                } else if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if ((device.getVendorId() == PRN_VENDOR_ID) && (device.getProductId() == PRN_PRODUCT_ID)) {
                        PT80KM_A_Printer.this.closePrinter();
                    } // end device test.
                }
            } // end synchronized.
        } // end onReceive()

        /**
         * Register Intent to catch on device connection events.
         */
        public void registerIntent() {
            // Without a context nothing is registered, and unregisterIntent returns early in the
            // same case.
            if (ctx == null) {
                return;
            }

            // Register this broadcast receiver to get USB Host event.
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED);

            ctx.registerReceiver(this, filter);
        }

        /**
         * Unregister Intent to catch on device connection events.
         */
        public void unregisterIntent() {
            Log.d(TAG, "unregisterIntent");
            if (ctx == null) {
                return;
            }

            // Stop receiving USB Host events.
            ctx.unregisterReceiver(this);

        }
    }


    /**
     * Reconnects on every call and reports the readiness computed by openPrinter.
     */
    @Override
    public boolean open() {
        openPrinter();
        return deviceIsReady;
    }

    @Override
    public void close() {
        closePrinter();
    }

    @Override
    public void destroy() {
        notify.unregisterIntent();
    }

    /**
     * Connects PrinterAPI over a new USBAPI on the stored context, initializes it and selects 80
     * mm paper; readiness needs both connect and init to succeed, while the set80mm result is only
     * logged.
     */
    private boolean openPrinter(){
        mPrinter = PrinterAPI.getInstance();

        io = new USBAPI(ctx);

        boolean isConnect = mPrinter.connect(io);

        Log.d(TAG, "PrinterAPI Connect: "+isConnect);

        boolean isInit = mPrinter.init();
        Log.d(TAG, "PrinterAPI init: "+isInit);

        boolean is80mm = mPrinter.set80mm();
        Log.d(TAG, "PrinterAPI set80mm: "+is80mm);

        deviceIsReady = isConnect && isInit;

        return deviceIsReady;
    }

    /**
     * Disconnects only if openPrinter has run at least once, and always clears readiness, so
     * writes return 0 until the printer is reopened.
     */
    private boolean closePrinter(){
        if (mPrinter != null)
            mPrinter.disconnect();
        deviceIsReady = false;

        return true;
    }

    /**
     * Byte 0 picks the command: 0x01 image, 0x02 drawer, 0x03 feed and cut, anything else ignored.
     * Returns the array length, or 0 when not ready or when the image print fails.
     */
    @Override
    public int write(byte[] data) {
        if( deviceIsReady == false ){
            return 0;
        }


        if( data.length > 0 ){
            switch (data[0]) {
                //IMAGE
                case 0x01:
                    if (!printImage(data))
                        return 0;
                    break;
                case 0x02:
                    openDrawer();
                    break;
                case 0x03:
                    printEnd(data);
                    break;
            }
        }
        return data.length;
    }

    /**
     * Expects a 5-byte header before the rows; for example data[1]=0x80 and data[2]=0x01 give
     * width 256*1+128=384. Exceptions from printRasterBitmap are logged and reported as false.
     */
    private boolean printImage( byte[] data ){
        // Header: command byte, width and height as little-endian 16-bit values.
        int width = 256 * (data[2] & 0xFF) + (data[1] & 0xFF);
        int height = 256 * (data[4] & 0xFF) + (data[3] & 0xFF);

        byte[] subdata = new byte[data.length-5];
        System.arraycopy( data, 5, subdata, 0, subdata.length );

        Bitmap image = dotmatrix_to_Bitmap( subdata, width, height );

        try {
            return mPrinter.printRasterBitmap(image);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    private void printEnd( byte[] data ){
        if (data.length < 2)
            return;
        // The line count is taken as a signed byte, so 0x00 to 0x7F give 0 to 127 lines.
        int feeds = data[1];

        mPrinter.printAndFeedLine(feeds);
        mPrinter.halfCut();
    }

    private void openDrawer(){
        mPrinter.openCashDrawer(0, 25, 250);
    }

    /**
     * Only logs the firmware result code; progress is not used.
     */
    @Override
    public void onFirmware(int progress, int result) {
        if (result == 0) {
            Log.d(TAG, "PrinterAPI.SUCCESS" );
        } else if (result == -1) {
            Log.d(TAG, "PrinterAPI.FAIL" );
        } else if (result == -0x02) {
            Log.d(TAG, "Code -2");
        }
    }

    private void printMatrix( byte[] b, int height, int width ){

        for( int i=0; i< height; i++){
            String str = new String();
            for( int j=0; j< width/8; j++){
                String val = Integer.toBinaryString( b[ (i*width/8) + j] & 0xFF );
                str += String.format("%8s", val).replace(' ', '0');
            }
            Log.i(TAG, str);
        }
    }

    /**
     * Unpacks one bit per pixel, most significant bit first, into an ARGB bitmap where a set bit
     * is black. Each row takes (width+7)/8 bytes, so for width 10 a row is 2 bytes and pixel 9
     * reads byte 1 with mask 0x80>>1=0x40.
     */
    private Bitmap dotmatrix_to_Bitmap(byte[] b, int width, int height ){

        int pixels[] = new int[width*height];

        int bytes = ( (width+7) / 8);

        for( int i=0; i< height; i++){
            for( int j=0; j< width; j++){

                // Casting 0x80 to byte gives -128; ANDed with the sign-extended pixel byte the
                // result is nonzero exactly when bit 7 is set.
                pixels[i*width + j] = (b[ (i*bytes) + (j/8)] & (byte) (0x80 >> (j % 8) )) != 0 ? Color.BLACK : Color.WHITE;

            }
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        // Each converted image is also written as printerout<n>.png relative to the working
        // directory; write failures are only printed and do not stop the print.
        try (FileOutputStream out = new FileOutputStream("printerout" + counter++ + ".png")) {
            // PNG is a lossless format, the compression factor (100) is ignored
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return bmp;
    }
}
