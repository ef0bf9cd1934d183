/*
 * Prints receipts through the POSPrinter library on a USB printer and opens the cash drawer by
 * broadcasting an Android intent. The constructor starts an asynchronous connection, and its
 * callback creates the printer object. open() reports ready only once that has happened. write()
 * dispatches on the first byte: 1 prints a grey image, 2 opens the drawer and 3 feeds lines and
 * cuts the paper.
 */
package pt.alverix.etpos.drivers.TSA2180;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;

import pt.alverix.etpos.DriverInfo;

public class A2180Printer extends DriverInfo {
	static final String TAG                    = "ETLOGS";
	/**
	 * Set true in the constructor and cleared only by the connection callback, so it stays true
	 * when no connection is attempted.
	 */
	private boolean initializing 	= false;
	private POSPrinter mPrinter = null;
	private IDeviceConnection mConnection = null;
	private Context ctx;

	public A2180Printer(Context ctx) 
	{
		this.ctx = ctx;
		deviceIsReady = false;
		initializing = true;
		POSConnect.init( this.ctx );
		List<String> usblist = POSConnect.getUsbDevices(this.ctx);

		// A connection is tried only when exactly one USB device is listed; with none or several,
		// mConnection stays null and open() never reports ready.
		if(usblist.size()==1)
		{
			String usb=usblist.get(0);
			mConnection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
			// The callback runs after the constructor returns, so mPrinter can still be null when
			// open() is first called.
			mConnection.connect(usb, (code,msg)->
			{
				if (code == POSConnect.CONNECT_SUCCESS){
					Log.d(TAG,"USB Connected successfuly: " + msg);
					mPrinter= new POSPrinter(mConnection);
					initializing = false;
				}else{
					Log.d(TAG,"USB Connection failled: " + msg);
					initializing = false;
				}
			});
		}
	}
	@Override
	public boolean open() {
		
		// This only ever sets the flag to true; a failed check leaves any earlier value untouched
		// until close() clears it.
		if(mConnection!= null && mPrinter != null && !initializing)
			deviceIsReady = true;
		
		Log.d(TAG,"A2180 open: "+deviceIsReady);
		return deviceIsReady;
	}

	@Override
	public void close() 
	{
		if(!deviceIsReady)
			return;
		deviceIsReady = false;
	}

	@Override
	public int write(byte[] data) 
	{

		Log.w(TAG,"------------------------------------------------A2180 write v1-------------------------------------------------");

		if (!deviceIsReady) {
			return 0;
		}
		

		if(data.length > 0){
			// The command byte is compared as a signed byte, so only the values 1, 2 and 3 match;
			// anything else is ignored.
			switch (data[0]) {
				case 1:
					if (!printImage(data))
						return 0;
					break;
				case 2:
					openDrawer();
					break;
				case 3:
					linefeed(data);
					break;
				default:
					break;
			}
		}else{
			Log.d(TAG,"Write data length 0");
		}
		// The full length is returned even for unknown commands; a failed image gives 0.
		return data.length;
	}


	boolean printImage(byte[] data){
		try{
			// Bytes 1-2 and 3-4 hold the width and height big-endian and unsigned; for example,
			// 0x01 0x80 gives 384.
			int hSize = ((0xff & data[1]) << 8) + (0xff & data[2]);
			int vSize = ((0xff & data[3]) << 8) + (0xff & data[4]);
			int nbPixels = hSize*vSize;
			byte[] argb = new byte[nbPixels*4];
			// Each grey byte after the 5-byte header is copied into all three colour channels with
			// alpha 255, so a 384x100 image needs 38405 bytes of input.
			for( int i=0; i<nbPixels; i++ ){
				int b = (0xff&data[i+5]);
				argb[i*4+2] = (byte) b;
				argb[i*4+1] = (byte) b;
				argb[i*4+0] = (byte) b;
				argb[i*4+3] = (byte) 0x000000ff;
			}
			Bitmap bm =
					Bitmap.createBitmap(hSize,vSize,Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
			mPrinter.printBitmap(bm, 1, bm.getWidth());
		}catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	void linefeed(byte[] data){
		Log.d(TAG,"A2180 linefeed");
		if (data.length < 2)
			return;

		// The mask makes the count unsigned, from 0 to 255.
		int lines =0xff&data[1];
		if (lines>=0) try {
			mPrinter.feedLine(lines);
		} catch (Exception e) {
			Log.d(TAG,e.toString());
		}
		// The paper is cut after every feed command with a count, even if feedLine threw.
		mPrinter.cutPaper();
	}

	public void openDrawer() {
		Log.d(TAG,"openDrawer()");
		try {
			// The drawer is reached through a system broadcast rather than through the printer
			// connection.
			Intent intent = new Intent("android.intent.action.CASHBOX");
			intent.putExtra("cashbox_open", true);
			ctx.sendBroadcast(intent);
		} catch (Exception ex) {
			Log.e(TAG,ex.toString());
		}
	}
}
