package pt.alverix.etpos.drivers.Aclas;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import norlavio.AclasDevice;
import norlavio.AclasFactory;

import pt.alverix.etpos.DriverInfo;

/**
 * Driver for the Aclas two-line customer display (2 x 20 characters) on a serial port, opened
 * through the Aclas SDK's serial device. The number given to the constructor is the port:
 * /dev/ttyS0, /dev/ttyS1. write() takes lines as VR100Display does: 20 bytes scroll one line in,
 * 40 bytes replace both. They go out as ESC/POS customer display commands.
 */
public class AclasLcd extends DriverInfo {
    static final String TAG = "ETLOGS";

    private static final int SERIAL_DEVICE = 4;    // the SDK's serial port device type
    private static final String ttyPrefix = "/dev/ttyS";       // the display is on <ttyPrefix><port>

    private static final byte[] cmd_init = {0x1B, 0x40};                // ESC @
    private static final byte[] cmd_clear = {0x0C};                     // clear, cursor home
    private static final byte[] cmd_line2 = {0x1F, 0x24, 0x01, 0x02};   // US $ 1 2, second line

    private final int port;
    private AclasDevice lcd = null;

    /**
     * The two lines currently shown, 20 bytes each.
     */
    byte[] line1 = null, line2 = null;

    public AclasLcd(Context activityCtx, int port) {
        this.port = port;
    }

    @Override
    public boolean open() {
        // Closing first lets open() be called again on an open display.
        this.close();

        lcd = AclasFactory.getInstance().GetAclasDevice(SERIAL_DEVICE);
        if (lcd.AclasOpen(ttyPrefix + port + ",9600,8") < 0) {
            Log.e(TAG, "AclasLcd: cannot open " + ttyPrefix + port);
            lcd = null;
            return false;
        }
        deviceIsReady = true;
        send(cmd_init);
        send(cmd_clear);
        return true;
    }

    @Override
    public void close() {
        if (!deviceIsReady)
            return;

        send(cmd_clear);
        lcd.AclasClose();
        lcd = null;
        deviceIsReady = false;
    }

    @Override
    public int write(byte[] data) {
        if (!deviceIsReady)
            return 0;

        // Only 20- or 40-byte writes change the display. Other lengths are ignored but still
        // reported as written.
        if (data.length == 20 || data.length == 40) {
            if (data.length == 20) {
                // a single line scrolls the previous one up; the first goes on top
                if (line2 == null) {
                    this.line1 = data;
                    this.line2 = new byte[] {' '};
                } else {
                    this.line1 = this.line2;
                    this.line2 = data;
                }
            } else {
                this.line1 = Arrays.copyOfRange(data, 0, 20);
                this.line2 = Arrays.copyOfRange(data, 20, 40);
            }
            send(cmd_clear);
            send(line1);
            send(cmd_line2);
            send(line2);
        }
        return data.length;
    }

    @Override
    public void destroy() {
        this.close();
    }

    private void send(byte[] b) {
        lcd.AclasWrite(b, b.length, 0);
    }
}
