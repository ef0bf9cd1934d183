// Stand-in for the Wide/Telpo SDK's customer sub-display (com.common.apiutil.lcd.SimpleSubLcd) of
// the M8: show() turns a bitmap into the panel's frame, RGB565 high byte first, row by row. The
// panel is the host's part: "width"/"height" give its size (0 when none is fitted) and "frames"
// records each frame it is sent.
package com.common.apiutil.lcd;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SimpleSubLcd {

    /** The panel's size, set by the host's part. */
    public static int width, height;

    /** Every frame the panel received. */
    public static final List<byte[]> frames = new ArrayList<>();

    private boolean open;

    public SimpleSubLcd(Context context) {
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("No sub display");
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public void init() {
        open = true;
    }

    public void show(Bitmap bmp) {
        if (!open)
            throw new IllegalStateException("Sub display not initialised");
        byte[] frame = new byte[width * height * 2];
        for (int y = 0; y < height && y < bmp.getHeight(); y++)
            for (int x = 0; x < width && x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                int p = ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F);
                frame[(y * width + x) * 2] = (byte) (p >> 8);
                frame[(y * width + x) * 2 + 1] = (byte) p;
            }
        synchronized (frames) {
            frames.add(frame);
        }
    }

    public void release() {
        open = false;
    }
}
