// Stand-in for the Wide/Telpo SDK's USB thermal printer (com.common.apiutil.printer.UsbThermalPrinter)
// of the M8: each call becomes the printer's ESC/POS bytes. The USB printer is the host's part:
// "device" is the attached printer (null when none is plugged) and records every byte it is sent.
package com.common.apiutil.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.util.SDKUtil;

import java.io.IOException;
import java.io.OutputStream;

public class UsbThermalPrinter {

    /** The printer on the USB port, set by the host's part. */
    public static OutputStream device;

    private OutputStream out;

    public UsbThermalPrinter(Context context) {
    }

    /** Opens the printer; throws when the SDK is not initialised or no printer is attached. */
    public void start(int mode) throws Exception {
        if (!SDKUtil.isInitialised())
            throw new Exception("SDK not initialised");
        if (device == null)
            throw new Exception("No printer attached");
        out = device;
    }

    /** ESC @ */
    public void reset() throws Exception {
        send(new byte[]{0x1B, 0x40});
    }

    /** DC2 # n: print density. */
    public void setGray(int level) throws Exception {
        send(new byte[]{0x12, 0x23, (byte) level});
    }

    /** GS v 0: the bitmap as raster bytes, one bit per dot, a dot printed where the pixel is dark. */
    public void printLogo(Bitmap bmp, boolean isBuffer) throws Exception {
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
        send(cmd);
    }

    /** ESC d n: feeds n lines. */
    public void walkPaper(int lines) throws Exception {
        send(new byte[]{0x1B, 0x64, (byte) lines});
    }

    private void send(byte[] b) throws Exception {
        if (out == null)
            throw new Exception("Printer not started");
        try {
            out.write(b);
        } catch (IOException e) {
            throw new Exception("Printer write failed", e);
        }
    }
}
