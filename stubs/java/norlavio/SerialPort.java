// Stands in for the Aclas SDK's serial port (norlavio.SerialPort), whose native side opens a tty.
// Here the device is the named path itself, opened for real: what the scale sends is read from
// <path> (a tty, a FIFO or a plain file the host's part appends to), and what the code writes goes
// to <path>.out when the host's part provides that file (the other half of a FIFO or file pair),
// otherwise back to <path> as on a tty. A path under /dev/ is looked up under devRoot when the
// host's part sets it (a machine's /dev holds no such port).
package norlavio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
	/**
	 * Where the host's part keeps the /dev entries; null: the machine's own /dev.
	 */
	public static File devRoot = null;

	private final File device;
	private RandomAccessFile in;
	private RandomAccessFile out;

	/**
	 * Speed and flags set the line of a real port; a path has no line to set.
	 */
	public SerialPort(File device, int speed, int flags) {
		String path = device.getPath();
		this.device = devRoot != null && path.startsWith("/dev/") ? new File(devRoot, path.substring(5)) : device;
	}

	/**
	 * Opened read-write as a tty is, which also keeps a FIFO's open from waiting for its other end.
	 */
	public void openCom() throws IOException {
		if (!device.exists()) {
			throw new IOException("no device " + device);
		}
		in = new RandomAccessFile(device, "rw");
		File far = new File(device.getPath() + ".out");
		out = far.exists() ? new RandomAccessFile(far, "rw") : in;
	}

	/**
	 * available() tells how many bytes the scale has sent and the code has not read yet.
	 */
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(in.getFD());
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(out.getFD());
	}

	public void close() {
		try {
			if (out != in) {
				out.close();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
