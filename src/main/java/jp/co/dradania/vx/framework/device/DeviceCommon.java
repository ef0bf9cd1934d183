package jp.co.dradania.vx.framework.device;

import java.io.IOException;

/**
 * DeviceServiceへの制御クラス<br>
 * 接続先の指定をホスト名とする<br>
 * Deviceサービス間共通のクラス<br>
 * <br>
 * 【エラーコード】<br>
 * 0    成功<br>
 * -1   引数エラー<br>
 * -2   クローズ/オープン未<br>
 * -3   共有モードエラー<br>
 * -4   デバイスSVが起動していない<br>
 * -5   デバイスSVとの接続失敗<br>
 * -6   基板再起動/http停止<br>
 * -7   基板立ち上がり待ち時間<br>
 * -8   停電<br>
 * -9   タイムアウト<br>
 *
 */
public class DeviceCommon implements DeviceClient.DeviceClientCallback{
	public static final String TAG = "DeviceCommon";
	private static final boolean DEBUG = false;

	/** 01.デバイスコマンド/デバイス共通ステータス定義 open */
	public static final int DEVICE_CMD_COM_OPEN                 = 0x01;
	/** 02.デバイスコマンド/デバイス共通ステータス定義 close */
	public static final int DEVICE_CMD_COM_CLOSE                = 0x02;
	/** 03.デバイスコマンド/デバイス共通ステータス定義 connect */
	public static final int DEVICE_CMD_COM_CONNECT              = 0x03;
	/** 04.デバイスコマンド/デバイス共通ステータス定義 disconnect */
	public static final int DEVICE_CMD_COM_DISCONNECT           = 0x04;
	/** 05.デバイスコマンド/デバイス共通ステータス定義 datawrite */
	public static final int DEVICE_CMD_COM_DATAWRITE            = 0x05;
	/** 06.デバイスコマンド/デバイス共通ステータス定義 dataread */
	public static final int DEVICE_CMD_COM_DATAREAD             = 0x06;
	/** 07.デバイスコマンド/デバイス共通ステータス定義 status response */
	public static final int DEVICE_CMD_COM_STATUS               = 0x07;
	/** 08.デバイスコマンド/デバイス共通ステータス定義 endstatus */
	public static final int DEVICE_CMD_COM_ENDSTATUS            = 0x08;
	/** 09.デバイスコマンド/デバイス共通ステータス定義 set control */
	public static final int DEVICE_CMD_COM_SETCONTROL           = 0x09;
	/** 10.デバイスコマンド/デバイス共通ステータス定義 get control asynchronously */
	public static final int DEVICE_CMD_COM_GETCONTROL_ASYNC     = 0x0a;
	/** 11.デバイスコマンド/デバイス共通ステータス定義 set event control */
	public static final int DEVICE_CMD_COM_SETEVENTCONTROL      = 0x0b;
	/** 12.デバイスコマンド/デバイス共通ステータス定義 get recv buffer size */
	public static final int DEVICE_CMD_COM_GETRECVBUFFSIZE      = 0x0c;
	/** 13.デバイスコマンド/デバイス共通ステータス定義 set send buffer size */
	public static final int DEVICE_CMD_COM_SETSENDBUFFSIZE      = 0x0d;

	/** 14. デバイス: レジスタ入出力 open */
	public static final int DEVICE_CMD_REGIO_OPEN               = 0x01;
	/** 15.デバイス: レジスタ入出力 close */
	public static final int DEVICE_CMD_REGIO_CLOSE              = 0x02;
	/** 16.デバイス: レジスタ入出力 get configcom */
	public static final int DEVICE_CMD_REGIO_GET_CONFIGCOM  = 0x03;
	/** 17.デバイス: レジスタ入出力 set configcom */
	public static final int DEVICE_CMD_REGIO_SET_CONFIGCOM  = 0x04;

