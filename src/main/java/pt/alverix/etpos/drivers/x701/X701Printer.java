/*
 * Drives the built-in printer through the Cprinter platform class. open() returns at once while
 * the printer is already ready, write() turns the bytes into a string and prints it, and ctrl()
 * maps command codes to formatting and paper calls whose argument comes from the first byte or two
 * of data. write() and ctrl() refuse to act until open() has succeeded, and close() clears
 * readiness before closing the printer.
 */
package pt.alverix.etpos.drivers.x701;

import android.pt.Cprinter;

import pt.alverix.etpos.DriverInfo;

public class X701Printer extends DriverInfo {
    static final String TAG = "ETLOGS";

    public X701Printer () {
        super();
    }

    public boolean open() {
        if(deviceIsReady)
            return true;
        if(printer.openPrinter()==0)
            deviceIsReady = true;
        else
            deviceIsReady = false;
        return deviceIsReady;
    }
    public void close() {
        deviceIsReady=false;
        printer.closePrinter();
    }

    public int write(byte[] data) {
        if(!deviceIsReady)
            return DEVICE_NOT_READY;
        // Bytes are decoded with the platform default charset, so non-ASCII text depends on the
        // device's default encoding.
        String s = new String(data);
        printer.printString(s);
        // The full length is reported without checking the result of printString.
        return data.length;
    }

    public boolean ctrl(int cmd, byte[]data) {
        if(!deviceIsReady)
            return false;
        int res = -1;
        // Commands not listed leave res at -1, so ctrl returns false. Most commands read data[0];
        // CTRL_SETZOONIN reads two bytes and CTRL_PRINTLF ignores data.
        switch(cmd) {
        case CTRL_SETZOONIN:
            res =printer.setZoonIn(data[0],data[1]);
            break;
        case CTRL_SETALIGNTYPE:
            res = printer.setAlignType(data[0]);
            break;
        case CTRL_SETLEFTMARGIN:
            // Converts the signed byte to an unsigned value: (byte)0xC8 reads as -56 and becomes
            // 200, so values 128 to 255 reach the printer unchanged.
            int i=data[0];
            if(i<0) i+=256;
            res =printer.setLeftMargin(i);
            break;
        case CTRL_SETRIGHTMARGIN:
            i=data[0];
            if(i<0) i+=256;
            res = printer.setRightMargin(i);
            break;
        case CTRL_SETLINESPACINGBYDOTPITCH:
            i=data[0];
            if(i<0) i+=256;
            res = printer.setLineSpacingByDotPitch(i);
            break;
        case CTRL_SETWORDSPACINGBYDOTPITCH:
            i=data[0];
            if(i<0) i+=256;
            res = printer.setWordSpacingByDotPitch(i);
            break;
        case CTRL_SETPRINTORIENTATION:
            res = printer.setPrintOrientation(data[0]);
            break;
        case CTRL_SETBOLD:
            res = printer.setBold(data[0]);
            break;
        case CTRL_SETUNDERLINE:
            res = printer.setUnderLine(data[0]);
            break;
        case CTRL_SETINVERSE:
            res = printer.setInverse(data[0]);
            break;
        case CTRL_PRINTLF:
            res = printer.printLF();
            break;
        case CTRL_FEEDPAPER:
            i=data[0];
            if(i<0) i+=256;
            res = printer.feedPaper(i);
            break;
        }
        // Any non-negative result from the printer call counts as success.
        return res < 0 ? false : true;
    }

    /**
     * Command codes accepted by ctrl() as its cmd argument.
     */
    static final int CTRL_SETZOONIN                   = 0x01,
                            CTRL_SETALIGNTYPE                  = 0x02,
                            CTRL_SETLEFTMARGIN                 = 0x03,
                            CTRL_SETRIGHTMARGIN                = 0x04,
                            CTRL_SETLINESPACINGBYDOTPITCH      = 0x05,
                            CTRL_SETWORDSPACINGBYDOTPITCH      = 0x06,
                            CTRL_SETPRINTORIENTATION           = 0x07,
                            CTRL_SETBOLD                       = 0x08,
                            CTRL_SETUNDERLINE                  = 0x09,
                            CTRL_SETINVERSE                    = 0x0A,
                            CTRL_PRINTLF                       = 0x0B,
                            CTRL_FEEDPAPER                     = 0x0C;


    private final Cprinter printer = new Cprinter();
}
