package jp.co.dradania.vx.framework.device;

/**
 * DeviceServiceへのドロア用制御クラス<br>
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
 * 本クラス内部でDevCommonをDrawerUnitごとに1つ持つ
 */
public class Drawer{
	private static final int DEVICE_CMD_OPEN				= 0x01;
	private static final int DEVICE_CMD_CLOSE				= 0x02;
	private static final int DEVICE_CMD_SET					= 0x03;
	private static final int DEVICE_CMD_STATUS				= 0x04;

	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	public static final int OPENMODE_COMMON      	= DeviceCommon.OPENMODE_COMMON;    // 複数アクセス可
	public static final int OPENMODE_EXCLUSIVE   	= DeviceCommon.OPENMODE_EXCLUSIVE;    // 単一アクセス

	public static final int DEVICE_DRAWER_NO1       = 1;
	public static final int DEVICE_DRAWER_NO2       = 2;
	public static final int DEVICE_DRAWER_NO3       = 3;
	public static final int DEVICE_DRAWER_NO4       = 4;
	/**
	 * Bit masks 1 << (n-1) for drawer n, e.g. drawer 3 is 0x04.
	 */
	public static final int DEVICE_DRAWER_STATUS_NO1	= 0x01;
	public static final int DEVICE_DRAWER_STATUS_NO2	= 0x02;
	public static final int DEVICE_DRAWER_STATUS_NO3	= 0x04;
	public static final int DEVICE_DRAWER_STATUS_NO4	= 0x08;

	/**
	 * Also the length of UnitResponse and drw, one slot per drawer 1..4.
	 */
	private int MAX_DRAWER_NUM = DEVICE_DRAWER_NO4;
	private DeviceCommon DevCom;
	/**
	 * 1 only between a fully successful open and a successful close.
	 */
	private int DevComFlag;
	private int [] UnitResponse;
	private DrawerUnit [] drw;

	/**
	 * コンストラクタ
	 */
	public Drawer(){
		drinit();
	}
	
	/**
	 * 変数の初期化メソッド
	 * @return
	 * 0固定
	 */
	private int drinit(){
		DevComFlag = 0;
		return 0;
	}

	/**
	 * open処理メソッド<br>
	 * ドロアそれぞれのオブジェクトをインスタンス化、<br>
	 * DevCommonをDrawerUnitごとに1つ作成し、メソッドを呼ぶ<br>
	 * 停電または共有モードエラーのユニットがあればエラーで終了する<br>
	 * @param mode
	 * デバイスの共通アクセス可、単一アクセス
	 * <pre>
	 * OPENMODE_COMMON　1
	 * OPENMODE_EXCLUSIVE　2
	 * </pre>
	 * @param hostname
	 * 接続先のホスト名
	 * @return
	 * 0成功<br>
	 * -8～-1:エラーコード
	 */
	public int open(int mode , String hostname){
		int ret = Response.ERR_NOTOPEN;
		int i;
		UnitResponse = new int[MAX_DRAWER_NUM];
		drw = new DrawerUnit[MAX_DRAWER_NUM];
		
		//ループでそれぞれのオブジェクトをインスタンス化
		ret = Response.SUCCESS;
		for(i=0;i<MAX_DRAWER_NUM; i++){
			drw[i] = new DrawerUnit();

			// Drawer numbers start at 1, so index i holds drawer i+1 (index 0 is drawer 1).
			UnitResponse[i] = drw[i].open(i+1 , mode, hostname);

			// 停電・共有モードエラーのみ戻り値に反映する
			if ((UnitResponse[i] != Response.SUCCESS))
			{
				// Any other unit failure, such as the service not running, still leaves ret at
				// SUCCESS. That unit is then skipped later because UnitResponse holds its code. If
				// several units fail, the last matching one decides ret.
				if(UnitResponse[i] == Response.ERR_POWER_FAILURE)
				{
					ret = Response.ERR_POWER_FAILURE;
				}
				else if( UnitResponse[i] == Response.ERR_OPENCONFLICT ){
					ret = Response.ERR_OPENCONFLICT;
				}
			}

		}
		
		// Only a fully successful open marks the Drawer open. After ERR_POWER_FAILURE or
		// ERR_OPENCONFLICT the units that did open are closed again, and close, setOpen and
		// getStatus all return ERR_NOTOPEN.
		if(ret == Response.SUCCESS){
			DevComFlag = 1;
		}else{
			for(i=0;i<MAX_DRAWER_NUM;i++){
				if(UnitResponse[i] == Response.SUCCESS){
					drw[i].close();
				}
			}
		}

		return ret;
	}

