/*
 * Reads magnetic stripe cards through the Cmsr platform class. ctrl(SEEK_MCR_CTRL) starts a
 * background thread that polls the reader once per second until a swipe arrives, while a
 * main-looper Handler closes the reader if no swipe comes within TIMEOUT (10 seconds). The thread
 * and read() share the volatile pooling flag and the inherited dataAvailable flag: a successful
 * poll sets dataAvailable, and read() collects the track data and clears it. close() stops the
 * loop and waits for the thread before closing the reader.
 */
package pt.alverix.etpos.drivers.x701;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.pt.Cmsr;
import android.util.Log;

import pt.alverix.etpos.DriverInfo;

public class X701mcr extends DriverInfo {
    static final String TAG = "ETLOGS";

    public X701mcr() {
        super();
    }

    public boolean open() {
        Log.d(TAG, "----------------- X701mcr::open");
        if(deviceIsReady)
            return true;
        int res = mcr.openMsr();
        Log.d(TAG, "----------------- X701mcr::open: res=" + res);
        deviceIsReady = res == 0;
        return deviceIsReady;
    }

    public void close() {
        Log.d(TAG, "----------------- X701mcr::close");
        // Clearing pooling ends the poll loop once its current poll returns, after up to about a
        // second, and join waits for that so the reader is closed only after polling stops.
        pooling = false;
        try {
            if (thread != null)
                thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        deviceIsReady=false;
        Log.d(TAG, "----------------- X701mcr::close: res=" + mcr.closeMsr());
    }

    public boolean ctrl(int cmd, byte[] data) {
        Log.d(TAG, "----------------- X701mcr::ctrl");
        // Returns true for any command; only SEEK_MCR_CTRL has an effect, and each such call
        // starts a new polling thread.
        switch (cmd) {
            case SEEK_MCR_CTRL:
                startPooling();
                break;
        }
        return true;
    }

    public int read(byte[] data) {
        Log.d(TAG, "----------------- X701mcr::read: dataAvailable=" + dataAvailable);
        // DEVICE_NO_DATA means no swipe has been captured yet.
        if(!dataAvailable)
            return DEVICE_NO_DATA;

        String s = "";
        int trackCount = 3;
        for (int i = 0; i < trackCount; i++) {
            // Stops at the first track with an error, so later tracks are dropped: an error on
            // track index 1 returns only the text of track 0 plus a newline.
            if (mcr.getTrackError(i) != 0) {
                Log.w(TAG, "X701mcr.read: error reading line " + (i + 1));
                break;
            }

            Log.d(TAG, "X701mcr::read mcr.getTrackDataLength(" + i + ")");
            int dataByteSize = mcr.getTrackDataLength(i);
            byte[] trackData = new byte[dataByteSize];
            mcr.getTrackData(i, trackData, dataByteSize);
            String line = new String(trackData);
            Log.d(TAG, "X701mcr::read line=" + line);
            // Each track's text ends with a newline.
            s = s.concat(line + "\n");
        }

        Log.d(TAG, "----------------- X701mcr::read: s=" + s);

        dataAvailable = false;
        byte[] b = s.getBytes();
        // Copies at most data.length bytes but returns the full length: a 64-byte buffer and an
        // 80-byte result copy 64 bytes and return 80.
        for(int i=0;i<b.length && i<data.length;++i)
            data[i] = b[i];
        return b.length;
    }

    private void startPooling() {
        Log.d(TAG, "----------------- X701mcr::startPooling");
        // Bound to the main looper, so the timeout's close() runs on the main thread, from where
        // it can join the polling thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                Log.d(TAG, "Timeout...");
                pooling = false;
                close();
            }
        };

        Log.d(TAG, "----------------- X701mcr::startPooling - 2");

        final Runnable r = () -> {
            Log.d(TAG, "Runnable.run");
            while (pooling) {
                Log.d(TAG, "Runnable.run: call mcr.poll");
                int res = mcr.poll(1000);
                Log.d(TAG, "Runnable.run mcr.poll returned " + res);
                // After a swipe the pending timeout is removed, so the reader is not closed before
                // the data is read.
                if (0 == res) {
                    Log.d(TAG, "Runnable.run mcr.poll ------- ok");
                    pooling = false;
                    dataAvailable = true;
                    handler.removeMessages(TIMEOUT_MSG);
                }
            }
            Log.d(TAG, "Runnable.run ------- exit thread");
        };

        Log.d(TAG, "----------------- X701mcr::startPooling - 3");

        pooling = true;
        Log.d(TAG, "----------------- X701mcr::startPooling: new Thread(r)");
        thread = new Thread(r);
        thread.start();
        // The timeout message is posted after the thread starts; a successful poll removes it by
        // the same what value.
        handler.sendMessageDelayed(handler.obtainMessage(TIMEOUT_MSG), TIMEOUT);
        Log.d(TAG, "----------------- X701mcr::startPooling: ----- end");
    }

    private final Cmsr mcr = new Cmsr();
    private Thread thread = null;
    /**
     * Volatile so that the polling thread sees changes made by close() or by the timeout handler.
     */
    private volatile boolean pooling = false;

    static final int SEEK_MCR_CTRL = 1;

    static final int TIMEOUT_MSG = 12345;
    static final int TIMEOUT = 10 * 1000;

}
