// Stand-in for the X701's contact smart card reader API (android.pt.Ciccard). The card in the slot
// is the host's part: "atr" is its answer to reset (null when the slot is empty) and "card" answers
// each APDU it gets. Errors: -1 bad input, -2 card not powered, -3 no answer, -4 no card.
package android.pt;

import java.util.function.Function;

public class Ciccard {

    /** The answer to reset of the card in the slot, set by the host's part. */
    public static byte[] atr;

    /** The card's answer to each APDU, set by the host's part. */
    public static Function<byte[], byte[]> card;

    private boolean open;

    private byte[] powered;

    public int openIccard() {
        open = true;
        return 0;
    }

    public int closeIccard() {
        open = false;
        powered = null;
        return 0;
    }

    /** 0 when a card is in the slot. */
    public int seekIcCard() {
        return !open ? -2 : atr == null ? -4 : 0;
    }

    /** Powers the card and reads its answer to reset, which starts with TS 0x3B or 0x3F. */
    public int rstIcCard() {
        if (!open)
            return -2;
        byte[] a = atr;
        if (a == null)
            return -4;
        if (a.length < 2 || (a[0] != 0x3B && a[0] != 0x3F))
            return -3;
        powered = a;
        return 0;
    }

    /** Sends the first len bytes of apdu to the card; its answer goes to resp: the answer length. */
    public int SentApduToIcCard(byte[] apdu, int len, byte[] resp) {
        if (len < 4 || len > apdu.length)
            return -1;
        if (atr == null)
            return -4;
        if (!open || powered != atr)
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