	/**
	 * close処理メソッド<br>
	 * オープン済みのドロアユニットごとに呼び出して、エラーがあればそのエラーを返す
	 * @return
	 * 0成功<br>
	 * -8～-1:エラーコード
	 */
	public int close(){
		int ret = Response.SUCCESS;
		int i;
		if(DevComFlag == 0){
			return Response.ERR_NOTOPEN;
		}

		for(i=0;i<MAX_DRAWER_NUM;i++){
			if(drw[i] != null){
				// Units whose open failed are not closed. If several units fail to close, the code
				// of the last one is returned.
				if(UnitResponse[i] == Response.SUCCESS){
					UnitResponse[i] = drw[i].close();

					if(UnitResponse[i] != Response.SUCCESS){
						ret = UnitResponse[i];
					}
				}
			}
		}


		// A failed close leaves the Drawer marked open.
		if(ret == Response.SUCCESS){
			drinit();
		}

		return ret;
	}

	/**
	 * ドロアオープンメソッド<br>
	 * ドロアユニットを選択し、各ユニットのドロアを開くメソッドを呼ぶ<br>
	 * @param drawerno
	 * ドロア番号
	 * @return
	 * 0成功<br>
	 * -8～-1:エラーコード
	 */
	public int setOpen(int drawerno){
		int ret = Response.SUCCESS;
		if(DevComFlag == 0){
			return Response.ERR_NOTOPEN;
		}
		
		// ドロア番号の範囲をチェックし、モード転送実行
		if(drawerno < DEVICE_DRAWER_NO1 || drawerno > DEVICE_DRAWER_NO4){
			ret = Response.ERR_PARAMETER;
		}else if(drw[drawerno-1] != null){
			if(UnitResponse[drawerno-1] == Response.SUCCESS){
				ret = drw[drawerno-1].setOpen();
			}
		}
		return ret;
	}

	/**
	 * status取得メソッド<br>
	 * 指定したドロアユニットのstatusを呼んで、開閉状態を取り出す
	 * 
	 * @param drawerno
	 * ドロア番号
	 * @param opensensor
	 * 引き出しセンサ(trueが開いている、falseが閉じている)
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
	 */
	public int getStatus(int drawerno , boolean [] opensensor) {
		int ret = Response.SUCCESS;
		if(opensensor == null) return Response.ERR_PARAMETER;
		if(DevComFlag == 0){
			return Response.ERR_NOTOPEN;
		}

		// ドロア番号の範囲をチェックし、モード転送実行
		if(drawerno < DEVICE_DRAWER_NO1 || drawerno > DEVICE_DRAWER_NO4){
			ret = Response.ERR_PARAMETER;
		}else if(drw[drawerno-1] != null){

			// A unit that failed to open is skipped: SUCCESS is returned and opensensor is left
			// unchanged.
			if(UnitResponse[drawerno-1] == Response.SUCCESS){
				ret = drw[drawerno-1].getStatus(opensensor );
			}
		}

		return ret;
	}