	/** 18.デバイス: 磁気カードリーダ open */
	public static final int DEVICE_CMD_MCR_OPEN                 = 0x01;
	/** 19.デバイス: 磁気カードリーダ close */
	public static final int DEVICE_CMD_MCR_CLOSE                = 0x02;
	/** 20.デバイス: 磁気カードリーダ data read */
	public static final int DEVICE_CMD_MCR_DATAREAD             = 0x03;
	/** 21.デバイス: 磁気カードリーダ notify data asynchronous */
	public static final int DEVICE_CMD_MCR_NOTIFYDATA_ASYNC 	= 0x04;

	/** 22.デバイス: ドロア open */
	public static final int DEVICE_CMD_DRAWER_OPEN              = 0x01;
	/** 23.デバイス: ドロア close */
	public static final int DEVICE_CMD_DRAWER_CLOSE             = 0x02;
	/** 24.デバイス: ドロア set  */
	public static final int DEVICE_CMD_DRAWER_SET               = 0x03;
	/** 25.デバイス: ドロア status */
	public static final int DEVICE_CMD_DRAWER_STATUS            = 0x04;

	/** 26.デバイス: システム情報 open */
	public static final int DEVICE_CMD_SYSINFO_OPEN         	= 0x01;
	/** 27.デバイス: システム情報 close */
	public static final int DEVICE_CMD_SYSINFO_CLOSE            = 0x02;
	/** 28.デバイス: システム情報 get regioinfo */
	public static final int DEVICE_CMD_SYSINFO_GET_REGIOINFO= 0x03;

	/** 29.デバイス: iButton open */
	public static final int DEVICE_CMD_IBUTTON_OPEN                 = 0x01;
	/** 30.デバイス: iButton close */
	public static final int DEVICE_CMD_IBUTTON_CLOSE                = 0x02;
	/** 31.デバイス: iButton data read */
	public static final int DEVICE_CMD_IBUTTON_DATAREAD             = 0x03;
	/** 32.デバイス: iButton notify data asynchronous  */
	public static final int DEVICE_CMD_IBUTTON_DATAREAD_ASYNC       = 0x04;

	/* デバイスID */
	/** レジスタ入出力ドライバ */
	public static final int DEVICE_TYPE_REGIO         	= 0x01;
	/** 磁気カードリードライタドライバ */
	public static final int DEVICE_TYPE_MCR           	= 0x02;
	/** DRAWERドライバ */
	public static final int DEVICE_TYPE_DRAWER          = 0x03;
	/** iButtonドライバ */
	public static final int DEVICE_TYPE_IBUTTON         = 0x04;
	/** シリアル通信ドライバ */
	public static final int DEVICE_TYPE_SERIAL          = 0x05;
	/** システム情報ドライバ */
	public static final int DEVICE_TYPE_SYSINFO       	= -16;

	/* その他定数 */
	public static final int DEVICE_BUFLEN_64        = 64;   // バッファサイズ
	public static final int DEVICE_BUFLEN_256       = 256;   // バッファサイズ
	/**
	 * DEVICE_MODE_* and OPENMODE_* carry the same values.
	 */
	public static final int DEVICE_MODE_COMMON      = 1;    // 複数アクセス可
	public static final int DEVICE_MODE_EXCLUSIVE   = 2;    // 単一アクセス
	public static final int OPENMODE_COMMON      	= 1;    // 複数アクセス可
	public static final int OPENMODE_EXCLUSIVE   	= 2;    // 単一アクセス
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	/**
	 * Length of the last ioctl response; 0 after construction, after a successful close, or after
	 * an ioctl on an unopened instance.
	 */
	private int responseLen;
	/** デバイス、クライアントクラス */
	DeviceClient mDevClient;

	/** コールバック、コントロールアプリを呼び出すためのクラス */
	DeviceCommonCallback mDCCB;

	/** interface コントロールアプリから各デバイスで実装*/
	interface DeviceCommonCallback {
		/**
		 * ctx is always the DeviceCommon instance that forwarded the event.
		 */
		void onDeviceCommonEvent(DeviceCommon ctx, byte [] rData);
	}

	/** ホスト名/IPアドレス */
	private String hostname;

