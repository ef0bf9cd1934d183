/*
 * Shows full-screen frames on a secondary LCD through SimpleSubLcd, converting packed 3-byte
 * pixels into an ARGB_8888 bitmap. open() initialises the screen once, close() releases it, and
 * destroy() goes through close().
 */
package pt.alverix.etpos.drivers.Wide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.common.apiutil.lcd.SimpleSubLcd;

import java.nio.ByteBuffer;

import pt.alverix.etpos.DriverInfo;

public class M8Lcd extends DriverInfo 
{
	static final String TAG  = "ETLOGS";
	private SimpleSubLcd mLcd;
	private Context ctx;

	/**
	 * Defaults that apply when the screen object or its size queries throw in the constructor.
	 */
	private int width = 320, height = 240;

	public M8Lcd(Context ctx){
		this.ctx = ctx;

		try {
			mLcd = new SimpleSubLcd(ctx);
            width = mLcd.getScreenWidth();
            height = mLcd.getScreenHeight();
		}catch (Exception e) {
            Log.d(TAG,e.getLocalizedMessage());
		}
	}



	@Override
	public int write(byte[] data) {
		int nbPixels = width*height;
		int argbLen = nbPixels * 4;

		try {
		
			byte [] argb = new byte[argbLen];

			// The input must hold width times height pixels of 3 bytes each in row order, for
			// example 230400 bytes at 320x240. The first and third byte of each triple swap places
			// on the way into the bitmap, and alpha is always 255.
			for( int i = 0; i < nbPixels; i++ ) {
				argb[i*4+3] = (byte) 0x000000ff;
				argb[i*4+2] = data[i*3];
				argb[i*4+1] = data[i*3+1];
				argb[i*4+0] = data[i*3+2];
			}

			Bitmap bmp = Bitmap.createBitmap(this.width, this.height,  Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
			mLcd.show(bmp);

		}catch (Exception e) {
			Log.d(TAG,e.getLocalizedMessage());
		}

		// Returns 0 whether or not the frame was shown; a short buffer or a failed show() is only
		// logged.
		return 0;
	}

	@Override
	public boolean open() {

		if(!deviceIsReady){
			try {
	            mLcd.init();
	            deviceIsReady = true;
			}catch (Exception e) {
				Log.d(TAG,e.getLocalizedMessage());
			}
		}
		return deviceIsReady;
	}

	@Override
	public void close() {
		if(deviceIsReady) 
		{
			try {
				mLcd.release();
			}catch (Exception e) {
				Log.d(TAG,e.getLocalizedMessage());
			};
			deviceIsReady = false;
		}
	}

	@Override
	public void destroy() {
		this.close();
	}
}
