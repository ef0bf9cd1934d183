package net.posprinter.posprinterface;

/**
 * Told once how a connect ended: POSConnect.CONNECT_SUCCESS or CONNECT_FAIL, with the device it
 * was for.
 */
public interface IConnectListener {
    void onStatus(int code, String msg);
}
