/*
 * Talks to a scale directly over a SerialPort opened at 9600 baud, without the Scale abstraction.
 * start opens the port, probes for a five-byte echo that sets bFlagAclas, and starts a reader
 * thread and a request thread. The request thread writes a one-byte weight request every 300 ms.
 * The reader gathers each burst of bytes, parses the first number in it and calls the listener
 * directly on its own thread. bFlagAclas also chooses the bytes that zero and tare send. Calls are
 * meant to run start, then setListener, then stop.
 */
package norlavio.scale;

import norlavio.SerialPort;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class ScaleManagerCus {
	public static final String TAG = "  ********   " + ScaleManager.class.getName();

	// Message status constants.
	public static final byte SPACE = ' ';
	public static final byte CR = '\r';
	public static final byte LF = '\n';

	/**
	 * bFlagOpen is true only between a successful open and stop. zero, tare, drainPendingInput and
	 * both threads check it before they touch the streams.
	 */
	private static volatile SerialPort port = null;
	private static OutputStream outputStream = null;
	private static InputStream inputStream = null;
	private static boolean bFlagAclas = false;
	private static boolean bFlagOpen = false;

	private static InputReaderThread readerThread;
	private static OutputRequestThread requestThread;
	private static volatile ScaleListener listener;
	private static volatile ScaleData lastData = null;

	private static Runnable weightReceivedRunnable = new Runnable() {
		@Override
		public final void run() {
			if (listener != null) {
				listener.onWeightReceived(lastData);
			}
		}
	};
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	public static byte[] WEIGHT_REQUEST = { 'W' };
	public static byte[] WEIGHT_REQUEST_Aclas = { 0x11 }; // connect aclas

	private ScaleManagerCus() {
	}

	/**
	 * If the port is already open, only missing threads are created. Any failure while opening
	 * resets the port and throws an IOException with no message, and no threads start.
	 */
	public static void start(String path) throws IOException {
		if (port == null) {
			try {
				port = new SerialPort(new File(path), 9600, 0);
				port.openCom();
				inputStream = port.getInputStream();
				outputStream = port.getOutputStream();
				bFlagOpen = true;
			} catch (Exception e) {
				Log.e(TAG, "open port error!!!!!!!!" + e.toString());
				port = null;
				bFlagOpen = false;
				throw new IOException();
			}
			// The probe runs before the threads exist, so no other thread can take its reply off
			// the port.
			bFlagAclas = detectAclasProtocol();
			Log.d(TAG, "Scale start bFlagAclas:" + bFlagAclas + " bFlagOpen:" + bFlagOpen);
		}

		if (bFlagOpen) {
			if (readerThread == null) {
				readerThread = new InputReaderThread();
				readerThread.start();
			}

			if (requestThread == null) {
				requestThread = new OutputRequestThread();
				requestThread.start();
			}
		}
	}

	public static void start() throws IOException {
		start("/dev/ttyS0");
	}

	/**
	 * removeListener runs first because the request thread's inner loop exits only once listener
	 * is null, so halting with a listener still set would block in join. The threads are joined
	 * before the streams are nulled and the port closed.
	 */
	public static void stop() {
		removeListener();

		if (readerThread != null) {
			readerThread.halt();
			readerThread = null;
		}

		if (requestThread != null) {
			requestThread.halt();
			requestThread = null;
		}

		listener = null;
		
		if (port != null) {
			bFlagOpen = false;
			inputStream =null;
			outputStream = null;
			port.close();
			port = null;
		}
		Log.d(TAG, "Scale stop :");
	}

	/**
	 * Returns silently if the port is not open. Write failures are only logged. The byte sent
	 * depends on bFlagAclas.
	 */
	public static void zero() {
		if (!bFlagOpen)
			return;
		try {
			if (!bFlagAclas) {
				byte mHexData[] = { 0x5A };
				outputStream.write(mHexData);
			} else { // connect aclas
				byte mHexData[] = { (byte) 0xFD };
				outputStream.write(mHexData);
			}
		} catch (Exception e) {
			Log.e(TAG, "zero error!!!!!!!!!!!!!!!!!" + e.toString());
		}
	}

	/**
	 * Works like zero, but in bFlagAclas mode it sends a different byte. Otherwise it writes the
	 * same byte as zero.
	 */
	public static void tare() {
		if (!bFlagOpen)
			return;
		try {
			if (!bFlagAclas) {
				byte mHexData[] = { 0x5A };
				outputStream.write(mHexData);
			} else { // connect aclas
				byte mHexData[] = { (byte) 0xFE };
				outputStream.write(mHexData);
			}
		} catch (Exception e) {
			Log.e(TAG, "zero error!!!!!!!!!!!!!!!!!" + e.toString());
		}
	}

	/**
	 * Stale bytes are discarded before the first listener attaches, so the first callback comes
	 * from fresh input. While a listener is set, only the reader thread reads the port.
	 */
	public static void setListener(ScaleListener l) {
		if (listener == null) {
			drainPendingInput();
		}
		listener = l;

		// The interrupts wake the threads from their 150 ms and 200 ms idle sleeps, so polling
		// begins at once.
		if (readerThread != null) {
			readerThread.interrupt();
		}
		if (requestThread != null) {
			requestThread.interrupt();
		}
	}

	/**
	 * Only clears the listener and wakes the threads, which fall back into their idle loops.
	 * Joining them is left to stop.
	 */
	public static void removeListener() {
		listener = null;

		if (readerThread != null) {
			readerThread.interrupt();
		}
		if (requestThread != null) {
			requestThread.interrupt();
		}
	}

	/**
	 * Makes up to 20 passes. Each pass reads everything available, then pauses 10 ms to let late
	 * bytes arrive. The method returns at the first empty pass, so steady traffic is cut off after
	 * 20 reads. Exceptions are only logged.
	 */
	private static void drainPendingInput() {
		if (!bFlagOpen)
			return;

		try {
			for (int iCntRead = 0; iCntRead < 20; iCntRead++) {
				int iAvailable = inputStream.available();
				if (iAvailable <= 0) {
					Log.d(TAG, "readUartPreData len:" + iAvailable + " iCntRead:" + (iCntRead + 1));
					return;
				}

				byte[] buffer = new byte[iAvailable];
				inputStream.read(buffer);
				Log.d(TAG, "readUartPreData len:" + iAvailable + " iCntRead:" + (iCntRead + 1));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			Log.e(TAG, "readUartPreData error!!!!" + e.toString());
		}
	}

	/**
	 * Writes a five-byte probe, then searches the reply for those same five bytes anywhere in it.
	 * If they are found, it sends a five-byte follow-up. Any exception leaves the result false.
	 */
	private static boolean detectAclasProtocol() {
		if (port == null || !bFlagOpen)
			return false;
        
		boolean bFlag = false;
		drainPendingInput();
		try {
			byte mHexData[] = { 0x41, 0x43, 0x4c, 0x41, 0x53 };
			outputStream.write(mHexData);

			byte dataRespBuf[] = new byte[4096];
			int dataRespLen = 0;
			// Each of the five passes either appends all available bytes or sleeps 10 ms. If
			// nothing ever arrives, the method waits about 50 ms and returns false.
			for (int iCntRead = 5; iCntRead > 0; iCntRead--) {
				int iAvailable = inputStream.available();
				if (iAvailable > 0) {
					if (iAvailable < dataRespBuf.length - dataRespLen) {
						inputStream.read(dataRespBuf, dataRespLen, iAvailable);
						dataRespLen += iAvailable;
					}
				} else {
					Thread.sleep(10);
				}
			}
			if (dataRespLen > 0) {
				// The bound keeps i+4 inside the received bytes. For example, 7 bytes gives i from
				// 0 to 2, and fewer than 5 bytes skips the loop.
				for (int i = 0; i < dataRespLen - mHexData.length + 1; i++) {
					if (dataRespBuf[i] == mHexData[0] && dataRespBuf[i + 1] == mHexData[1]
							&& dataRespBuf[i + 2] == mHexData[2] && dataRespBuf[i + 3] == mHexData[3]
							&& dataRespBuf[i + 4] == mHexData[4]) {
						bFlag = true;
						break;
					}
				}

				if (bFlag) {
					byte[] EXIT_AclasBRM = new byte[5];
					EXIT_AclasBRM[0] = 0x3C;
					EXIT_AclasBRM[1] = 'P';
					EXIT_AclasBRM[2] = 'B';
					EXIT_AclasBRM[3] = 0x3E;
					EXIT_AclasBRM[4] = 0x09;
					outputStream.write(EXIT_AclasBRM);
				}
			}
		} catch (Exception e) {
		}

		return bFlag;
	}

	/**
	 * Renders up to 64 bytes as two-digit lowercase hex, each followed by a space. For example,
	 * {0x0A, (byte)0xFF} gives "0a ff ". A null or empty array gives null.
	 */
	private static String toHexString(byte[] data, int dataLen) {
		StringBuilder mStringBuilder = new StringBuilder("");
		if (data == null || data.length <= 0) {
			return null;
		}

		dataLen = dataLen > 64 ? 64 : dataLen;
		for (int i = 0; i < dataLen; i++) {
			int v = data[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				mStringBuilder.append(0);
			}
			mStringBuilder.append(hv);
			mStringBuilder.append(" ");
		}

		return mStringBuilder.toString();
	}

	/**
	 * Scans up to the first run of digits and dots and stops at the first other byte after it. So
	 * 'S', 'F' and '-' count only when they appear before or inside that run. For example, "S
	 * -1.250kg" sets stable and the sign -1, takes "1.250", and gives 1250 * -1 = -1250. A value
	 * is returned only for 'F' or for a run holding a dot after its first character. Otherwise the
	 * result is null.
	 */
	private static ScaleDataWizProtocol parseAclasScaleData(byte[] data, int dataLen) {
		ScaleDataWizProtocol weightData = null;
		int i = 0;
		int iDigiIndex = -1;
		int iDigiLen = 0;
		boolean bStable = false;
		boolean bError = false;
		int iFlag = 1;
		boolean bDot2More = false;

		for (; i < dataLen; i++) {
			if ((data[i] >= '0' && data[i] <= '9') || data[i] == '.') {
				iDigiLen++;
				if (iDigiIndex == -1 && data[i] != '.') {
					iDigiIndex = i;
				}
				if (data[i] == '.' && iDigiLen > 1) {
					bDot2More = true;
				}
			} else if (iDigiLen > 0) {
				break;
			}

			if (data[i] == 'S') {
				bStable = true;
			} else if (data[i] == 'F') {
				bError = true;
			}

			if (data[i] == '-') {
				iFlag = -1;
			}

		}
		
		if (bError) {
			weightData = new ScaleDataWizProtocol();
			weightData.setError(true);
		} else if (iDigiLen > 0 && bDot2More) {
			weightData = new ScaleDataWizProtocol();
			String str = new String(data, iDigiIndex, iDigiLen);
			Log.d(TAG, "parseAclasScaleData dataLen:" + dataLen + " iDigiIndex:" + iDigiIndex + " iDigiLen:" + iDigiLen
					+ " iFlag:" + iFlag + " str:" + str);
			// movePointRight(3) turns kilograms into integer thousandths, and intValue drops any
			// further digits. A run such as "1.2.3" makes BigDecimal throw, which the reader
			// thread's catch logs.
			weightData.setNetWeight(new BigDecimal(str).movePointRight(3).intValue() * iFlag);
			weightData.setUnderweight(false);
			weightData.setOverweight(false);
			weightData.setStable(bStable);
		}

		return weightData;
	}

	private static final class InputReaderThread extends Thread {
		private volatile boolean bRunning;
		private int iBufSize;
		/**
		 * This 10 KB buffer is reused every cycle. Each burst is parsed from index 0, so only the
		 * latest burst is seen.
		 */
		private byte[] buffer;

		private InputReaderThread() {
			bRunning = false;
			iBufSize = 1024 * 10;
			buffer = new byte[iBufSize];
		}

		@Override
		public final void run() {
			int iLen;
			int iAvaibleLen;
			int iCntRead;
			ScaleDataWizProtocol weightData;
			
			while (bRunning) {
				if (null != port && listener != null) {
					try {
						iCntRead = 0;
						iLen = 0;

						// Keeps reading while bytes arrive, pausing 10 ms between reads so a
						// message split across arrivals is gathered whole. The loop ends when
						// nothing is available or the buffer is full.
						while (bRunning && bFlagOpen) {
							iAvaibleLen = inputStream.available();
							if (iAvaibleLen > 0) {
								iCntRead++;
								// Clamps each read to the space left. For example, with iLen 10200
								// and 100 bytes available, it reads 40 bytes, reaches 10240 and
								// breaks.
								if (iAvaibleLen > iBufSize - iLen) {
									iAvaibleLen = iBufSize - iLen;
								}

								inputStream.read(buffer, iLen, iAvaibleLen);
								iLen += iAvaibleLen;
								Log.d(TAG, "while read byte: " + iAvaibleLen + " bytesRead:" + iLen + " iCntRead:" + iCntRead);
								if (iLen >= iBufSize)
									break;
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									Log.e(TAG, "sleep error" + e.toString());
								}
							} else {
								break;
							}
						}

						if (iLen > 0) {
							Log.d(TAG, "-bytesRead:" + iLen + " data:" + toHexString(buffer, iLen));

							weightData = parseAclasScaleData(buffer, iLen);

							// The listener is called on this worker thread, not through the main
							// looper.
							if (null != listener && null != weightData) {
								listener.onWeightReceived(weightData);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "readData error!!!!!!!!!!!!" + e.toString());
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Log.e(TAG, "sleep error" + e.toString());
					}
					continue;
				}

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					Log.e(TAG, "ScaleInputThread sleep error" + e.toString());
				}

			}
		}

		@Override
		public final synchronized void start() {
			bRunning = true;
			if (!super.isAlive()) {
				super.start();
			}
		}

		public final synchronized void halt() {
			bRunning = false;
			try {
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static final class OutputRequestThread extends Thread {
		private volatile boolean bRunning;

		private OutputRequestThread() {
			bRunning = false;
		}

		@Override
		public final void run() {
			while (bRunning) {
				// This inner loop does not check bRunning, so it keeps writing requests until the
				// listener is cleared. Write errors are ignored.
				while (listener != null) {
					if (null != port) {
						if (bFlagOpen) {
							try {
								if (!bFlagAclas) {
									outputStream.write(WEIGHT_REQUEST);
								} else {
									outputStream.write(WEIGHT_REQUEST_Aclas);
								}
							} catch (Exception e) {
							}
						}

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
						}
						continue;
					}

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Log.e(TAG, "ScaleOutputThread sleep error" + e.toString());
					}
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.e(TAG, "ScaleOutputThread sleep error" + e.toString());
				}

			}
		}

		@Override
		public final synchronized void start() {
			bRunning = true;
			if (!super.isAlive()) {
				super.start();
			}
		}

		public final synchronized void halt() {
			bRunning = false;
			try {
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
