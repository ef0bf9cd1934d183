package jp.co.dradania.vx.framework.device;

/**
 * DeviceServiceへのiButton用制御クラス<br>
 * 接続先の指定をホスト名とする<br>
 * <b>【エラーコード】</b><br>
 * 0    成功<br>
 * -1   引数エラー<br>
 * -2   クローズ/オープン未<br>
 * -3   共有モードエラー<br>
 * -4   デバイスSVが起動していない<br>
 * -5   デバイスSVとの接続失敗<br>
 * -6   基板再起動/http停止<br>
 * -7   基板立ち上がり待ち時間<br>
 * -8   停電<br>
 * <br>
 * イベントが発生した場合は、StatCallbackを使って受け渡す<br>
 */
public class IButton implements DeviceCommon.DeviceCommonCallback{

	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	public static final int IBUTTON_DATA_OFF = 0;
	public static final int IBUTTON_DATA_ON = 1;

	private static final int DEVICE_CMD_OPEN		= 0x01;
	private static final int DEVICE_CMD_CLOSE		= 0x02;
	private static final int DEVICE_CMD_READ		= 0x03;

	public static final int IBUTTON_LEN_DATA = 9;

	public static final int OPENMODE_COMMON      	= DeviceCommon.OPENMODE_COMMON;    // 複数アクセス可
	public static final int OPENMODE_EXCLUSIVE   	= DeviceCommon.OPENMODE_EXCLUSIVE;    // 単一アクセス

	private DeviceCommon DevCom;
	private int DevComFlag;

	private StatCallback mStCB;

	// interface コントロールアプリから実装
	public interface StatCallback {
		/**
		 * コールバックメソッド
		 * @param statusOn
		 * 状態
		 * @param rData
		 * 受信データ
		 */
		void onChangeIbutton(boolean statusOn, byte [] rData);
	}

	/**
	 * コールバックメソッド<br>
	 * クライアントクラスのイベントコールバックセット
	 * @param cb
	 * コールバック
	 * @return
	 * 0成功<br>
	 * -2クローズ
	 */
	// I/F
	public int setCallback(StatCallback cb) {
		int ret = 0;
	    mStCB = cb;
		if (DevCom != null) {
			if (cb != null) {
				// DevCom is never null here, so the call always goes through. Before open or after
				// close, DeviceCommon only stores the callback and returns 0 without starting the
				// event watch, and open does not start it later, so call this after open succeeds.
				ret = DevCom.setEventCallback(this);
			} else {
				ret = DevCom.setEventCallback(null);
			}
		}
		return ret;
	}

	/**
	 * コールバックメソッド<br>
	 * インスタンス内で実装されたインターフェースをコールバックとして<br>
	 * DevComに渡し、呼んでもらう<br>
	 */
	@Override
	public void onDeviceCommonEvent(DeviceCommon ctx, byte[] rData) {
		if (mStCB != null) {
			// Presence is bit 0 of the first byte; a null buffer reports false.
			mStCB.onChangeIbutton((rData != null && (rData[0] & 1) != 0), rData);
		}
	}

	public IButton(){
		ibinit();

		DevCom = new DeviceCommon();
	}

	/**
	 * 変数の初期化メソッド<br>
	 * オブジェクト生成フラグ、コールバッククラスの初期化<br>
	 * @return
	 * 0固定
	 */
	private int ibinit(){
		DevComFlag = 0;
		mStCB = null;
		
		return 0;
	}

