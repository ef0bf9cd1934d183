package jp.co.dradania.caios.framework.device;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;

/**
 * ラインプリンタ制御クラス<br>
 * Prints through a LinePrinterDeviceBase (the built-in printer or a LAN printer): text goes
 * through the device's converter, logos are registered in the printer as NV bit images (FS q)
 * and printed where the text holds ESC|tL (FS p).<br>
 * <b>【エラーコード】</b> 0 成功、-2 未オープン、その他はデバイスのエラーコード
 */
public class LinePrinter {

	private static final byte FS = 0x1C;

	/** ロゴ印字 (ESC | t L) */
	private static final String PRINT_LOGO = "\u001b|tL";

	/** オープン中のデバイス */
	private LinePrinterDeviceBase mDevice;

	/**
	 * プリンタを開いて初期化します。
	 * @param device プリンタデバイス
	 * @return エラーコード
	 */
	public int open(LinePrinterDeviceBase device) {
		int ret = device.open();
		if (ret != 0) {
			return ret;
		}
		try {
			device.init();
		} catch (IOException e) {
			ret = device.getLastError();
			device.close();
			return ret;
		}
		mDevice = device;
		return 0;
	}

	/**
	 * プリンタを閉じます。
	 * @return エラーコード
	 */
	public int close() {
		if (mDevice == null) {
			return -2;
		}
		int ret = mDevice.close();
		mDevice = null;
		return ret;
	}

	/**
	 * 文字列を印字します。ESC|tL の位置には登録済みのロゴ1を印字します (FS p 1 0)。
	 * @param data 印字する文字列
	 * @return エラーコード
	 */
	public int printNormal(String data) {
		if (mDevice == null) {
			return -2;
		}
		try {
			int logo;
			while ((logo = data.indexOf(PRINT_LOGO)) >= 0) {
				mDevice.write(mDevice.getConverter().convert(data.substring(0, logo)));
				mDevice.write(new byte[] {FS, 0x70, 1, 0});
				data = data.substring(logo + PRINT_LOGO.length());
			}
			mDevice.write(mDevice.getConverter().convert(data));
		} catch (IOException e) {
			return mDevice.getLastError();
		}
		return 0;
	}

	/**
	 * ロゴを登録します。ロゴ1..nとしてプリンタのNVビットイメージに定義します (FS q n)。
	 * @param bitmaps ロゴ (1～255個)
	 * @return エラーコード
	 */
	public int setBitmap(Bitmap[] bitmaps) {
		if (mDevice == null) {
			return -2;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(FS);
		buffer.write(0x71);
		buffer.write(bitmaps.length);
		for (Bitmap bmp : bitmaps) {
			byte[] image = nvImage(bmp);
			buffer.write(image, 0, image.length);
		}
		return mDevice.setImage(buffer.toByteArray());
	}

	/**
	 * One NV bit image: xL xH yL yH (width and height in units of 8 dots), then the dots column
	 * by column, each column top to bottom in bytes whose bit 7 is the upper dot. A dark pixel
	 * prints; the size is rounded up to whole bytes with blank dots.
	 */
	private static byte[] nvImage(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int x = (w + 7) / 8;
		int y = (h + 7) / 8;
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);

		byte[] image = new byte[4 + x * 8 * y];
		image[0] = (byte)(x % 256);
		image[1] = (byte)(x / 256);
		image[2] = (byte)(y % 256);
		image[3] = (byte)(y / 256);
		int i = 4;
		for (int col = 0; col < x * 8; col++) {
			for (int yb = 0; yb < y; yb++) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					int row = yb * 8 + bit;
					if (col < w && row < h && isDark(pixels[row * w + col])) {
						b |= 0x80 >> bit;
					}
				}
				image[i++] = (byte)b;
			}
		}
		return image;
	}

	private static boolean isDark(int argb) {
		int a = (argb >>> 24) & 0xff;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		return a >= 0x80 && (r * 299 + g * 587 + b * 114) / 1000 < 0x80;
	}
}
