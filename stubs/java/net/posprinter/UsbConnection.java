// Stands in for the printer SDK's USB link (what POSConnect.createDevice(DEVICE_TYPE_USB) gives),
// whose far end is the printer on the USB bus. connect finds the device in UsbManager's list (the
// host's part attaches it and grants the permission); from then on the device end records every
// byte sent to the printer, and a read gets what the host's part has told the printer to answer.
package net.posprinter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.posprinter.posprinterface.IConnectListener;
import net.posprinter.posprinterface.IDataCallback;

public class UsbConnection implements IDeviceConnection {
    /**
     * The connected printers' device ends, by USB device name.
     */
    private static final Map<String, UsbConnection> printers = new ConcurrentHashMap<>();

    private final Context context;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    UsbConnection(Context context) {
        this.context = context;
    }

    @Override
    public void connect(String info, IConnectListener listener) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbManager.getDeviceList().get(info);
        boolean ok = device != null && usbManager.hasPermission(device);
        if (ok) {
            printers.put(info, this);
        }
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onStatus(ok ? POSConnect.CONNECT_SUCCESS : POSConnect.CONNECT_FAIL, info));
    }

    @Override
    public void sendData(byte[] data) {
        synchronized (received) {
            received.write(data, 0, data.length);
        }
    }

    @Override
    public void readData(int timeout, IDataCallback callback) {
        new Thread(() -> {
            byte[] reply = null;
            try {
                reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            callback.receive(reply);
        }).start();
    }

    /**
     * The host's part: the device end of the printer connected under this USB device name.
     */
    public static UsbConnection printer(String deviceName) {
        return printers.get(deviceName);
    }

    /**
     * The host's part: every byte the printer has been sent so far.
     */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /**
     * The host's part: what the printer sends back to the next read.
     */
    public void answer(byte[] reply) {
        replies.add(reply);
    }
}
