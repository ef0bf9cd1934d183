// Stand-in for the Sunmi scale service's callback (com.sunmi.electronicscaleservice.ScaleCallback),
// which no registry serves. The app implements Stub; the scale service calls getData with each
// reading: the weight in grams, the unit and the scale's state.
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScaleCallback extends IInterface {

    void getData(int weight, int unit, int state) throws RemoteException;

    abstract class Stub extends Binder implements ScaleCallback {
        private static final String DESCRIPTOR = "com.sunmi.electronicscaleservice.ScaleCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
