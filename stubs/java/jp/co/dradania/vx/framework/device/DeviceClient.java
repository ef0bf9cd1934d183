// Stand-in for the register's device service client (jp.co.dradania.vx.framework.device.DeviceClient),
// which no registry serves: the service that owns the register's drawers, iButton reader and serial
// ports. It keeps, per device type and number, who has the device open and in which mode (an
// exclusive open conflicts with any other open: -3), opens a drawer on its set command and reports
// it open in its status until the host's part closes it, reads the iButton key the host's part
// presents (and sends the watchers an event when it comes or goes), and carries a serial port's
// bytes both ways: what the register writes goes to the far end the host's part plays, what the far
// end sends waits in the port's receive buffer. Unknown types, numbers and commands give -1.
package jp.co.dradania.vx.framework.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceClient {

	public interface DeviceClientCallback {
		void onDeviceEvent(DeviceClient devo, byte[] rData);
	}

	/** The device on the far end of a serial port (the host's part). */
	public interface SerialFarEnd {
		void onReceive(int portNo, byte[] data);
	}

	private static final int MAX_DRAWER = 4;
	private static final int MAX_PORT = 3;
	private static final int RECV_BUFFER_SIZE = 4096;
	private static final int SEND_BUFFER_SIZE = 4096;

	// ---- the service: one per register ----
	private static final Object LOCK = new Object();
	private static final Map<String, List<DeviceClient>> opens = new HashMap<String, List<DeviceClient>>();
	private static final Set<Integer> openDrawers = new HashSet<Integer>();
	private static byte[] iButtonKey;
	private static final Map<Integer, SerialFarEnd> farEnds = new HashMap<Integer, SerialFarEnd>();
	private static final Map<Integer, byte[]> portSettings = new HashMap<Integer, byte[]>();
	private static final Map<Integer, byte[]> recvBuffers = new HashMap<Integer, byte[]>();
	private static final Map<Integer, Integer> recvCounts = new HashMap<Integer, Integer>();

	// ---- this client ----
	private boolean opened;
	private int type;
	private int devno;
	private int mode;
	private int watchEvcmd;
	private DeviceClientCallback callback;
	private int responseLen;

	private static String key(int type, int devno) {
		return type + "/" + devno;
	}

	private static boolean exists(int type, int devno) {
		switch (type) {
		case DeviceCommon.DEVICE_TYPE_DRAWER:
			return devno >= 1 && devno <= MAX_DRAWER;
		case DeviceCommon.DEVICE_TYPE_IBUTTON:
			return devno == 1;
		case DeviceCommon.DEVICE_TYPE_SERIAL:
			return devno >= 1 && devno <= MAX_PORT;
		default:
			return false;
		}
	}

	public int open(int mode, int cmd, int type, int devno, byte[] data, int len, byte[] rData, String host)
			throws java.io.IOException, InterruptedException {
		synchronized (LOCK) {
			if (cmd != DeviceCommon.DEVICE_CMD_COM_OPEN || !exists(type, devno)
					|| (mode != DeviceCommon.OPENMODE_COMMON && mode != DeviceCommon.OPENMODE_EXCLUSIVE)) {
				return DeviceCommon.Response.ERR_PARAMETER;
			}
			if (opened) {
				release();
			}
			List<DeviceClient> holders = opens.get(key(type, devno));
			if (holders == null) {
				holders = new ArrayList<DeviceClient>();
				opens.put(key(type, devno), holders);
			}
			for (DeviceClient c : holders) {
				if (c.mode == DeviceCommon.OPENMODE_EXCLUSIVE || mode == DeviceCommon.OPENMODE_EXCLUSIVE) {
					return DeviceCommon.Response.ERR_OPENCONFLICT;
				}
			}
			holders.add(this);
			this.opened = true;
			this.type = type;
			this.devno = devno;
			this.mode = mode;
			return DeviceCommon.Response.SUCCESS;
		}
	}

	public int close(int mode, byte[] data, int len, byte[] rData) throws java.io.IOException, InterruptedException {
		synchronized (LOCK) {
			if (!opened) {
				return DeviceCommon.Response.ERR_NOTOPEN;
			}
			release();
			return DeviceCommon.Response.SUCCESS;
		}
	}

	/** Drops this client's open; the last close of a serial port ends its connection and empties its buffer. */
	private void release() {
		List<DeviceClient> holders = opens.get(key(type, devno));
		holders.remove(this);
		if (holders.isEmpty() && type == DeviceCommon.DEVICE_TYPE_SERIAL) {
			portSettings.remove(devno);
			recvCounts.remove(devno);
		}
		opened = false;
		watchEvcmd = 0;
	}

	public int writeCommand(int mode, byte[] wData, int wLen, byte[] rData) throws java.io.IOException, InterruptedException {
		SerialFarEnd farEnd;
		byte[] sent;
		synchronized (LOCK) {
			if (!opened) {
				return DeviceCommon.Response.ERR_NOTOPEN;
			}
			responseLen = 0;
			if (type == DeviceCommon.DEVICE_TYPE_DRAWER) {
				return drawerCommand(mode, rData);
			}
			if (type == DeviceCommon.DEVICE_TYPE_IBUTTON) {
				if (mode != DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD) {
					return DeviceCommon.Response.ERR_PARAMETER;
				}
				responseLen = IButton.IBUTTON_LEN_DATA;
				System.arraycopy(iButtonData(), 0, rData, 0, responseLen);
				return DeviceCommon.Response.SUCCESS;
			}
			if (mode != DeviceCommon.DEVICE_CMD_COM_DATAWRITE) {
				return serialCommand(mode, wData, wLen, rData);
			}
			farEnd = farEnds.get(devno);
			sent = Arrays.copyOf(wData, wLen);
		}
		// Outside the lock: the far end may answer at once with sendFromFarEnd.
		if (farEnd != null) {
			farEnd.onReceive(devno, sent);
		}
		return DeviceCommon.Response.SUCCESS;
	}

	private int drawerCommand(int cmd, byte[] rData) {
		switch (cmd) {
		case DeviceCommon.DEVICE_CMD_DRAWER_SET:
			openDrawers.add(devno);
			return DeviceCommon.Response.SUCCESS;
		case DeviceCommon.DEVICE_CMD_DRAWER_STATUS:
			rData[0] = (byte)(openDrawers.contains(devno) ? 0x01 : 0x00);
			responseLen = 1;
			return DeviceCommon.Response.SUCCESS;
		default:
			return DeviceCommon.Response.ERR_PARAMETER;
		}
	}

	/** Byte 0 bit 0: a key is present; bytes 1..8: its 64-bit ROM id. */
	private static byte[] iButtonData() {
		byte[] data = new byte[IButton.IBUTTON_LEN_DATA];
		if (iButtonKey != null) {
			data[0] = IButton.IBUTTON_DATA_ON;
			System.arraycopy(iButtonKey, 0, data, 1, Math.min(iButtonKey.length, data.length - 1));
		}
		return data;
	}

	private int serialCommand(int cmd, byte[] wData, int wLen, byte[] rData) {
		byte[] buffer = recvBuffers.get(devno);
		if (buffer == null) {
			buffer = new byte[RECV_BUFFER_SIZE];
			recvBuffers.put(devno, buffer);
		}
		int count = recvCounts.containsKey(devno) ? recvCounts.get(devno) : 0;
		switch (cmd) {
		case DeviceCommon.DEVICE_CMD_COM_CONNECT:
			portSettings.put(devno, Arrays.copyOf(wData, wLen));
			return DeviceCommon.Response.SUCCESS;
		case DeviceCommon.DEVICE_CMD_COM_DISCONNECT:
			portSettings.remove(devno);
			return DeviceCommon.Response.SUCCESS;
		case DeviceCommon.DEVICE_CMD_COM_DATAREAD: {
			int want = ((wData[0] & 0xff) << 8) | (wData[1] & 0xff);
			int n = Math.min(Math.min(want, rData.length), count);
			System.arraycopy(buffer, 0, rData, 0, n);
			System.arraycopy(buffer, n, buffer, 0, count - n);
			recvCounts.put(devno, count - n);
			responseLen = n;
			return DeviceCommon.Response.SUCCESS;
		}
		case DeviceCommon.DEVICE_CMD_COM_STATUS: {
			// Room left in the send and receive buffers, high byte first; sent bytes leave at once.
			int rxFree = RECV_BUFFER_SIZE - count;
			rData[0] = (byte)(SEND_BUFFER_SIZE >> 8);
			rData[1] = (byte)SEND_BUFFER_SIZE;
			rData[2] = (byte)(rxFree >> 8);
			rData[3] = (byte)rxFree;
			responseLen = 4;
			return DeviceCommon.Response.SUCCESS;
		}
		case DeviceCommon.DEVICE_CMD_COM_ENDSTATUS:
			// Writes reach the line as they are made, so the last one has always ended.
			rData[0] = 0;
			responseLen = 1;
			return DeviceCommon.Response.SUCCESS;
		case DeviceCommon.DEVICE_CMD_COM_GETCONTROL_ASYNC:
			// Bit 0x02: a device is on the far end of the line.
			rData[0] = (byte)(farEnds.get(devno) != null ? 0x02 : 0x00);
			responseLen = 1;
			return DeviceCommon.Response.SUCCESS;
		case DeviceCommon.DEVICE_CMD_COM_GETRECVBUFFSIZE:
			rData[0] = (byte)(RECV_BUFFER_SIZE >> 8);
			rData[1] = (byte)RECV_BUFFER_SIZE;
			responseLen = 2;
			return DeviceCommon.Response.SUCCESS;
		default:
			return DeviceCommon.Response.ERR_PARAMETER;
		}
	}

	public int getresponseLen() {
		return responseLen;
	}

	public void setEventCallback(DeviceClientCallback cb) {
		synchronized (LOCK) {
			callback = cb;
		}
	}

	public int startEventWatch(int cmd, int evcmd, int interval, String host) {
		synchronized (LOCK) {
			if (!opened) {
				return DeviceCommon.Response.ERR_NOTOPEN;
			}
			watchEvcmd = evcmd;
			return DeviceCommon.Response.SUCCESS;
		}
	}

	public void stopEventWatch() {
		synchronized (LOCK) {
			watchEvcmd = 0;
		}
	}

	// ---- the host's part ----

	/** Connects (or with null, disconnects) the device on the far end of serial port portNo. */
	public static void setSerialFarEnd(int portNo, SerialFarEnd farEnd) {
		synchronized (LOCK) {
			farEnds.put(portNo, farEnd);
		}
	}

	/** The far end sends bytes: they wait in the port's receive buffer while the port is open (an overrun drops the rest). */
	public static void sendFromFarEnd(int portNo, byte[] data) {
		synchronized (LOCK) {
			List<DeviceClient> holders = opens.get(key(DeviceCommon.DEVICE_TYPE_SERIAL, portNo));
			if (holders == null || holders.isEmpty()) {
				return;
			}
			byte[] buffer = recvBuffers.get(portNo);
			if (buffer == null) {
				buffer = new byte[RECV_BUFFER_SIZE];
				recvBuffers.put(portNo, buffer);
			}
			int count = recvCounts.containsKey(portNo) ? recvCounts.get(portNo) : 0;
			int n = Math.min(data.length, RECV_BUFFER_SIZE - count);
			System.arraycopy(data, 0, buffer, count, n);
			recvCounts.put(portNo, count + n);
		}
	}

	/** The line settings the port was last connected with (connectCom's five values), null when not connected. */
	public static byte[] getSerialSettings(int portNo) {
		synchronized (LOCK) {
			return portSettings.get(portNo);
		}
	}

	/** The cashier pushes drawer drawerNo shut. */
	public static void closeDrawer(int drawerNo) {
		synchronized (LOCK) {
			openDrawers.remove(drawerNo);
		}
	}

	/** Puts an iButton key (its 8-byte ROM id) on the reader, or with null takes it away; watchers get an event. */
	public static void presentIButton(byte[] romId) {
		List<DeviceClient> watchers = new ArrayList<DeviceClient>();
		byte[] data;
		synchronized (LOCK) {
			iButtonKey = romId;
			data = iButtonData();
			List<DeviceClient> holders = opens.get(key(DeviceCommon.DEVICE_TYPE_IBUTTON, 1));
			if (holders != null) {
				for (DeviceClient c : holders) {
					if (c.watchEvcmd == DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD_ASYNC && c.callback != null) {
						watchers.add(c);
					}
				}
			}
		}
		for (DeviceClient c : watchers) {
			c.callback.onDeviceEvent(c, data.clone());
		}
	}
}
