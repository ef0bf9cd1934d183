// Stands in for the Aclas SDK's serial device (norlavio.AclasDevice), whose native side opens a
// tty. The port is the named path, opened for real through SerialPort (see there for where the
// bytes come from and go), so what the scale sends is what AclasRead returns.
package norlavio;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class AclasDevice {
	/**
	 * A read waits up to this long for the first byte, as a port opened with a read timeout does.
	 */
	private static final int READ_TIMEOUT_MS = 100;

	private SerialPort port;
	private InputStream in;
	private OutputStream out;

	AclasDevice() {
	}

	/**
	 * The argument is "path,speed,bits". Returns 0, or -1 when the port does not open.
	 */
	public int AclasOpen(String module) {
		String[] parts = module.split(",");
		try {
			SerialPort p = new SerialPort(new File(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			p.openCom();
			in = p.getInputStream();
			out = p.getOutputStream();
			port = p;
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads what has arrived into buf from offset on. Returns the count, 0 when nothing came within
	 * the read timeout, -1 when the port is not open or fails.
	 */
	public int AclasRead(byte[] buf, int offset) {
		if (port == null) {
			return -1;
		}
		try {
			for (int waited = 0; in.available() <= 0; waited += 10) {
				if (waited >= READ_TIMEOUT_MS) {
					return 0;
				}
				Thread.sleep(10);
			}
			return in.read(buf, offset, Math.min(in.available(), buf.length - offset));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Writes len bytes of data from offset on. Returns the count, or -1.
	 */
	public int AclasWrite(byte[] data, int len, int offset) {
		if (port == null) {
			return -1;
		}
		try {
			out.write(data, offset, len);
			return len;
		} catch (Exception e) {
			return -1;
		}
	}

	public void AclasClose() {
		if (port != null) {
			port.close();
			port = null;
		}
	}
}