	/**
	 * open処理メソッド<br>
	 * DevCommonクラスのメソッドを呼ぶ<br>
	 * @param mode
	 * 共通アクセス可、単一アクセス
	 * <pre>
	 * OPENMODE_COMMON　1
	 * OPENMODE_EXCLUSIVE　2
	 * </pre>
	 * @param hostname
	 * 接続先のホスト名
	 * @return
	 * 0成功<br>
	 * 負の値:エラーコード
	 */
	public int open(int mode, String hostname) {
		int ret;
		
		// DEVICE_CMD_IBUTTON_DATAREAD_ASYNC becomes the event command that setCallback later uses
		// to start the event watch; the device number is always 1.
		ret = DevCom.open(DeviceCommon.DEVICE_CMD_COM_OPEN ,DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD_ASYNC ,DeviceCommon.DEVICE_TYPE_IBUTTON, 1 , mode, hostname);

		if(ret == Response.SUCCESS){
			DevComFlag = 1;
		}
		
		return ret;
	}

	/**
	 * close処理メソッド
	 * @return
	 * 0成功<br>
	 * 負の値:エラーコード
	 */
	public int close(){
		int ret;
		if(DevComFlag == 0){
			 return Response.ERR_NOTOPEN;
		}

		ret = DevCom.close(DEVICE_CMD_CLOSE);

		if(ret == Response.SUCCESS){
			// ibinit also drops the StatCallback, so it has to be set again after reopening.
			ibinit();
		}

		return ret;
	}

	/**
	 * iButtonから読み取ったデータを返す<br>
	 * 
	 * @param data
	 * 結果データ(IBUTTON_LEN_DATAバイト)
	 * @param ibpresent
	 * iButtonの有無
	 * @return
	 * <b>【エラーコード】</b><br>
	 * 0    成功<br>
	 * -1   引数エラー<br>
	 * -2   クローズ/オープン未<br>
	 * -3   共有モードエラー<br>
	 * -4   デバイスSVが起動していない<br>
	 * -5   デバイスSVとの接続失敗<br>
	 * -6   基板再起動/http停止<br>
	 * -7   基板立ち上がり待ち時間<br>
	 * -8   停電<br>
	 * 
	 */
	public int readData(byte data[] ,boolean [] ibpresent){
		// ibpresent must be non-null with at least one element; it is written on every path after
		// the open check.
		int ret;

		if(DevComFlag == 0){
			 return Response.ERR_NOTOPEN;
		}

		byte wData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		ret = DevCom.ioctl(DEVICE_CMD_READ , wData, 0 ,rData);
		
		if(ret == Response.SUCCESS){
			if( (rData[0] & 0x1) == 0){
				ibpresent[0] = false;	
			}else {
				// データありのときだけ読み出す
				ibpresent[0] = true;
				// Copies response bytes 0..8, so data[0] is the same byte whose bit 0 gave
				// presence. data must hold at least IBUTTON_LEN_DATA (9) bytes.
				for(int i = 0 ; i < IBUTTON_LEN_DATA;i++){
					   data[i] = rData[i];
				}
			}
			ret = Response.SUCCESS;
		}else{
			// On any error ibpresent is forced to false and data is left untouched.
			ibpresent[0] = false;
		}
		
		return ret;
	}

	public class Response {
		/** 正常終了 */
		static public final int SUCCESS                    	= 0;
		/** 引数エラー */
		static public final int ERR_PARAMETER               = -1;
		/** 未オープンエラー */
		static public final int ERR_NOTOPEN                	= -2;
		/** オープン共有モードエラー */
		static public final int ERR_OPENCONFLICT           	= -3;
    	/** デバイスサービス停止エラー */
    	static public final int ERR_SERVICE_NOTRUNNING     	= -4;
    	/** デバイスサービス接続エラー */
    	static public final int ERR_SERVICE_CONNECTION     	= -5;
    	/** ボード未接続エラー */
		static public final int ERR_BOARD_NOTRUNNING       	= -6;
		/** ボード接続エラー */
		static public final int ERR_BOARD_CONNECTION        = -7;
		/** 停電エラー */
		static public final int ERR_POWER_FAILURE         	= -8;
		/** デバイスサービスライブラリータイムアウト*/
		static public final int ERR_TIMEOUT					= -9;
		
	}
}
