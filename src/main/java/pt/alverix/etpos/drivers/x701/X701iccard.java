/*
 * Exchanges APDUs with a contact IC card through the Ciccard platform class. ctrl() detects or
 * resets the card, write() sends one command APDU and stores the card's reply, and read() then
 * hands that reply out from the stored buffer, possibly over several calls. Negative native
 * results from the exchange are mapped to shared DriverInfo result codes.
 */
package pt.alverix.etpos.drivers.x701;

import android.pt.Ciccard;
import android.util.Log;

import java.io.ByteArrayInputStream;

import pt.alverix.etpos.DriverInfo;

public class X701iccard extends DriverInfo {
    static final String TAG = "ETLOGS";

    public X701iccard() {
        super();
    }

    @Override
    public boolean open() {
        Log.d(TAG, "----------------- X701iccard::open");
        // Repeated calls return true without reopening the card reader.
        if(deviceIsReady)
            return true;
        int res = iccard.openIccard();
        Log.d(TAG, "----------------- X701iccard::open: res=" + res);
        deviceIsReady = res == 0;
        return deviceIsReady;
    }

    @Override
    public void close() {
        deviceIsReady=false;
        Log.d(TAG, "----------------- X701iccard::close: res=" + iccard.closeIccard());
    }

    @Override
    public int write(byte[] data) {
        Log.d(TAG, "----------------- X701iccard::write btData=" + new String(data));

        // The card's reply is limited to 1024 bytes.
        byte[] reply = new byte[1024];

        int res = iccard.SentApduToIcCard(data, data.length, reply);
        // Negative native results are translated by device_error into DriverInfo codes.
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
        Log.d(TAG, "----------------- X701iccard::read: dataAvailable=" + dataAvailable);
        if(!dataAvailable)
            return 0;
        // Reads in chunks: a 300-byte reply read with a 256-byte buffer returns 256, then 44,
        // after which dataAvailable is false and read returns 0.
        int len = rxbuf.read(data, 0, data.length);
        String s = new String(data, 0, len);
        Log.d(TAG, "----------------- X701iccard::read: s=" + s);
        dataAvailable = rxbuf.available() > 0;
        return len;
    }

    @Override
    public boolean ctrl(int cmd, byte[] data) {
        Log.d(TAG, "----------------- X701iccard::ctrl");
        // SEEK_IC_CTRL detects a card and REST_IC_CTRL resets it; any other command returns false.
        switch (cmd) {
            case SEEK_IC_CTRL: {
                int ret = iccard.seekIcCard();
                return ret == 0;
            }
            case REST_IC_CTRL: {
                int ret = iccard.rstIcCard();
                if (ret != 0) {
                    Log.d(TAG, "----------------- X701iccard::ctrl: rstIcCard returned " + ret);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Codes -1 to -4 map to specific results; any other value gives DEVICE_ERROR.
     */
    private int device_error(int err) {
        if(err==-1) return INVALID_INPUT;
        if(err==-2) return OPERATION_FAILURE;
        if(err==-3) return DEVICE_TIMEOUT;
        if(err==-4) return DEVICE_LINK_ERROR;
        return DEVICE_ERROR;
    }

    private final Ciccard iccard = new Ciccard();

    private ByteArrayInputStream rxbuf;

    static final int SEEK_IC_CTRL = 1;
    static final int REST_IC_CTRL = 2;
}
