/*
 * Prints through the Sunmi printer service bound over AIDL, handling the same one-byte commands as
 * the USB printer driver: raster images, drawer opening and paper cut. The constructor binds the
 * service, and the connection callbacks keep the service stub and the inherited deviceIsReady flag
 * in step, so open and write act only while the binding is live. destroy unbinds the service.
 */
package pt.alverix.etpos.drivers.Sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import pt.alverix.etpos.DriverInfo;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class T2MiniPrinter extends DriverInfo {
    final static String TAG = "ETLOGS";

    private Context activityCtx = null;

    private IWoyouService woyouService;

    /**
     * Binding completes asynchronously, so right after construction deviceIsReady is still false
     * and open returns false until onServiceConnected runs.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
            disableDevice();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            enableDevice();
        }
    };

    public T2MiniPrinter(Context ctx){
        activityCtx = ctx;


        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        activityCtx.bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    private void enableDevice(){
        deviceIsReady = true;
    }

    private void disableDevice(){
        deviceIsReady = false;
    }

    /**
     * Initializes the printer through the service; any exception, including a remote failure,
     * yields false.
     */
    @Override
    public boolean open() {
        if( deviceIsReady ){
            try {
                woyouService.printerInit(null);
                return true;
            } catch(Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
        } else {
            Log.d(TAG, "T2MiniPrinter: super.deviceIsReady false");
        }
        return false;
    }

    /**
     * Does nothing; the binding stays until destroy.
     */
    @Override
    public void close() {

    }

    @Override
    public void destroy() {
        activityCtx.unbindService(connService);
    }

    /**
     * Byte 0 chooses 0x01 image, 0x02 drawer or 0x03 cut, and other values are ignored. Returns
     * the array length, or 0 when unbound or when printBitmap throws.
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
     * Width and height come from bytes 1 to 4 as little-endian values, and the rest is rows of
     * (width+7)/8 bytes. A true return only means printBitmap did not throw.
     */
    private boolean printImage( byte[] data ){
        // Header: command byte, width and height as little-endian 16-bit values.
        int width = 256 * (data[2] & 0xFF) + (data[1] & 0xFF);
        int height = 256 * (data[4] & 0xFF) + (data[3] & 0xFF);
        byte[] subdata = new byte[data.length-5];
        System.arraycopy( data, 5, subdata, 0, subdata.length );
        Bitmap image = dotmatrix_to_Bitmap( subdata, width, height );

        try {
            woyouService.printBitmap(image, null);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    private void openDrawer(){
        try {
            woyouService.openDrawer(null);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The data bytes are not read, and no feed is requested before the cut.
     */
    private void printEnd( byte[] data ){
        try {
            woyouService.cutPaper(null);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Pixel j of a row is bit 7-(j%8) of byte j/8, so for width 12 each row uses 2 bytes and pixel
     * 11 tests mask 0x10 in the second byte; set bits become black.
     */
    private Bitmap dotmatrix_to_Bitmap(byte[] b, int width, int height ){

        int pixels[] = new int[width*height];

        int bytes = ( (width+7) / 8);

        for( int i=0; i< height; i++){
            for( int j=0; j< width; j++){

                pixels[i*width + j] = (b[ (i*bytes) + (j/8)] & (byte) (0x80 >> (j % 8) )) != 0 ? Color.BLACK : Color.WHITE;

            }
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmp;
    }

}
