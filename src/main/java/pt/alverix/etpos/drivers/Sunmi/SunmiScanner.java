/*
 * Receives barcode broadcasts from the Sunmi scanner service and passes each non-empty code to
 * native code through pushScanEvent. getInstance creates one shared instance whose constructor
 * registers the receiver. close unregisters it and clears the shared instance, so the next
 * getInstance builds a new one, while open re-registers on the same instance when no receiver is
 * active.
 */
package pt.alverix.etpos.drivers.Sunmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import pt.alverix.etpos.DriverInfo;

public class SunmiScanner extends DriverInfo {
    // data extras
    private static final String DATA = "data";
    private static final String SOURCE = "source_byte";
    private static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";

    private BroadcastReceiver receiver = null;
    private Context main;

    private static SunmiScanner instance = null;

    /**
     * Not synchronized, and the context passed on later calls is ignored while an instance exists.
     */
    public static SunmiScanner getInstance(Context ctx) {
        if( instance == null ){
            instance = new SunmiScanner(ctx);
        }
        return instance;
    }

    private SunmiScanner(Context ctx) {
        super();
        main = ctx;
        scannerRegisterReceiver();
    }

    @Override
    public void close() {
        scannerUnregisterReceiver();
        instance = null;
    }

    private void scannerRegisterReceiver() {
        // The null check keeps open from registering a second receiver while one is active.
        if(receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // scanned code and its raw bytes
                    String data_code = intent.getStringExtra(DATA);
                    byte[] source_byte = intent.getByteArrayExtra(SOURCE);
                    // Broadcasts without a code string are dropped; the raw bytes are only logged.
                    if (data_code == null || data_code.isEmpty()) {
                        return;
                    } else {
                        Log.d("SUNMISCANNER",  data_code + " " + source_byte);
                        pushScanEvent(data_code);
                    }
                }
            };
            Log.d("SUNMISCANNER",  "registered");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DATA_CODE_RECEIVED);
            // register BroadcastReceiver
            main.registerReceiver(receiver, filter);
        }
    }

    private void scannerUnregisterReceiver() {
        // unregister BroadcastReceiver
        if (main != null) {
            // Clearing receiver only after a successful unregister lets scannerRegisterReceiver
            // create a fresh one later; an IllegalArgumentException leaves the field set.
            try {
                if(receiver != null) {
                    main.unregisterReceiver(receiver);
                    receiver = null;
                }
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    public native void pushScanEvent(String barcode);

    @Override
    public boolean open() {
        scannerRegisterReceiver();
        return true;
    };
}
