// Stand-in for the X701's printer API (android.pt.Cprinter): text and settings become the ESC/POS
// bytes the built-in printer gets, text in its GBK code page. The printer is the host's part:
// "device" is the printer (null when none is fitted) and records every byte it is sent.
// Each call returns 0 on success, -1 when the printer is not open or the value is out of range.
package android.pt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Cprinter {

    /** The built-in printer, set by the host's part. */
    public static OutputStream device;

    private OutputStream out;

    public int openPrinter() {
        out = device;
        return out == null ? -1 : send(0x1B, 0x40);
    }

    public int closePrinter() {
        out = null;
        return 0;
    }

    public int printString(String s) {
        return write(s.getBytes(Charset.forName("GBK")));
    }

    /** GS ! n: character width and height, each 1 to 8 times. */
    public int setZoonIn(int width, int height) {
        if (width < 1 || width > 8 || height < 1 || height > 8)
            return -1;
        return send(0x1D, 0x21, (width - 1) << 4 | (height - 1));
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public int setAlignType(int align) {
        return align < 0 || align > 2 ? -1 : send(0x1B, 0x61, align);
    }

    /** GS L nL nH, in dots. */
    public int setLeftMargin(int dots) {
        return send(0x1D, 0x4C, dots & 0xFF, dots >> 8);
    }

    /** ESC Q n, in dots. */
    public int setRightMargin(int dots) {
        return send(0x1B, 0x51, dots);
    }

    /** ESC 3 n */
    public int setLineSpacingByDotPitch(int dots) {
        return send(0x1B, 0x33, dots);
    }

    /** ESC SP n */
    public int setWordSpacingByDotPitch(int dots) {
        return send(0x1B, 0x20, dots);
    }

    /** ESC { n: 0 normal, 1 upside down. */
    public int setPrintOrientation(int orientation) {
        return send(0x1B, 0x7B, orientation & 1);
    }

    /** ESC E n */
    public int setBold(int on) {
        return send(0x1B, 0x45, on & 1);
    }

    /** ESC - n: 0 off, 1 thin, 2 thick. */
    public int setUnderLine(int mode) {
        return mode < 0 || mode > 2 ? -1 : send(0x1B, 0x2D, mode);
    }

    /** GS B n: white on black. */
    public int setInverse(int on) {
        return send(0x1D, 0x42, on & 1);
    }

    /** LF */
    public int printLF() {
        return send(0x0A);
    }

    /** ESC J n: feeds n dots. */
    public int feedPaper(int dots) {
        return send(0x1B, 0x4A, dots);
    }

    private int send(int... b) {
        byte[] cmd = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            cmd[i] = (byte) b[i];
        return write(cmd);
    }

    private int write(byte[] b) {
        if (out == null)
            return -1;
        try {
            out.write(b);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
