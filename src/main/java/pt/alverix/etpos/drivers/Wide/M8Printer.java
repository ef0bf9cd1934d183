/*
 * Drives a USB thermal printer and a cash drawer through the vendor SDK, which the constructor
 * initialises. open() starts, resets and sets gray level 5 once, and that state persists because
 * close() does nothing. write() uses a one-byte command: 1 prints a grey image with a 5-byte size
 * header, 2 pulses the drawer and 3 feeds paper.
 */
package pt.alverix.etpos.drivers.Wide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.common.apiutil.moneybox.MoneyBox;
import com.common.apiutil.printer.UsbThermalPrinter;
import com.common.apiutil.util.SDKUtil;

import java.nio.ByteBuffer;

import pt.alverix.etpos.DriverInfo;

public class M8Printer extends DriverInfo {
	static final String TAG                    = "ETLOGS";
	private UsbThermalPrinter mUsbThermalPrinter;
	private Context ctx; 

	public M8Printer(Context ctx)  {
		this.ctx = ctx;
        SDKUtil.getInstance(this.ctx).initSDK();
        mUsbThermalPrinter = new UsbThermalPrinter(this.ctx);
		deviceIsReady = false;
	}

	@Override
	public boolean open(){
		// Later calls skip the start and reset once the printer is ready.
		if(!deviceIsReady){
			try {
				mUsbThermalPrinter.start(0);
				mUsbThermalPrinter.reset();
				mUsbThermalPrinter.setGray(5);
				deviceIsReady = true;
			}catch (Exception e){
				Log.d(TAG,e.toString());
				deviceIsReady = false;
			}
		}
		return deviceIsReady;
	}

	@Override
	public int write(byte[] data)  {
		Log.w(TAG,"------------------------------------------------M8Printer write -------------------------------------------------");

		// Unlike open(), this does not check deviceIsReady, so commands go to the printer object
		// even if start failed.
		if(data.length > 0){
			switch (data[0])
            {
				case 1: if (!printImage(data)) return 0; break;
				case 2: openDrawer(); break;
				case 3: linefeed(data); break;
				default:
					break;
			}
		}else{
			Log.d(TAG,"Write data length 0");
		}
		
		return data.length;	
	}

	@Override
	public void close() {}

	boolean printImage(byte[] data){
		try{
			Thread.sleep(50);
			// Same header as the command: big-endian width in bytes 1-2 and height in bytes 3-4,
			// followed by one grey byte per pixel.
			int hSize = ((0xff & data[1]) << 8) + (0xff & data[2]);
			int vSize = ((0xff & data[3]) << 8) + (0xff & data[4]);
			int nbPixels = hSize*vSize;
			byte[] argb = new byte[nbPixels*4];
			for( int i=0; i<nbPixels; i++ ) {
				int b = (0xff&data[i+5]);
				argb[i*4+2] = (byte) b;
				argb[i*4+1] = (byte) b;
				argb[i*4+0] = (byte) b;
				argb[i*4+3] = (byte) 0x000000ff;
			}
			Bitmap bm =
					Bitmap.createBitmap(hSize,vSize,Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
			// A short buffer throws before this call, so nothing is printed and write() returns 0.
			mUsbThermalPrinter.printLogo(bm,false);
		}catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	void linefeed(byte[] data){
		if (data.length < 2)
			return;
        // An unsigned count from 0 to 255; unlike a cutting printer, this only feeds paper.
        int lines =0xff&data[1] ;
		if(lines>=0) try {
			mUsbThermalPrinter.walkPaper(lines);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	 void openDrawer() {
		 Log.d(TAG,"Wide M8 openDrawer");
		 try {
			 // Pulses drawer 1 on, holds it for 200 ms, then switches it off; an exception in the
			 // pulse is only logged.
			 MoneyBox.boxControl(1, 1);
			 Thread.sleep(200);
			 MoneyBox.boxControl(1, 0);
		 }catch (Exception e)
		 {
			 Log.d(TAG,e.toString());
		 }
	 }
}
