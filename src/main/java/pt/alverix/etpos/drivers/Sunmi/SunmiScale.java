/*
 * Connects to the Sunmi scale service and forwards each weight reading to native code through
 * SetPesoCallback, while write turns one-byte commands into zero and tare requests. open starts
 * the asynchronous service connection, and the data subscription in getScaleData starts only once
 * the service reports it is connected.
 */
package pt.alverix.etpos.drivers.Sunmi;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.scalelibrary.ScaleManager;

import java.text.DecimalFormat;

import pt.alverix.etpos.DriverInfo;

public class SunmiScale extends DriverInfo {

    public static final int ZERO = 0;
    public static final int TARE = 1;

    final static String TAG = "ETLOGS";

    private DecimalFormat decimalFormat;

    private ScaleManager scaleManager;

    private Context activityCtx = null;

    public SunmiScale(Context ctx){
        decimalFormat  = new DecimalFormat("0.000");
        activityCtx = ctx;
    }

    public native void SetPesoCallback(float peso, int state, int ioboard);

    @Override
    public boolean open() {
        scaleManager = ScaleManager.getInstance(activityCtx);
        scaleManager.connectService(new ScaleManager.ScaleServiceConnection() {
            @Override
            public void onServiceConnected() {
                Log.d("Scale:","connected");
                getScaleData();
            }

            @Override
            public void onServiceDisconnect() {
                Log.d("Scale:","disconnected");
            }
        });

        // Readiness is set as soon as the connection is requested, without waiting for
        // onServiceConnected.
        deviceIsReady = true;
        return true;
    }

    private void getScaleData() {
        try {
            scaleManager.getData(new ScaleCallback.Stub() {
                @Override
                public void getData(int weight, int unit, int state) throws RemoteException {
                    // The integer weight is divided by 1000, so a reading of 1250 arrives as 1.25;
                    // unit and state follow in that order.
                    SetPesoCallback(weight * 1f / 1000, unit, state);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        deviceIsReady = false;
    }

    /**
     * Byte 0 selects ZERO or TARE and other values are ignored; returns 0 when not ready,
     * otherwise the array length.
     */
    @Override
    public int write(byte[] data) {
        if( deviceIsReady == false ){
            return 0;
        }

        if( data.length > 0 ){
            switch (data[0]) {
                case ZERO:
                    zero();
                    break;
                case TARE:
                    tare();
                    break;
                default:
                    break;
            }
        }

        return data.length;
    }

    /**
     * A RemoteException from the service is printed and swallowed, so the caller gets no failure
     * signal.
     */
    private void zero(){
        Log.d(TAG, "zero");
        try {
            scaleManager.zero();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void tare(){
        Log.d(TAG, "tare");
        try {
            scaleManager.tare();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
