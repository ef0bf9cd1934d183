/*
 * Implements Scale over a device obtained from AclasFactory. The device is opened with a
 * "path,speed,dataBits" string and probed once; the probe sets bFlagAclas, which chooses the
 * request and zero bytes. getWeight reads replies and parses them with parseResponse or
 * parseWeightFrame. Both parsers update one shared ScaleDataWizProtocol and return it.
 * stableChange carries a stable reading forward to the next sendWeightRequest. stopRead or close
 * clears bRunning, which ends getWeight's loop.
 */
package norlavio.scale;

import norlavio.AclasDevice;
import norlavio.AclasFactory;

import android.util.Log;

public class ScaleWizProtocol implements Scale
{
	public static final String tag = "AclasScale";

	// Message status constants.
	public static final byte SPACE = ' ';
	public static final byte CR = '\r';
	public static final byte LF = '\n';
	public static final byte W = 'W';
	public static final byte H = 'H';
	public static final byte L = 'L';
	public static final byte I = 'I';
	public static final byte Z = 'Z';
	public static final byte F = 'F';

	// Message constants.
	public static final byte REQUEST_WEIGHT = W;
	public static final byte REQUEST_ZERO = Z;
	public static final byte REQUEST_INFO = I;
	public static final byte RECEIVED_FAIL = F;
	public static final byte RECEIVED_ZERO = Z;
	public static final byte RECEIVED_OVERWEIGHT = H;
	public static final byte RECEIVED_UNDERWEIGHT = L;

	/**
	 * Once cleared by stopRead or close, this flag is never set back, so later getWeight calls on
	 * this instance do no reads.
	 */
	private volatile boolean bRunning = true;
	private AclasDevice scaleDevice = null;
	private boolean bFlagAclas = false;

	private byte[] readBuffer;
	private boolean stableChange;
	private StringBuilder scaleInformation;
	/**
	 * One instance is mutated and returned by every call, so a reference a caller keeps changes
	 * with later reads.
	 */
	private ScaleDataWizProtocol weightData;

    /**
     * A failed AclasOpen is only logged. The device stays assigned, the probe is skipped and
     * bFlagAclas stays false. For example, ScaleManager's defaults give "/dev/ttyS3,9600,2048".
     */
    public ScaleWizProtocol(String path, int speed, int dataBits) {
		stableChange = false;
		readBuffer = new byte[512];
		scaleInformation = new StringBuilder();
		weightData = new ScaleDataWizProtocol();
		
		if (scaleDevice == null) {
			scaleDevice = AclasFactory.getInstance().GetAclasDevice(4);
			boolean bOpenFlag = true;
			String modulePath = path + "," + String.valueOf(speed) + ","
					+ String.valueOf(dataBits);
			if (scaleDevice.AclasOpen(modulePath) < 0) {
				bOpenFlag = false;
			}
			if (bOpenFlag) {
				bFlagAclas = detectAclasMode();
			}

			Log.d("ScaleDebug", "Open serialport:" + bOpenFlag + " mBFalgAclas:"+ bFlagAclas);
		}
    }

	@Override
	public ScaleDataWizProtocol sendWeightRequest()
	{
		ScaleDataWizProtocol mScaleData = null;
		// After a parse reports a stable reading, the next call returns null once and clears the
		// flag. Otherwise the call marks the shared data unstable and returns it, so a following
		// call reports stable false.
		if (stableChange) {
			stableChange = false;
		} else {
			weightData.setStable(false);
			mScaleData = weightData;
		}

		if (null != scaleDevice) {
			byte mRequestBuf[] = { REQUEST_WEIGHT };

			if (bFlagAclas) {
				mRequestBuf[0] = 0x11;
			}

			writeBytes(mRequestBuf, 1);
		}

		return mScaleData;
	}

