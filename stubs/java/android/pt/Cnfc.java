// Stand-in for the X701's contactless reader API (android.pt.Cnfc). The card in the field is the
// host's part: "uid" is its UID (null when no card is there) and "card" answers each APDU it gets.
// Errors: -1 no card, -2 card not activated, -3 no answer, -4 reader not open.
package android.pt;

import java.util.function.Function;

public class Cnfc {

    /** The UID of the card in the field, set by the host's part. */
    public static byte[] uid;

    /** The card's answer to each APDU, set by the host's part. */
    public static Function<byte[], byte[]> card;

    private boolean open;

    private byte[] active;

    public int openNfc() {
        open = true;
        return 0;
    }

    public int closeNfc() {
        open = false;
        active = null;
        return 0;
    }

    /** Polls the field; a card found is selected and its UID written to b: the UID length. */
    public int seekNfc(byte[] b) {
        if (!open)
            return -4;
        byte[] id = uid;
        if (id == null)
            return -1;
        System.arraycopy(id, 0, b, 0, id.length);
        active = id;
        return id.length;
    }

    /** Activates the card selected by seekNfc. */
    public int activeNfc() {
        if (!open)
            return -4;
        if (uid == null)
            return -1;
        active = uid;
        return 0;
    }

    /** Sends the first len bytes of apdu to the card; its answer goes to resp: the answer length. */
    public int SentApduToNfc(byte[] apdu, int len, byte[] resp) {
        if (!open)
            return -4;
        if (uid == null)
            return -1;
        if (active != uid)
            return -2;
        byte[] cmd = new byte[len];
        System.arraycopy(apdu, 0, cmd, 0, len);
        byte[] r = card == null ? null : card.apply(cmd);
        if (r == null)
            return -3;
        System.arraycopy(r, 0, resp, 0, r.length);
        return r.length;
    }
}
