// Stand-in for the ZQ printer SDK (com.zqprintersdk.ZQPrinterSDK) that drives the ETBLUE/M7
// built-in USB printer. The calls become the ESC/POS bytes the printer gets; the USB port itself
// is the host's part: "usb" is the attached printer (null when none is plugged) and records them.
package com.zqprintersdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class ZQPrinterSDK {

    /** The printer on the USB port, set by the host's part; it receives every byte sent. */
    public static OutputStream usb;

    private OutputStream port;

    /** Connects to the named port ("USB0"); 0 on success, -1 when no printer is attached. */
    public int Prn_Connect(String portName, Context context) {
        if (!portName.startsWith("USB") || usb == null)
            return -1;
        port = usb;
        return send(new byte[]{0x1B, 0x40});
    }

    public int Prn_Disconnect() {
        port = null;
        return 0;
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public int Prn_SetAlignment(int align) {
        return send(new byte[]{0x1B, 0x61, (byte) align});
    }

    /** GS v 0 m: the bitmap as raster bytes, one bit per dot, a dot printed where the pixel is dark. */
    public int Prn_PrintBitmap(Bitmap bmp, byte mode) {
        int w = bmp.getWidth(), h = bmp.getHeight(), bw = (w + 7) / 8;
        byte[] cmd = new byte[8 + bw * h];
        cmd[0] = 0x1D; cmd[1] = 0x76; cmd[2] = 0x30; cmd[3] = mode;
        cmd[4] = (byte) bw; cmd[5] = (byte) (bw >> 8); cmd[6] = (byte) h; cmd[7] = (byte) (h >> 8);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = bmp.getPixel(x, y);
                int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                if (lum < 128)
                    cmd[8 + y * bw + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        return send(cmd);
    }

    /** ESC d n: prints and feeds n lines. */
    public int Prn_LineFeed(int lines) {
        return send(new byte[]{0x1B, 0x64, (byte) lines});
    }

    private int send(byte[] b) {
        if (port == null)
            return -1;
        try {
            port.write(b);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
