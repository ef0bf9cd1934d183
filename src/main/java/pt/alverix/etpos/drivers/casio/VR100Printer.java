/*
 * Prints text on a built-in line printer and drives a cash drawer through the device framework.
 * open() first closes any earlier session, then opens the printer and drawer. write() strips an
 * optional ESC | | command that opens the drawer or registers a logo, and prints any remaining
 * bytes as UTF-8 text.
 */
package pt.alverix.etpos.drivers.casio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.Arrays;

import jp.co.dradania.vx.framework.device.Drawer;
import jp.co.dradania.caios.framework.device.LinePrinter;
import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;

import pt.alverix.etpos.DriverInfo;

public class VR100Printer extends DriverInfo 
{
	static final String TAG                    = "ETLOGS";
	final LinePrinter _printer = new LinePrinter();
	final Drawer _drawer = new Drawer();
	
	public VR100Printer(){}
	
	@Override
	public boolean open() 
	{
		// close() acts only when ready, so a repeated open releases the earlier printer and drawer
		// before reopening them.
		this.close();
		if (_printer.open(new BuildinEx840()) != 0)
			return false;

		_drawer.open(Drawer.OPENMODE_COMMON, "localhost");
		deviceIsReady = true;
		return true;
	}

	@Override
	public void close() 
	{
		if(!deviceIsReady) 
			return;
		
		_printer.close();
		_drawer.close();
		deviceIsReady = false;
	}

	@Override
	public int write(byte[] data) 
	{
		if (!deviceIsReady || data.length == 0)
			return 0;
		
		final byte[] PRINT_LOGO = new byte[] { 0x1B, 0x7C, 't', 'L' };
		
		int cmd_size = 0;

		if ((data.length == PRINT_LOGO.length) && Arrays.equals(data, PRINT_LOGO)) 
		{
			Log.i(TAG, "==== PRINT_LOGO ====");
		}
		
		// ESC | | <cmd> prefix: 'D' opens a drawer, 'L' registers a logo
		if ((4 <= data.length) && (data[0] == 0x1B) && (data[1] == 0x7C) && (data[2] == 0x7C)) 
		{
			switch (data[3]) 
			{
			case 'D':
				if (5 <= data.length) 
				{
					// The digit after 'D' picks the drawer: '0' gives index 1 and '1' gives index
					// 2.
					open_drawer(data[4] - '0' + 1);
					cmd_size = 5;
				}
				else
					cmd_size = 4;
				break;

			case 'L':
				if (8 <= data.length) 
				{
					cmd_size = register_logo(data);
				}
				else
					cmd_size = 4;
				break;

			default:
				// An unknown subcommand still consumes the 4 prefix bytes, and whatever follows is
				// printed as text.
				cmd_size = 4;
				break;
			}
		}
		
		// A buffer holding only a command reports full success without printing.
		if (data.length <= cmd_size)
			return data.length;
		
		try 
		{
			String data_str = new String(data, cmd_size, data.length - cmd_size, "UTF-8");
			// A non-zero result from the printer makes write() report 0 bytes written.
			if (_printer.printNormal(data_str) != 0)
				return 0;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "!!!! printNormal() ERROR !!!! -- " + e.toString() + " | " + e.getMessage());
			dump_bytes(data);
			return 0;
		}
		
		return data.length;
	}

	private static void dump_bytes(byte[] data) 
	{
		for (byte b: data)
			String.format("%02X ", b & 0xFF);
	}

	private static void dump_bytes(String data) 
	{
		for (char c: data.toCharArray())
			String.format("%04X ", c & 0xFFFF);
	}
	
	public void open_drawer(int a_index) {
		_drawer.setOpen(a_index);
	}
	
	public int register_logo(byte[] data) 
	{
		// The header is the 4-byte prefix plus a 2-byte width and a 2-byte line count, both
		// big-endian.
		int result = 4 + 4;
		
		int width = (data[4] & 0xFF) << 8;
		width += data[5] & 0xFF;
		int line_number = (data[6] & 0xFF) << 8;
		line_number += data[7] & 0xFF;
		// Rows are packed 1 bit per pixel and padded to whole bytes. A width of 576 gives 72 bytes
		// per row, so 168 lines make 8 + 12096 = 12104 bytes.
		int row_bytes = (width + 7) >> 3;
		result += row_bytes * line_number;
		
		if (data.length != result)
		{
			Log.e(TAG, "Invalid 'SET_LOGO' command!");
			dump_bytes(data);
			// On a size mismatch, the full length is returned, so write() treats the whole buffer
			// as command bytes and prints nothing.
			return data.length;
		}
		
		// The logo canvas is fixed at 576x168 on white; the loop bounds clip larger logos.
		final Bitmap bmp = Bitmap.createBitmap(576, 168, Bitmap.Config.RGB_565);
		
		bmp.eraseColor(Color.WHITE);
		
		for (int row = 0; row < line_number && row < bmp.getHeight(); ++row)
		{
			for (int col = 0; col < width && col < bmp.getWidth(); ++col)
			{
				// The leftmost pixel is the most significant bit: column 0 tests 0x80 and column 7
				// tests 0x01.
				final int mask = 1 << (7 - (col & 0b111));
				if ((data[4 + 4 + (row * row_bytes + (col / 8))] & mask) != 0)
					bmp.setPixel(col, row, Color.BLACK);
			}
		}
		
		// The same bitmap fills all six slots passed to the printer.
		final Bitmap[] logo_bmp_array = new Bitmap[] { bmp, bmp, bmp, bmp, bmp, bmp };
		_printer.setBitmap(logo_bmp_array);
		
		return result;
	}
}