	//保持しておく open情報
	class openInfo {
		int cmd;
		/**
		 * Set only by the six-argument open; stays 0 after the five-argument one.
		 */
		int evcmd;
		int type;
		int devno;
		int mode;
		String host;
	}

	/**
	 * Null until an open succeeds and reset to null by a successful close; setEventCallback needs
	 * it to start the event watch.
	 */
	openInfo mOpenInfo;

	/**
	 * コンストラクタ
	 */
	public DeviceCommon() {
		cominit();
	}
	
	/**
	 * 変数の初期化メソッド
	 * @return
	 * 0固定
	 */
	private int cominit() {
		// Does not clear mOpenInfo or mDCCB; close clears mOpenInfo itself.
		hostname = null;
		mDevClient = null;
		responseLen = 0;

		return 0;
	}

	/**
	 * open処理メソッド<br>
	 * デバイスクライアントクラスのデバイスへのオープンメソッドを呼び、<br>
	 * 戻り値が成功の場合、オープン情報を保存する<br>
	 * @param cmd
	 * デバイスコマンド
	 * <pre>
	 * REGIO OPEN(1)
	 * MCR OPEN(1)
	 * DRAWER OPEN(1)
	 * SYSINFO OPEN(1)
	 * IBUTTON OPEN(1)
	 * </pre>
	 * 
	 * @param type
	 * デバイス ID
	 * <pre>
	 * メイン(REG)
	 * リーダ(MCR)
	 * ドロア(DRW)
	 * システム(SYS)
	 * ボタン(iBtn)
	 * </pre>
	 * 
	 * @param devno
	 * デバイスの番号(IBUTTONの場合は1)
	 * @param mode
	 * デバイスの共通アクセス可、単一アクセス
	 * <pre>
	 * OPENMODE_COMMON　1
	 * OPENMODE_EXCLUSIVE　2
	 * </pre>
	 * @param hostname
	 * ホスト名(nullの場合はlocalhost)
	 * @return
	 * 0:成功<br>
	 * -4:デバイスサービスとの通信で例外発生<br>
	 * その他負の値:エラーコード
	 */
	public int open(int cmd , int type, int devno, int mode, String hostname) {
		byte data[] = new byte[DEVICE_BUFLEN_64];
		byte rData[] = new byte[DEVICE_BUFLEN_64];
		// Stays ERR_SERVICE_NOTRUNNING (-4) if creating the client or the open call throws.
		int ret = Response.ERR_SERVICE_NOTRUNNING;
		
		// A null host becomes "localhost", and the resolved name is what mOpenInfo and the event
		// watch later use.
		if (hostname == null) {
			this.hostname = DEVICE_HOST_LOCALHOST;
		} else {
			this.hostname = hostname;
		}

		try {
			// The client is created once and reused by later opens until a successful close drops
			// it.
			if (mDevClient == null) {
				mDevClient = new DeviceClient();
			}

			// Sent with a payload length of 0, so the 64-byte data buffer carries nothing.
			ret = mDevClient.open(mode, cmd, type, devno, data, 0, rData, this.hostname);
			if (ret == Response.SUCCESS) {
				// mOpenInfo is replaced only on success, so a failed reopen keeps the previous
				// open information.
				mOpenInfo = new openInfo();
				mOpenInfo.cmd = cmd;
				mOpenInfo.type = type;
				mOpenInfo.devno = devno;
				mOpenInfo.mode = mode;
				mOpenInfo.host = this.hostname;
			}
		} catch (IOException e) {
			// 戻り値はERR_SERVICE_NOTRUNNINGのまま
		}catch (InterruptedException e) {
			// 戻り値はERR_SERVICE_NOTRUNNINGのまま
		}

		return ret;
	}

