package pt.alverix.etpos.drivers.casio;

import java.util.Arrays;

import jp.co.dradania.caios.framework.device.LineDisplay;

import pt.alverix.etpos.DriverInfo;

public class VR100Display extends DriverInfo 
{
	static final String TAG                    = "ETLOGS";
	final LineDisplay lDisplay = new LineDisplay();

	/**
	 * The two lines currently shown, 20 bytes each.
	 */
	byte[] line1 = null, line2 = null;

	public VR100Display(){}

	@Override
	public boolean open() {
		// Closing first lets open() be called again on an open display.
		this.close();
		final int type = 1;
		final String communicationSetting = "localhost";
		
		if(lDisplay.open(type, communicationSetting) != 0)
			return false;

		deviceIsReady = true;
		lDisplay.clear();
		lDisplay.setBacklight(3);
		
		return true;
	}

	@Override
	public void close() 
	{
		if(!deviceIsReady) 
			return;
		
		lDisplay.setBacklight(0);
		lDisplay.clear();
		lDisplay.close();
		deviceIsReady = false;
	}

	@Override
	public int write(byte[] data) 
	{
		if(!deviceIsReady)
			return 0;
		
		// Only 20- or 40-byte writes change the display. Other lengths are ignored but still
		// reported as written.
		if(data.length == 20 || data.length == 40){
			if(data.length == 20){
				// a single line scrolls the previous one up
				if(line2 == null){
					// First single line: it goes on top with a one-space bottom line. The next single
					// line goes below it, and later ones move the bottom line up.
					this.line1 = data;
					this.line2 = new byte[] {' '};
				}else{
					if(this.line2.length == 20)
						this.line1 = this.line2;
					this.line2 = data;
				}
			}else{
				this.line1 = Arrays.copyOfRange(data, 0, 20);
				this.line2 = Arrays.copyOfRange(data, 20, 40);
			}
			lDisplay.setText(line1, line2, 0);
		}
		return data.length;
	}
}
