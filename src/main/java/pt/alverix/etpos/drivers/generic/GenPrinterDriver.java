/*
 * Behaves as a printer with no hardware behind it: open and close only toggle flags, writes report
 * every byte as sent without sending anything, and reads fill the caller's buffer with 'a'
 * characters.
 */
package pt.alverix.etpos.drivers.generic;

import pt.alverix.etpos.DriverInfo;

public class GenPrinterDriver extends DriverInfo {
    static final String TAG = "ETLOGS";

    boolean isOpen = false;

    public boolean open() {
        isOpen = true;
        deviceIsReady=true;
        return true;
    }
    public void close() {
        if (!isOpen) return;
        deviceIsReady=false;
        isOpen = false;
    }
    public boolean set_serial(int baudrate, int databit, int parity, int stopbit, int flow) {
        return true;
    }

    public int write(byte[] data) {
        if (!isOpen)
            return 0;
        return data.length;
    }

    /**
     * Once open, every byte of data becomes 'a' and the full length is returned; when closed, 0 is
     * returned and data is left untouched.
     */
    public int read(byte[] data) {
        if (!isOpen)
            return 0;
        for(int i=0;i<data.length;++i)
            data[i] = (byte)'a';
        return data.length;
    }

}