	/**
	 * イベント付きopen処理メソッド<br>
	 * デバイスへのオープンメソッドを呼び、<br>
	 * 戻り値が成功の場合、イベントコマンドを含めて変数を保存する<br>
	 * @param cmd
	 * デバイスコマンド
	 * <pre></pre>
	 * @param evcmd
	 * コールバックするアプリケーションイベント待ち受けコマンド<br>
	 * 
	 * @param type
	 * デバイス ID
	 * @param devno
	 * デバイス番号
	 * @param mode
	 * デバイスアクセスモード
	 * <pre>
	 * OPENMODE_COMMON　1
	 * OPENMODE_EXCLUSIVE　2
	 * </pre>
	 * @param hostname
	 * 呼び出し先のホスト名(nullの場合はlocalhost)
	 * @return
	 * 0:成功<br>
	 * 負の値:エラーコード
	 */
	public int open(int cmd , int evcmd, int type, int devno, int mode, String hostname) {
		byte data[] = new byte[DEVICE_BUFLEN_64];
		byte rData[] = new byte[DEVICE_BUFLEN_64];
		int ret = Response.ERR_SERVICE_NOTRUNNING;

		if (hostname == null) {
			this.hostname = DEVICE_HOST_LOCALHOST;
		} else {
			this.hostname = hostname;
		}

		try {
			if (mDevClient == null) {
				mDevClient = new DeviceClient();
			}

			ret = mDevClient.open(mode, cmd, type, devno, data, 0, rData, this.hostname);

			if (ret == Response.SUCCESS) {
				mOpenInfo = new openInfo();
				mOpenInfo.cmd = cmd;
				mOpenInfo.evcmd = evcmd;
				mOpenInfo.type = type;
				mOpenInfo.devno = devno;
				mOpenInfo.mode = mode;
				mOpenInfo.host = this.hostname;
			}
		} catch (IOException e) {
			// 戻り値はERR_SERVICE_NOTRUNNINGのまま
		}catch (InterruptedException e) {
			// 戻り値はERR_SERVICE_NOTRUNNINGのまま
		}

		return ret;
	}

	/**
	 * close処理メソッド<br>
	 * リソース解放<br>
	 * イベント監視の停止<br>
	 * @param mode
	 * デバイスコマンド
	 * <pre></pre>
	 * @return
	 * 0:成功<br>
	 * 負の値:エラーコード
	 */
	public int close(int mode) {
		byte data[] = new byte[DEVICE_BUFLEN_64];
		byte rData[] = new byte[DEVICE_BUFLEN_64];
		int ret = Response.ERR_NOTOPEN;

		try {
			// A successful close also nulls the client, so a second close lands here and returns
			// ERR_NOTOPEN (-2).
			if(mDevClient == null){
				// 未オープン
				cominit();
				return ret;
			}

			// Preset so that an IOException or InterruptedException from close reports
			// ERR_SERVICE_CONNECTION (-5), not the ERR_NOTOPEN (-2) used when nothing was opened.
			ret = Response.ERR_SERVICE_CONNECTION;
			ret = mDevClient.close(mode, data, 0, rData);
		} catch (IOException e) {
			// 戻り値はERR_SERVICE_CONNECTIONのまま
		}catch (InterruptedException e) {
			// 戻り値はERR_SERVICE_CONNECTIONのまま
		}

		// Event watching is stopped even when the close command failed or threw. The client and
		// mOpenInfo are kept in that case so close can be retried; only a successful close resets
		// them.
		mDevClient.stopEventWatch();
		if(ret == Response.SUCCESS){
			cominit();
			mOpenInfo = null;
		}
		return ret;
	}

	

