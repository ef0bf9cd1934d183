package jp.co.dradania.caios.framework.device;

import jp.co.dradania.vx.framework.device.DeviceCommon;

/**
 * シリアル通信制御クラス<br>
 * The register's serial ports (COM1, COM2, ...) through the device service, over DeviceCommon
 * with DEVICE_TYPE_SERIAL and the port number as the device number.<br>
 * <b>【エラーコード】</b> 0 成功、負の値 DeviceCommon.Response のエラーコード<br>
 * <pre>
 * connectCom: 通信速度 1-2400 2-4800 3-9600 4-19200 5-115200 / データ長 7,8 /
 *             パリティ 0-none 1-even 2-odd / ストップビット 0-1 1-2 / フロー 0-none 1-XON/XOFF 2-RTS/CTS
 * getStatus:  [0][1] 送信バッファ空き [2][3] 受信バッファ空き (上位バイトが先)
 * getControl: bit 0x02 相手装置接続
 * </pre>
 */
public class SerialCom {

	/** デバイス共通クラス */
	private DeviceCommon DevCom;

	public SerialCom() {
		DevCom = new DeviceCommon();
	}

	/**
	 * ポートオープン
	 * @param portNo ポート番号 (COM1が1)
	 * @param mode DeviceCommon.OPENMODE_COMMON(1) / OPENMODE_EXCLUSIVE(2)
	 * @param hostname ホスト名 (nullの場合はlocalhost)
	 * @return 0成功 負の値:エラーコード
	 */
	public int open(int portNo, int mode, String hostname) {
		return DevCom.open(DeviceCommon.DEVICE_CMD_COM_OPEN, DeviceCommon.DEVICE_TYPE_SERIAL, portNo, mode, hostname);
	}

	/**
	 * ポートクローズ
	 * @return 0成功 負の値:エラーコード
	 */
	public int close() {
		return DevCom.close(DeviceCommon.DEVICE_CMD_COM_CLOSE);
	}

	/**
	 * 通信設定と接続
	 * @return true成功
	 */
	public boolean connectCom(int baudRate, int byteSize, int parity, int stopBits, int flow) {
		byte wData[] = new byte[] {(byte)baudRate, (byte)byteSize, (byte)parity, (byte)stopBits, (byte)flow};
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		return DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_CONNECT, wData, wData.length, rData) == DeviceCommon.Response.SUCCESS;
	}

	/**
	 * 通信切断
	 * @return true成功
	 */
	public boolean disconnectCom() {
		byte wData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		return DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_DISCONNECT, wData, 0, rData) == DeviceCommon.Response.SUCCESS;
	}

	/**
	 * データ送信
	 * @param data 送信データ
	 * @param len 送信バイト数
	 * @return 0成功 負の値:エラーコード
	 */
	public int writeData(byte[] data, int len) {
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		return DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_DATAWRITE, data, len, rData);
	}

	/**
	 * 送信終了ステータス取得
	 * @return 0送信完了 正の値:送信終了ステータス 負の値:エラーコード
	 */
	public int getEndStatus() {
		byte wData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		int ret = DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_ENDSTATUS, wData, 0, rData);
		if (ret != DeviceCommon.Response.SUCCESS) {
			return ret;
		}
		return rData[0] & 0xff;
	}

	/**
	 * データ受信 (待たない)
	 * @param data 受信データ格納先 (その長さまで受信する)
	 * @return 受信バイト数(0:受信データなし) 負の値:エラーコード
	 */
	public int readData(byte[] data) {
		// The request carries the most bytes to take, high byte first.
		byte wData[] = new byte[] {(byte)(data.length >> 8), (byte)data.length};

		int ret = DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_DATAREAD, wData, wData.length, data);
		if (ret != DeviceCommon.Response.SUCCESS) {
			return ret;
		}
		return DevCom.getresponseLen();
	}

	/**
	 * ステータス取得
	 * @param status ステータス格納先 (8バイト)
	 * @return 0成功 負の値:エラーコード
	 */
	public int getStatus(byte[] status) {
		byte wData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		return DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_STATUS, wData, 0, status);
	}

	/**
	 * 制御線の状態取得
	 * @return 制御線の状態(ビット) 負の値:エラーコード
	 */
	public int getControl() {
		byte wData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		int ret = DevCom.ioctl(DeviceCommon.DEVICE_CMD_COM_GETCONTROL_ASYNC, wData, 0, rData);
		if (ret != DeviceCommon.Response.SUCCESS) {
			return ret;
		}
		return rData[0] & 0xff;
	}

	/**
	 * 受信バッファサイズ取得<br>
	 * Opens the port in common mode for the query, so it works beside an open SerialCom.
	 * @param portNo ポート番号
	 * @return 受信バッファのバイト数 負の値:エラーコード
	 */
	public static int getBufferSize(int portNo) {
		DeviceCommon devCom = new DeviceCommon();
		byte wData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		int ret = devCom.open(DeviceCommon.DEVICE_CMD_COM_OPEN, DeviceCommon.DEVICE_TYPE_SERIAL, portNo, DeviceCommon.OPENMODE_COMMON, null);
		if (ret != DeviceCommon.Response.SUCCESS) {
			return ret;
		}
		ret = devCom.ioctl(DeviceCommon.DEVICE_CMD_COM_GETRECVBUFFSIZE, wData, 0, rData);
		devCom.close(DeviceCommon.DEVICE_CMD_COM_CLOSE);
		if (ret != DeviceCommon.Response.SUCCESS) {
			return ret;
		}
		return ((rData[0] & 0xff) << 8) | (rData[1] & 0xff);
	}
}
