package net.posprinter.posprinterface;

/**
 * Receives one status value: a reply byte, or -1 when the printer gave none (for isConnect, 1 or 0).
 */
public interface IStatusCallback {
    void receive(int status);
}
