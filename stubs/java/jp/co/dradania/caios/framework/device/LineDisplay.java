// Stand-in for the register's customer display (jp.co.dradania.caios.framework.device.LineDisplay),
// which no registry serves: two lines of 20 characters and a backlight. It shows what it is given
// (text is cut or space-padded to 20 columns) and records its backlight level and the two lines it
// shows, for the host's part to read. Calls on a display that is not open give -2.
package jp.co.dradania.caios.framework.device;

import java.util.Arrays;

public class LineDisplay {

    private static final int COLUMNS = 20;

    // The display itself: one per register.
    private static byte[] shownLine1 = blank();
    private static byte[] shownLine2 = blank();
    private static int shownBacklight;

    private boolean opened;

    private static byte[] blank() {
        byte[] line = new byte[COLUMNS];
        Arrays.fill(line, (byte)' ');
        return line;
    }

    private static byte[] fit(byte[] text) {
        byte[] line = blank();
        System.arraycopy(text, 0, line, 0, Math.min(text.length, COLUMNS));
        return line;
    }

    public int open(int type, String communicationSetting) {
        opened = true;
        return 0;
    }

    public int close() {
        if (!opened) {
            return -2;
        }
        opened = false;
        return 0;
    }

    public int clear() {
        if (!opened) {
            return -2;
        }
        synchronized (LineDisplay.class) {
            shownLine1 = blank();
            shownLine2 = blank();
        }
        return 0;
    }

    public int setBacklight(int level) {
        if (!opened) {
            return -2;
        }
        synchronized (LineDisplay.class) {
            shownBacklight = level;
        }
        return 0;
    }

    public int setText(byte[] line1, byte[] line2, int mode) {
        if (!opened) {
            return -2;
        }
        synchronized (LineDisplay.class) {
            shownLine1 = fit(line1);
            shownLine2 = fit(line2);
        }
        return 0;
    }

    /** The host's part: line 1 or 2 as the display shows it (20 bytes). */
    public static synchronized byte[] getShownLine(int line) {
        return (line == 1 ? shownLine1 : shownLine2).clone();
    }

    /** The host's part: the backlight level last set (0 off). */
    public static synchronized int getShownBacklight() {
        return shownBacklight;
    }
}
