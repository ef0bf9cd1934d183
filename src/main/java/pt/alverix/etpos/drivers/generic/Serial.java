/*
 * Drives a serial COM port through the SerialCom framework class, with the port number given to
 * the constructor. open() (re)opens the port and sets deviceIsReady, set_serial() translates
 * conventional line settings into the framework's code numbers and applies them, and write() and
 * read() move bytes while the port is ready. has_data() and read() rely on getRxSize(), which
 * reads the port's status block. The expected order is open, set_serial, then write or read.
 */
package pt.alverix.etpos.drivers.generic;

import android.util.Log;

import jp.co.dradania.caios.framework.device.SerialCom;
import jp.co.dradania.vx.framework.device.DeviceCommon;

import pt.alverix.etpos.DriverInfo;

public class Serial extends DriverInfo {
    private static final String TAG="CASIO-VR100-SERIAL";

    /**
     * COM port number, used for opening, for log text and for the buffer-size query.
     */
    final int _type;
    final SerialCom _serial = new SerialCom();

    public Serial(int type) {
        super();
        _type = type;
    }

    public boolean open() {
        // Closing first releases a port left open by an earlier call; close() does nothing when
        // the port is not ready.
        close();
        log("SERIAL.open(COM" + _type +")");
        int err = _serial.open(_type, DeviceCommon.OPENMODE_COMMON, "localhost");
        if (err != 0) {
            log("_serial.open() error: " + err);
            return false;
        }
        deviceIsReady=true;

        return true;
    }

    public void close() {
        if (!deviceIsReady)
            return;
        _serial.close();
        deviceIsReady=false;
    }

    public boolean set_serial(int baudrate, int databit, int parity, int stopbit, int flow) {
        if (!deviceIsReady)
            return false;
        log("SERIAL.set_serial(COM" + _type + ")");
        // baudrate == 2400, 4800, 9600, 19200, 115200
        int baud=3;
        // Maps the rate to the framework's code, for example 19200 becomes 4; an unsupported rate
        // is logged and falls back to code 3, which is 9600.
        switch (baudrate) {
        case 2400 : baud=1; break;
        case 4800 : baud=2; break;
        case 9600 : baud=3; break;
        case 19200 : baud=4; break;
        case 115200: baud=5; break;
        default:
            log("set_serial(): Invalid baudrate " + baudrate + "!");
        }
        
        // databit == 7, 8
        int datalen = 8; //byteSize=8
        // Only 7 changes the length; any other value keeps 8, and values other than 8 are logged.
        if (databit == 7)
            datalen = 7;
        else if (databit != 8)
            log("set_serial(): Invalid data bit length " + databit + "!");

        // parity == 'N','E','O'
        int pr = 0; //none
        // The parity argument is compared with character codes, so callers pass 'N', 'E' or 'O';
        // anything else is logged and falls back to no parity.
        switch (parity) {
        case 'N' /*&0x4E*/: pr = 0; /*none*/ break;
        case 'E' /*&0x45*/: pr = 1; /*even*/ break;
        case 'O' /*&0x4F*/: pr = 2; /*odd*/ break;
        default:
            log("set_serial(): Invalid parity " + parity + "!");
        }

        // stopbit == 1, 2
        int stopb = 0; // 1 stopBit
        // Any value other than 2, including invalid ones, gives one stop bit without a log.
        if (stopbit == 2)
            stopb = 1; // 2 stopbits

        // flow == 0,1,3
        int flw = 0; //none
        // The framework codes are ordered differently: caller value 1 becomes code 2 (RTS/CTS) and
        // 3 becomes code 1 (XON/XOFF). For example set_serial(9600, 8, 'N', 1, 0) calls
        // connectCom(3, 8, 0, 0, 0).
        switch (flow) {
        case 0: flw = 0; /*none*/ break;
        case 1: flw = 2; /*RTS/CTS*/ break;
        case 3: flw = 1; /*XON/XOFF*/ break;
        default:
            log("set_serial(): Invalid flow control " + flow + "!");
        }
        boolean ok = _serial.connectCom( baud, // 1-2400 2-4800 3-9600 4-19200 5-115200
                           datalen, // 7 or 8
                           pr, // 0-none 1-even 2-odd
                           stopb, // 0-1 1-2
                           flw); // 0-none 1-XON/XOFF 2-RTS/CTS
        if (!ok)
            log("_serial.connectCom("+baud+","+datalen+","+pr+","+stopb+","+flw+") error!");
        return ok;
    }

    public int write(byte[] data) {
        // Returns 0 for a port that is not ready, an empty array or a failed write, and
        // data.length on success.
        if (!deviceIsReady || data.length==0) {
            log("err: deviceIsReady=" + deviceIsReady + " data.len=" + data.length);
            return 0;
        }
        int err = _serial.writeData(data, data.length);
        if (err != 0) {
            log("err: _serial.writeData() returned " + err);
            return 0;
        }
        return data.length;
    }

    public boolean has_data() {
        return getRxSize() > 0;
    }

    public int read(byte[] data) {
        if (!deviceIsReady)
            return DEVICE_NOT_READY;
        // Returns 0 without calling readData when getRxSize() reports nothing.
        if (!has_data())
            return 0;
        return  _serial.readData(data);        
    }

    private int getRxSize() {
        int bufsize = SerialCom.getBufferSize(_type);
        // A non-positive buffer size or a failed status query yields 0, so has_data() reports no
        // data.
        if (bufsize <= 0) {
            log("_serial.getBufferSize() returned " + bufsize + "!!!");
            return 0;
        }
        byte status_data[] = new byte[8];
        int err = _serial.getStatus(status_data);
        if (err != 0) {
            log("_serial.getStatus() returned " + err + "!!!");
            return 0;
        }
        // Bytes 2 and 3 of the status block form a big-endian 16-bit count, masked to avoid sign
        // extension; for example 0x01 and 0x20 give 288, and with a buffer size of 4096 the method
        // returns 3808.
        int status_part1 = status_data[2] & 0xFF;
        int status_part2 = status_data[3] & 0xFF;
        int rx_used = (status_part1 << 8) + status_part2;
        return bufsize - rx_used;
    }

    private static void log(String text) {
        Log.v(TAG, text);
    }

}