	@Override
	public ScaleData getWeight()
	{
		int i;
        int iIndex = 0;
		byte[] data;
		byte[] dataBuffer = new byte[9];
		int iCount = 10;

		// The pre-decrement from 10 allows at most nine reads.
		while (bRunning && --iCount > 0) 
		{

			data = readBytes();
			if (data != null) {
				Log.d("ScaleDebug", "getWeight: got data: "
						+ toHexString(data, data.length));

				for (i = 0; i < data.length; i++) {
					// A CR restarts the buffer, and an LF completes the message, whose length
					// includes both. For example, "\rH\n" gives length 3. Bytes beyond nine are
					// dropped, and an LF that arrives when the buffer is full is ignored.
					if (data[i] == CR) {
						iIndex = 0;
						dataBuffer[iIndex++] = data[i];
					} else if (data[i] == LF) {
						if (iIndex >= 0 && iIndex < dataBuffer.length) {
							dataBuffer[iIndex++] = LF;
							return parseResponse(dataBuffer, iIndex);
						}
					} else {
						if (iIndex >= 0 && iIndex < dataBuffer.length) {
							dataBuffer[iIndex++] = data[i];
						}
					}

					if (i < data.length - 1) {
						// A 0x01 0x02 pair in a read of at least 13 bytes makes that whole read
						// parse as a weight frame.
						if (data[i] == 0x01 && data[i + 1] == 0x02 && data.length >= 13) {
							return parseWeightFrame(data, data.length);
						}
					}
				}

			}

		}
		

		return null;
	}

	@Override
	public void sendZeroRequest()
	{
		if (null != scaleDevice) {
			if (bFlagAclas) {
				byte mMessage[] = { (byte) 0xFD };
				writeBytes(mMessage, 1);
			} else {
				byte mMessage[] = { REQUEST_ZERO };
				writeBytes(mMessage, 1);
			}
		}
	}

	@Override
	public int getRequestInterval()
	{
		return 300;
	}

	@Override
	public void close() 
	{
		bRunning = false;
		if (null != scaleDevice) {
			// Thread.interrupted clears the calling thread's interrupt status before the device is
			// closed.
			Thread.interrupted();
			scaleDevice.AclasClose();
			scaleDevice = null;
		}
	}

	/**
	 * Sums every byte except the last, wrapping in byte arithmetic. For example, {0x10, 0x20,
	 * (byte)0xF0, x} gives 0x30 + 0xF0 = 0x120, which wraps to 0x20. An empty or one-byte frame
	 * gives 0.
	 */
	public static byte checkSumCommand(byte[] Frame) 
	{
		byte btCheckSum = 0;

		for (int iIndex = 0; iIndex < Frame.length - 1; iIndex++)
			btCheckSum += Frame[iIndex];

		return btCheckSum;
	}
	
	@Override
	public void stopRead() {
		bRunning = false;
		Log.d (tag, "scale  stopRead end");
	}
	
	/**
	 * Takes the first run of digits and dots. 'S' or '-' seen before or inside the run sets stable
	 * or the sign. For example, "1.250" gives (int)(1.25 * 1000) = 1250. If there are no digits,
	 * the old weight stays, but the flags are still reset. stableChange mirrors the stable result.
	 */
	private ScaleData parseWeightFrame(byte[] mData, int iLen) {
		byte iPoint = 0x2E;
		int i = 0;
		int iDigiIndex = -1;
		int iDigiLen = 0;
		boolean bStable = false;
		int iFlag = 1;

		for (; i < iLen; i++) {
			if ((mData[i] >= '0' && mData[i] <= '9') || mData[i] == iPoint) {
				iDigiLen++;
				if (iDigiIndex == -1) {
					iDigiIndex = i;
				}
			} else if (iDigiLen > 0) {
				break;
			}

			if (mData[i] == 'S') {
				bStable = true;
			}

			if (mData[i] == '-') {
				iFlag = -1;
			}
		}

		if (iDigiLen > 0) {
			weightData.setNetWeight((int) (Double.parseDouble(new String(mData, iDigiIndex, iDigiLen)) * 1000) * iFlag);
		}

		weightData.setUnderweight(false);
		weightData.setOverweight(false);
		weightData.setStable(bStable);

		stableChange = bStable;
		return weightData;
	}
	
