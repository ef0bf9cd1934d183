package net.posprinter;

import android.graphics.Bitmap;

import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;

/**
 * ESC/POS receipt printer. Each call sends its command at once.
 */
public class POSPrinter extends BasePrinter {
    public POSPrinter(IDeviceConnection connection) {
        super(connection);
    }

    /**
     * Sets the alignment (ESC a n), then sends the image as one GS v 0 raster, one bit per dot and
     * (width + 7) / 8 bytes per row. An image whose width differs from width is scaled to it first.
     */
    public POSPrinter printBitmap(Bitmap bmp, int alignment, int width) {
        Bitmap image = bmp.getWidth() == width ? bmp : BitmapProcess.compressBmpByYourWidth(bmp, width);
        byte[] dots = BitmapToByteData.downLoadBmpToSendTSCData(image, this.bitmapConvertMode);
        int rowBytes = (image.getWidth() + 7) / 8;
        int height = image.getHeight();
        byte[] raster = new byte[8 + dots.length];
        raster[0] = 0x1D;
        raster[1] = 0x76;
        raster[2] = 0x30;
        raster[3] = 0;
        raster[4] = (byte) rowBytes;
        raster[5] = (byte) (rowBytes >> 8);
        raster[6] = (byte) height;
        raster[7] = (byte) (height >> 8);
        // The TSC rows mark a printed dot with 0 and ESC/POS with 1, so every bit is flipped.
        for (int i = 0; i < dots.length; i++) {
            raster[8 + i] = (byte) ~dots[i];
        }
        this.sendData(new byte[]{0x1B, 0x61, (byte) alignment});
        this.sendData(raster);
        return this;
    }

    /**
     * Prints what is buffered and feeds the given number of lines (ESC d n).
     */
    public POSPrinter feedLine(int lines) {
        this.sendData(new byte[]{0x1B, 0x64, (byte) lines});
        return this;
    }

    /**
     * Full cut (GS V 0).
     */
    public POSPrinter cutPaper() {
        this.sendData(new byte[]{0x1D, 0x56, 0x00});
        return this;
    }
}
