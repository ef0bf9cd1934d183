// Stand-in for Sunmi's scale library (com.sunmi.scalelibrary.ScaleManager), which no registry
// serves. As the library does, it binds the scale service (the intent below) and passes the app's
// requests on to it; the service itself is the host's part (ScaleService.Stub).
package com.sunmi.scalelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.electronicscaleservice.ScaleService;

public class ScaleManager {

    public static final String SERVICE_PACKAGE = "com.sunmi.electronicscaleservice";
    public static final String SERVICE_ACTION = "com.sunmi.electronicscaleservice.ScaleService";

    public interface ScaleServiceConnection {
        void onServiceConnected();

        void onServiceDisconnect();
    }

    private static ScaleManager instance;

    private final Context context;
    private ScaleService service;

    private ScaleManager(Context context) {
        this.context = context;
    }

    /** One manager for a context; another context gets a manager of its own. */
    public static synchronized ScaleManager getInstance(Context context) {
        if (instance == null || instance.context != context)
            instance = new ScaleManager(context);
        return instance;
    }

    public void connectService(final ScaleServiceConnection connection) {
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ScaleService.Stub.asInterface(binder);
                connection.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                connection.onServiceDisconnect();
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public void getData(ScaleCallback callback) throws RemoteException {
        connected().getData(callback);
    }

    public void zero() throws RemoteException {
        connected().zero();
    }

    public void tare() throws RemoteException {
        connected().tare();
    }

    private ScaleService connected() throws RemoteException {
        if (service == null)
            throw new RemoteException("scale service not connected");
        return service;
    }
}
