// Stand-in for the Icod ESC/POS printer SDK (com.szsicod.print.escpos.PrinterAPI) used by the
// PT80KM-A printer: each call becomes its ESC/POS bytes, sent through the connected InterfaceAPI.
package com.szsicod.print.escpos;

import android.graphics.Bitmap;

import com.szsicod.print.io.InterfaceAPI;

public class PrinterAPI {

    /** Told the result of a firmware update: (progress, 0 success / -1 fail / -2). */
    public interface FirmwareListener {
        void onFirmware(int progress, int result);
    }

    private static PrinterAPI instance;

    private InterfaceAPI io;

    public static synchronized PrinterAPI getInstance() {
        if (instance == null)
            instance = new PrinterAPI();
        return instance;
    }

    public boolean connect(InterfaceAPI io) {
        if (io.openDevice() != 0)
            return false;
        this.io = io;
        return true;
    }

    public boolean disconnect() {
        if (io == null)
            return false;
        io.closeDevice();
        io = null;
        return true;
    }

    /** ESC @ */
    public boolean init() {
        return send(0x1B, 0x40);
    }

    /** GS W: printing area 576 dots, the 80 mm paper. */
    public boolean set80mm() {
        return send(0x1D, 0x57, 576 & 0xFF, 576 >> 8);
    }

    /** GS v 0: the bitmap as raster bytes, one bit per dot, a dot printed where the pixel is dark. */
    public boolean printRasterBitmap(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), bw = (w + 7) / 8;
        byte[] cmd = new byte[8 + bw * h];
        cmd[0] = 0x1D; cmd[1] = 0x76; cmd[2] = 0x30; cmd[3] = 0;
        cmd[4] = (byte) bw; cmd[5] = (byte) (bw >> 8); cmd[6] = (byte) h; cmd[7] = (byte) (h >> 8);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = bmp.getPixel(x, y);
                int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                if (lum < 128)
                    cmd[8 + y * bw + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        return write(cmd);
    }

    /** ESC d n */
    public boolean printAndFeedLine(int lines) {
        return send(0x1B, 0x64, lines);
    }

    /** GS V 1: partial cut. */
    public boolean halfCut() {
        return send(0x1D, 0x56, 1);
    }

    /** ESC p m t1 t2: pulse on drawer pin m, on for t1 x 2 ms, off for t2 x 2 ms. */
    public boolean openCashDrawer(int pin, int onTime, int offTime) {
        return send(0x1B, 0x70, pin, onTime, offTime);
    }

    private boolean send(int... b) {
        byte[] cmd = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            cmd[i] = (byte) b[i];
        return write(cmd);
    }

    private boolean write(byte[] cmd) {
        return io != null && io.writeBuffer(cmd, 0, cmd.length) == cmd.length;
    }
}
