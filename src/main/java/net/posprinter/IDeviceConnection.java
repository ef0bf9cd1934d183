package net.posprinter;

import net.posprinter.posprinterface.IConnectListener;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

/**
 * A link to one printer, made by POSConnect.createDevice. Printers send their commands through it.
 */
public interface IDeviceConnection {
    /**
     * Connects to the device the string names (for USB, its device name). The listener is told
     * later, on the main thread.
     */
    void connect(String info, IConnectListener listener);

    void sendData(byte[] data);

    /**
     * Waits up to timeout ms for the printer's reply on a thread of its own and hands it to the
     * callback there.
     */
    void readData(int timeout, IDataCallback callback);

    /**
     * Sends the query and reports 1 when the printer answers within 5000 ms, 0 when it does not.
     */
    default void isConnect(byte[] query, IStatusCallback callback) {
        sendData(query);
        readData(5000, bytes -> callback.receive(bytes != null && bytes.length > 0 ? 1 : 0));
    }
}