	private ScaleData parseResponse(byte[] aclasData, int len) {
		scaleInformation.setLength(0);
		// A length of 3 is CR, status byte, LF. Only H and L change data, and those flags persist
		// until a weight message clears them.
		if (len == 3) // Received status message.
		{
			switch (aclasData[1]) {
			case W:
				break;
			case Z:
				break;
			case F:
				break;
			case I:
				break;
			case H:
				weightData.setOverweight(true);
				break;
			case L:
				weightData.setUnderweight(true);
				break;
			}
		}
		else if (len == 7) {
			for (int i = 1; i < len - 1; i++) {
				scaleInformation.append((char) aclasData[i]);
			}
		}
		// Received weight message.
		else if (len == 9) {
			for (int i = 1; i < len - 2; i++) {
				scaleInformation.append((char) aclasData[i]);
			}
			try {
				Log.d("ScaleDebug", " data:" + toHexString(aclasData, 9));
				weightData.setNetWeight((int) (Double
						.parseDouble(scaleInformation.toString()) * 1000));
				weightData.setUnderweight(false);
				weightData.setOverweight(false);
				weightData.setStable(true);
				stableChange = true;
			} catch (NumberFormatException ne) {
				Log.e("ScaleDebug", "NumberFormatException: " + ne.toString());
			}
		}

		return weightData;
	}
	
	private static String toHexString(byte[] data, int len) 
	{
		StringBuilder mStringBuilder = new StringBuilder("");
		if (data == null || data.length <= 0 )
		{
			return null;
		}

		len = len > 64 ? 64 : len;
		for (int i = 0; i < len; i++) 
		{
			int v = data[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) 
			{
				mStringBuilder.append(0);
			}
			mStringBuilder.append(hv);
			mStringBuilder.append(" ");
		}
		
		return mStringBuilder.toString();
	}
	
	/**
	 * Writes a five-byte probe and tries up to five reads, looking for those five bytes echoed
	 * back. On a match it writes a five-byte follow-up and does one more read to take the reply
	 * off the line.
	 */
	private boolean detectAclasMode() 
	{
		boolean bFlag = false;
		if (scaleDevice == null)
		{
			return bFlag;
		}
		
		byte mHexData[] = { 0x41, 0x43, 0x4c, 0x41, 0x53 };
		writeBytes(mHexData, mHexData.length);
		byte[] data;
		for (int iCntRead = 5; iCntRead > 0; iCntRead--)
		{
			data = readBytes();
			if (data != null)
			{
				for (int i = 0; i < data.length - mHexData.length + 1; i++)
				{
					if (data[i] == mHexData[0] && data[i + 1] == mHexData[1]
							&& data[i + 2] == mHexData[2] && data[i + 3] == mHexData[3]
							&& data[i + 4] == mHexData[4])
					{
						bFlag = true;
						break;
					}
				}

				if (bFlag)
				{
					byte[] mExitData = new byte[5];
					mExitData[0] = 0x3C;
					mExitData[1] = 'A';
					mExitData[2] = 'L';
					mExitData[3] = 0x3E;
					mExitData[4] = 0x09;
					writeBytes(mExitData, mExitData.length);
					readBytes();
					return bFlag;
				}
			}
		}

		return bFlag;
	}
	
	private void writeBytes(byte[] data, int iLen)
	{
		if (scaleDevice != null)
		{
			scaleDevice.AclasWrite(data, iLen, 0);
		}
	}

	/**
	 * Copies the bytes actually read out of the reused 512-byte buffer into a fresh array. It
	 * returns null when the read gives zero or less.
	 */
	private byte[] readBytes()
	{
		if (scaleDevice != null)
		{
			int nRealRead = scaleDevice.AclasRead(readBuffer, 0);
			if (nRealRead > 0)
			{
				byte[] data = new byte[nRealRead];
				System.arraycopy(readBuffer, 0, data, 0, nRealRead);
				return data;
			}
		}

		return null;
	}
}
