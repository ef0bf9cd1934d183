/*
 * Talks to contactless cards through the Cnfc platform class. ctrl(SEEK_NFC_CTRL) detects a card
 * and records its UID as text, ctrl(ACTIVATE_NFC_CTRL) activates it, write() sends one APDU and
 * buffers the reply, and read() hands that reply out in chunks. device_ready() reruns the seek and
 * sets deviceIsReady from whether a UID was found, so an absent card also marks the driver not
 * ready. Native error codes are mapped to shared DriverInfo codes by device_error.
 */
package pt.alverix.etpos.drivers.x701;

import android.pt.Cnfc;
import android.util.Log;

import java.io.ByteArrayInputStream;

import pt.alverix.etpos.DriverInfo;

public class X701nfc extends DriverInfo {
    static final String TAG = "ETLOGS";

    public X701nfc() {
        super();
    }

    @Override
    public boolean open() {
        Log.d(TAG, "----------------- X701nfc::open");
        if(deviceIsReady)
            return true;
        int res = nfc.openNfc();
        Log.d(TAG, "----------------- X701nfc::open: res=" + res);
        deviceIsReady = res == 0;
        return deviceIsReady;
    }

    @Override
    public void close() {
        deviceIsReady=false;
        Log.d(TAG, "----------------- X701nfc::close: res=" + nfc.closeNfc());
    }

    @Override
    public int write(byte[] data) {
        Log.d(TAG, "----------------- X701nfc::write btData=" + new String(data));

        byte[] reply = new byte[1024];

        int res = nfc.SentApduToNfc(data, data.length, reply);
        if (res < 0)
            return device_error(res);

        if (res == 0) {
            Log.d(TAG, "no rerun apdu data");
            return NO_RERUN_APDU_DATA;
        }

        // Only the first res bytes are kept, and each write replaces any reply not yet read.
        rxbuf = new ByteArrayInputStream(reply, 0, res);
        dataAvailable = rxbuf.available() > 0;

        for(int i=0;i<res;++i)
            Log.d(TAG, "data[" + i + "]=" + reply[i]);

        return res;
    }

    @Override
    public int read(byte[] data) {
        Log.d(TAG, "----------------- X701nfc::read: dataAvailable=" + dataAvailable);
        if(!dataAvailable)
            return 0;
        // Reads in chunks of up to data.length bytes; dataAvailable stays true until the stored
        // reply is used up.
        int len = rxbuf.read(data, 0, data.length);
        String s = new String(data, 0, len);
        Log.d(TAG, "----------------- X701nfc::read: s=" + s);
        dataAvailable = rxbuf.available() > 0;
        return len;
    }

    @Override
    public boolean ctrl(int cmd, byte[] data) {
        Log.d(TAG, "----------------- X701nfc::ctrl");
        switch (cmd) {
            case SEEK_NFC_CTRL: {
                // The data argument is not used for this command, which is why device_ready()
                // passes null.
                byte[] uidBuf = new byte[1024];
                int res = seek(uidBuf);
                if (res > 0) {
                    uid = "";
                    // Each byte becomes unpadded lowercase hex followed by a space: bytes 0x04 and
                    // 0xA1 give "0x4 0xa1 ".
                    for (int i = 0; i < res; ++i)
                        uid += "0x" + Integer.toHexString(uidBuf[i] & 0xFF) + " ";
                    Log.d(TAG, "----------------- X701nfc::ctrl. uid=" + uid);
                    return true;
                }
                // Clearing uid when no card is found makes device_ready() report false.
                uid = null;
                return false;
            }
            case ACTIVATE_NFC_CTRL: {
                int ret = activate();
                return ret == 0;
            }
        }
        return false;
    }

    @Override
    public boolean device_ready() {
        Log.d(TAG, "----------------- X701nfc::device_ready");
        ctrl(SEEK_NFC_CTRL, null);
        // Readiness is overwritten by the seek result; once it is false, open() calls openNfc
        // again instead of returning early.
        deviceIsReady = uid != null && uid.length() > 0;
        return deviceIsReady;
    }

    @Override
    public boolean has_data() {
        Log.d(TAG, "----------------- X701nfc::has_data");
        return dataAvailable;
    }

    private int device_error(int err) {
        // Here -2 maps to NO_RERUN_APDU_DATA, while the contact-card driver maps -2 to
        // OPERATION_FAILURE.
        if(err==-1) return DEVICE_NOT_FOUND;
        if(err==-2) return NO_RERUN_APDU_DATA;
        if(err==-3) return DEVICE_TIMEOUT;
        if(err==-4) return DEVICE_LINK_ERROR;
        return DEVICE_ERROR;
    }

    private int seek(byte[] b) {
        int res = nfc.seekNfc(b);
        Log.d(TAG, "----------------- X701nfc::seek ret=" + res);
        // A positive result is the number of UID bytes written into b.
        if (res > 0)
            return res;
        return device_error(res);
    }

    private int activate() {
        int res = nfc.activeNfc();
        if (res == 0)
            return 0;
        return device_error(res);
    }

    private String uid = null;

    private final Cnfc nfc = new Cnfc();

    private ByteArrayInputStream rxbuf;

    static final int SEEK_NFC_CTRL = 1; // read the carrier (detect)
    static final int ACTIVATE_NFC_CTRL = 2;
}
