/*
 * Drives the T2 mini customer display through a bound remote service. The constructor starts the
 * binding, and the ServiceConnection callbacks set deviceIsReady as the service comes and goes.
 * open and close are therefore no-ops until the binding has connected. write turns a raw B,G,R
 * frame into an ARGB bitmap and sends it. Any exception from the remote calls is logged rather
 * than passed to the caller.
 */
package pt.alverix.etpos.drivers.Sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import pt.alverix.etpos.DriverInfo;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The T2 mini customer display, driven through the Sunmi print service as T2MiniPrinter binds it.
 * write() takes a frame of 128x40 pixels, 3 bytes per pixel in B,G,R order, as M8Lcd does.
 */
public class T2MiniLcd extends DriverInfo {
    final static String TAG = "ETLOGS";

    /**
     * Codes for sendLCDCommand. open sends INIT then WAKEUP, close sends CLEAR then SLEEP.
     */
    private static final int LCD_INIT = 1;
    private static final int LCD_WAKEUP = 2;
    private static final int LCD_SLEEP = 3;
    private static final int LCD_CLEAR = 4;

    /**
     * A full frame is 128 * 40 = 5120 pixels, so write reads 15360 bytes.
     */
    private final int width = 128, height = 40;

    private Context activityCtx = null;

    private IWoyouService woyouService;

    /**
     * deviceIsReady follows the binding: if the service goes away, every method returns early
     * until it connects again.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
            deviceIsReady = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            deviceIsReady = true;
        }
    };

    public T2MiniLcd(Context ctx) {
        activityCtx = ctx;

        // bindService is asynchronous, so right after construction deviceIsReady is still false
        // and open() returns false until onServiceConnected has run.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        activityCtx.bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * Succeeds only once the service is bound.
     */
    @Override
    public boolean open() {
        if (!deviceIsReady)
            return false;
        // Remote calls can throw; open reports that as false instead of letting it escape.
        try {
            woyouService.sendLCDCommand(LCD_INIT);
            woyouService.sendLCDCommand(LCD_WAKEUP);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "T2MiniLcd.open: " + e);
            return false;
        }
    }

    @Override
    public void close() {
        // close leaves deviceIsReady and the binding as they are, so a later open() can wake the
        // display again.
        if (!deviceIsReady)
            return;
        try {
            woyouService.sendLCDCommand(LCD_CLEAR);
            woyouService.sendLCDCommand(LCD_SLEEP);
        } catch (Exception e) {
            Log.e(TAG, "T2MiniLcd.close: " + e);
        }
    }

    @Override
    public int write(byte[] data) {
        if (!deviceIsReady)
            return 0;

        int[] pixels = new int[width * height];
        // Data shorter than 15360 bytes throws inside this block; it is caught, nothing is sent
        // and 0 is returned. Bytes past 15360 are ignored.
        try {
            for (int i = 0; i < pixels.length; i++) {
                // Pixel i takes B, G and R from bytes i*3, i*3+1 and i*3+2 with full alpha; bytes
                // 0x10, 0x20, 0x30 give 0xFF302010.
                pixels[i] = 0xFF000000 | ((data[i * 3 + 2] & 0xFF) << 16)
                        | ((data[i * 3 + 1] & 0xFF) << 8) | (data[i * 3] & 0xFF);
            }
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width, so each row is read straight after the previous one.
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            woyouService.sendLCDBitmap(bmp, null);
        } catch (Exception e) {
            Log.e(TAG, "T2MiniLcd.write: " + e);
            return 0;
        }
        // The full input length is returned, including any bytes beyond one frame.
        return data.length;
    }

    @Override
    public void destroy() {
        this.close();
    }
}
