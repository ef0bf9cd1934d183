// Stand-in for the Sunmi scale service's interface (com.sunmi.electronicscaleservice), which no
// registry serves. On the device the service runs in another app and reads the built-in scale;
// the scale library (com.sunmi.scalelibrary.ScaleManager) binds it. Here Stub is the service's
// end: the host's part binds an instance of it for the library's intent, it records the zero and
// tare requests it gets, and weigh() passes the reading the host's part gives to every callback
// registered through getData.
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface ScaleService extends IInterface {

    void getData(ScaleCallback callback) throws RemoteException;

    void zero() throws RemoteException;

    void tare() throws RemoteException;

    class Stub extends Binder implements ScaleService {
        private static final String DESCRIPTOR = "com.sunmi.electronicscaleservice.ScaleService";

        /** Each request received: "zero" or "tare". */
        public final List<String> calls = new ArrayList<>();
        private final List<ScaleCallback> callbacks = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ScaleService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            return (ScaleService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void getData(ScaleCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void zero() {
            calls.add("zero");
        }

        @Override
        public void tare() {
            calls.add("tare");
        }

        /** The scale reads a weight (grams), in a unit, with a state: every callback gets it. */
        public void weigh(int weight, int unit, int state) throws RemoteException {
            for (ScaleCallback callback : callbacks)
                callback.getData(weight, unit, state);
        }
    }
}
