// Stands in for the printer SDK's image converter (net.posprinter.utils.BitmapToByteData): the one
// call the project makes, done for real.
package net.posprinter.utils;

import android.graphics.Bitmap;

public class BitmapToByteData {
    /**
     * The image as TSC BITMAP data: one bit per dot, most significant bit first, (width + 7) / 8
     * bytes per row, top row first. A dot to print is 0 and paper is 1, the row's padding too.
     * Mode 0 (the only one BasePrinter uses) prints a pixel whose brightness (of its colour, alpha
     * aside) is below half.
     */
    public static byte[] downLoadBmpToSendTSCData(Bitmap bitmap, int mode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[rowBytes * height];
        java.util.Arrays.fill(data, (byte) 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int grey = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                if (grey < 128) {
                    data[y * rowBytes + x / 8] &= (byte) ~(0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
