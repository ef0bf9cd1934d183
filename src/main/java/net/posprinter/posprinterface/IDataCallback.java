package net.posprinter.posprinterface;

/**
 * Receives what the printer sent back, or null when nothing came in time.
 */
public interface IDataCallback {
    void receive(byte[] data);
}
