// Stands in for the printer SDK's image helper (net.posprinter.utils.BitmapProcess): the one call
// the project makes, done for real with Android's scaling.
package net.posprinter.utils;

import android.graphics.Bitmap;

public class BitmapProcess {
    /**
     * A new bitmap of the given width, the height scaled in proportion (at least 1).
     */
    public static Bitmap compressBmpByYourWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