	/**
	 * Unit用インナークラス<br>
	 */
	private class DrawerUnit {
		/** オブジェクト存在判定フラグ */
		private int UnitDevComFlag;
		/** ドロア識別番号 */
		private int mDrawerNo;
		/** DeviceCommonのオブジェクト参照変数 */
		private DeviceCommon mDevCom;

		/** コンストラクタ内で変数初期化 */
		public DrawerUnit(){

			// Must run before the DeviceCommon is created, because drinit nulls mDevCom.
			drinit();	// 内部変数の初期化

			mDevCom = new DeviceCommon(); //オブジェクトの作成しておく
		}
		/**
		 * 変数の初期化メソッド
		 * @return
		 * 0固定
		 */
		private int drinit(){
			UnitDevComFlag = 0;
			mDrawerNo = 0;
			mDevCom = null;
			return 0;
		}

		/**
		 * open処理メソッド<br>
		 * DevCommonのopenを実行、<br>
		 * 失敗した場合は、変数の初期化<br>
		 * @param drawerno
		 * ドロア番号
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
		public int open(int drawerno , int mode, String hostname){
			int ret = Response.ERR_NOTOPEN;
			
			ret = mDevCom.open(DeviceCommon.DEVICE_CMD_COM_OPEN ,DeviceCommon.DEVICE_TYPE_DRAWER ,drawerno ,mode, hostname);

			if(ret == Response.SUCCESS){
				;
			}else{
				// On failure drinit nulls mDevCom, yet the flag and drawer number below are still
				// set. Drawer therefore only calls units whose UnitResponse is SUCCESS.
				drinit();
			}

			UnitDevComFlag = 1;

			mDrawerNo = drawerno;
			return ret;
		}

		/**
		 * close処理メソッド
		 * 成功すれば変数の初期化
		 * @return
		 * 0成功<br>
		 * 負の値:エラーコード
		 */
		public int close(){
			int ret = Response.SUCCESS;
			if(UnitDevComFlag == 0){
				return Response.ERR_NOTOPEN;
			}

			// The close command (0x02) is passed as DeviceCommon.close's mode argument.
			ret = mDevCom.close(DEVICE_CMD_CLOSE);

			if( ret == Response.SUCCESS){
				drinit();
			}

			return ret;
		}

		/**
		 * ドロアオープンメソッド<br>
		 * IOCTLメソッドを呼んで、ドロア開放を指示<br>
		 * @return
		 * 0成功<br>
		 * -8～-1:エラーコード
		 */
		public int setOpen(){
			int ret = Response.ERR_NOTOPEN;
			
			if(UnitDevComFlag == 0){
				return Response.ERR_NOTOPEN;
			}
			byte data[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			// Sends DEVICE_CMD_SET with a payload length of 0 over the DeviceCommon opened for
			// this unit's drawer number.
			ret = mDevCom.ioctl(DEVICE_CMD_SET , data, 0, rData);

			return ret;
		}

		/**
		 * status取得メソッド<br>
		 * IOCTLメソッドを呼んで、結果データの先頭ビットから開閉状態を取り出す
		 * 
		 * @param opensensor
		 * 開閉センサー
		 * @return
		 * 0成功<br>
		 * -8～-1:エラーコード
		 */
		public int getStatus(boolean [] opensensor) {
			int ret = Response.ERR_NOTOPEN;

			if(opensensor == null) return Response.ERR_PARAMETER;
			if(UnitDevComFlag == 0){
				return Response.ERR_NOTOPEN;
			}
			byte data[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			byte rData[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

			ret = mDevCom.ioctl(DEVICE_CMD_STATUS , data, 0, rData);
			if(ret == Response.SUCCESS){
				// Only bit 0x01 of the first response byte is tested, whichever drawer this unit
				// was opened for.
				if((rData[0] & DEVICE_DRAWER_STATUS_NO1) == DEVICE_DRAWER_STATUS_NO1){
					opensensor[0] = true;
				}else{
					opensensor[0] = false;
				}
			}

			return ret;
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
}
