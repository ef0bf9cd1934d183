// Stand-in for the X701's magnetic stripe reader API (android.pt.Cmsr). The swipe is the host's
// part: swipe() passes a card's three tracks as they are encoded, sentinels included (null for an
// empty track). The reader checks each track against ISO 7811 (track 1 '%'...'?' with characters
// 0x20-0x5F, tracks 2 and 3 ';'...'?' with 0x30-0x3F) and keeps the data between the sentinels.
package android.pt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Cmsr {

    private static final BlockingQueue<String[]> swipes = new LinkedBlockingQueue<>();

    /** The host's part: a card swiped through the reader. */
    public static void swipe(String track1, String track2, String track3) {
        swipes.add(new String[]{track1, track2, track3});
    }

    private boolean open;

    private final byte[][] tracks = new byte[3][];

    public int openMsr() {
        swipes.clear();
        open = true;
        return 0;
    }

    public int closeMsr() {
        open = false;
        return 0;
    }

    /** Waits up to timeout ms for a swipe: 0 when one was read, -1 on timeout, -2 when not open. */
    public int poll(int timeout) {
        if (!open)
            return -2;
        String[] s;
        try {
            s = swipes.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (s == null)
            return -1;
        for (int i = 0; i < 3; i++)
            tracks[i] = decode(s[i], i == 0 ? '%' : ';', i == 0 ? 0x20 : 0x30, i == 0 ? 0x5F : 0x3F);
        return 0;
    }

    private static byte[] decode(String t, char start, int lo, int hi) {
        if (t == null || t.length() < 2 || t.charAt(0) != start || t.charAt(t.length() - 1) != '?')
            return null;
        byte[] b = new byte[t.length() - 2];
        for (int i = 0; i < b.length; i++) {
            char c = t.charAt(i + 1);
            if (c < lo || c > hi || c == start || c == '?')
                return null;
            b[i] = (byte) c;
        }
        return b;
    }

    /** 0 when track (0-2) of the last swipe was read, -1 when it is empty or bad. */
    public int getTrackError(int track) {
        return tracks[track] == null ? -1 : 0;
    }

    public int getTrackDataLength(int track) {
        return tracks[track] == null ? 0 : tracks[track].length;
    }

    /** Copies up to len bytes of the track into b: the count copied. */
    public int getTrackData(int track, byte[] b, int len) {
        int n = Math.min(len, getTrackDataLength(track));
        if (n > 0)
            System.arraycopy(tracks[track], 0, b, 0, n);
        return n;
    }
}
