// Stand-in for the register's built-in printer device (jp.co.dradania.caios...lineprintertools.BuildinEx840),
// which no registry serves. It speaks the same ESC/POS command set as the other line printers
// (DeviceUp400: initialisation, character conversion); the one layer that would reach the printer
// hardware records the bytes the printer receives, for the host's part to read.
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.vx.framework.device.lineprintertools.DeviceUp400;

public class BuildinEx840 extends DeviceUp400 {

    /** What the printer mechanism has received since the host's part last took it. */
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private boolean opened;

    @Override
    public int open() {
        opened = true;
        return 0;
    }

    @Override
    public int close() {
        if (!opened) {
            return -2;
        }
        opened = false;
        return 0;
    }

    @Override
    public void init() throws IOException {
        write(initCmd());
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!opened) {
            mLastError = -2;
            throw new IOException("The device is not open.");
        }
        synchronized (received) {
            received.write(data, 0, data.length);
        }
    }

    @Override
    public int getStatus() {
        return opened ? 0 : -2;
    }

    @Override
    public int setImage(byte[] imageData) {
        try {
            write(imageData);
        } catch (IOException e) {
            return getLastError();
        }
        return 0;
    }

    /** The host's part: the bytes the printer received since the last call. */
    public static byte[] takeReceived() {
        synchronized (received) {
            byte[] bytes = received.toByteArray();
            received.reset();
            return bytes;
        }
    }
}