	/**
	 * iocontrol処理メソッド<br>
	 * 
	 * @param mode
	 * デバイスコマンド
	 * <pre>
	 * REGIO SET CONFIG (4){DEVICE_CMD_REGIO_SET_CONFIGCOM}
	 * REGIO GET CONFIG (3){DEVICE_CMD_REGIO_GET_CONFIGCOM}
	 * 
	 * MCR:None
	 * 
	 * DRAWER SET (3){DEVICE_CMD_DRAWER_SET}
	 * DRAWER STATUS (4){DEVICE_CMD_DRAWER_STATUS}
	 * 
	 * SYSINFO GET REGIONINFO (3){DEVICE_CMD_SYSINFO_GET_REGIOINFO}
	 * 
	 * iBTN READ (3){DEVICE_CMD_IBUTTON_DATAREAD}
	 * </pre>
	 * @param wData
	 * パラメータ デバイスIOで必要なパラメータ
	 * @param wLen
	 * パラメータ 長さ
	 * @param rData
	 * 結果データ
	 * @return
	 * 0:成功<br>
	 * 負の値:エラーコード<br>
	 * 負の値の場合はrDataの内容を信用しない
	 */
	public int ioctl(int mode, byte []wData, int wLen,  byte []rData) {
		int ret = Response.ERR_NOTOPEN;

		try{
			// Not open: cominit resets responseLen to 0 and ERR_NOTOPEN (-2) is returned.
			if (mDevClient == null) {
				// 未オープン
				cominit();
			} else {
				ret = mDevClient.writeCommand(mode, wData, wLen, rData);
				// Recorded after every command that returns, failed ones included, and read back
				// through getresponseLen.
				responseLen = mDevClient.getresponseLen();
			}
		} catch (Exception e) {
			// Any exception, runtime ones included, maps to ERR_SERVICE_CONNECTION (-5);
			// responseLen then keeps its previous value.
			ret = Response.ERR_SERVICE_CONNECTION;
		}

		return ret;
	}

	/**
	 * 分散イベントコマンド設定メソッド<br>
	 * クライアントクラスイベントコールバックセット<br>
	 * イベント監視の開始
	 * @param cb
	 * コールバック、DeviceCommonCallback を実装したクラス
	 * @return
	 * 0成功<br>
	 * 負の値:エラーコード
	 */
	public int setEventCallback(DeviceCommonCallback cb) {
		int ret = 0;
	    mDCCB = cb;
		// With no client yet (before open, or after a successful close) the callback is only
		// stored and 0 is returned. No watch is started, and open does not start one later, so
		// register after a successful open.
		if (mDevClient != null){
			if (cb != null) {
				mDevClient.setEventCallback(this);
				if (mOpenInfo != null) {
					// The event command comes from the last successful open. After the
					// five-argument open it is 0, because that overload never sets evcmd.
					ret = mDevClient.startEventWatch(mOpenInfo.cmd, mOpenInfo.evcmd, 0, mOpenInfo.host);
				}else{
					// The callback has already been handed to the client even though no watch can
					// be started.
					ret = Response.ERR_NOTOPEN;
				}
			} else {
				// Passing null only detaches the callback; this method never stops the event
				// watch, only close does.
				mDevClient.setEventCallback(null);
			}
		}
		
		return ret;
	}

	@Override
	public void onDeviceEvent(DeviceClient devo, byte [] rData) {
		if (mDCCB != null) {
			// Events that arrive while no callback is set are dropped.
			mDCCB.onDeviceCommonEvent(this , rData);
		}
	}

	/**
	 * エラーコード
	 */
	public class Response {
		/** 正常終了 */
		static public final int SUCCESS                     =  0;
		/** 引数エラー */
		static public final int ERR_PARAMETER               = -1;
		/** 未オープンエラー */
		static public final int ERR_NOTOPEN                 = -2;
		/** オープン共有モードエラー */
		static public final int ERR_OPENCONFLICT            = -3;
    	/** デバイスサービス停止エラー */
    	static public final int ERR_SERVICE_NOTRUNNING      = -4;
    	/** デバイスサービス接続エラー */
    	static public final int ERR_SERVICE_CONNECTION      = -5;
    	/** ボード未接続エラー */
		static public final int ERR_BOARD_NOTRUNNING        = -6;
		/** ボード接続エラー */
		static public final int ERR_BOARD_CONNECTION        = -7;
		/** 停電エラー */
		static public final int ERR_POWER_FAILURE           = -8;
		/** デバイスサービスライブラリータイムアウト*/
		static public final int ERR_TIMEOUT					= -9;
	}

	public int getresponseLen(){
		return responseLen;
	}
}
