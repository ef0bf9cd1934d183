/*
 * Drives a cash change machine over a serial port: each public operation checks that open has
 * succeeded, checks its arguments and then calls sendChanger. sendChanger builds a frame with
 * setChangerCommand (STX, 0x11, command bytes, ETX, XOR checksum), writes it through the SerialCom
 * object and hands off to recvChanger. recvChanger polls in 50 ms steps until the expected reply
 * length or a single status byte has arrived. A reply is either one byte, mapped to 0 or a
 * negative CHANGER_STAT code, or a framed data block that chkChangerResponse checks and whose
 * payload it copies into the caller's buffer; the int-array read methods then parse its ASCII
 * digits into counts. SerComFlag and LogFlag are the shared state: open sets the first, setLog the
 * second, and close or a failed open clears both.
 */
package jp.co.dradania.caios.framework.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Changer {

	/**
	 * Internal selectors passed to sendChanger, not bytes on the wire; setChangerCommand turns
	 * each into its own command bytes, and getResponseLength and getResponseTimeout choose the
	 * reply size and wait from it. An unknown selector makes setChangerCommand return 0 and
	 * sendChanger return -1.
	 */
	public static final int CHANGER_CMD_GETSTATUS			= 1;			// 釣銭機動作状態取得コマンド
	public static final int CHANGER_CMD_SETCOUNTMODE		= 2;			// 釣銭機精査処理制御コマンド
	public static final int CHANGER_CMD_READCOUNT			= 3;			// 釣銭機精査金種枚数読み出しコマンド
	public static final int CHANGER_CMD_SETPAYMENT			= 4;			// 釣銭機紙幣収納コマンド
	public static final int CHANGER_CMD_READCHANGER		= 5;			// 釣銭機金種枚数/釣銭機在高読み出しコマンド
	public static final int CHANGER_CMD_SETUNITMODE		= 6;			// 動作モード設定コマンド
	/**
	 * setPayment(int) accepts only amounts below this, so every accepted amount fits the five
	 * ASCII digits of CHANGER_LEN_PAYMENT.
	 */
	public static final int CHANGER_MAX_PAYMENT				= 100000;		// 最大入金額

	/**
	 * Modes for setCountMode; START gets a 1-second reply wait, the other three a 60-second wait.
	 */
	public static final int CHANGER_COUNT_START				= 1;			// 釣銭機収納モード精査開始
	public static final int CHANGER_COUNT_END				= 2;			// 釣銭機収納モード精査終了
	public static final int CHANGER_COUNT_CANCEL			= 3;			// 釣銭機収納モード錯除
	public static final int CHANGER_COUNT_STOP				= 4;			// 釣銭機収納モード精査中断

	/**
	 * Values for setLog; any other value returns -1.
	 */
	public static final int CHANGER_LOG_ON					= 1;			// ログ出力ON
	public static final int CHANGER_LOG_OFF					= 2;			// ログ出力OFF

	// 釣銭機ステータスアドレス
	public static final int CHANGER_LEN_STATUS				= 51;			// 釣銭機ステータス

	// 売上データ
	public static final int CHANGER_LEN_COUNT				= 35;			// 釣銭機金種データ
	public static final int CHANGER_LEN_COUNT_APL			= 13;			// 釣銭機金種データ(アプリ用)
	/**
	 * Only the first 30 of the 35 count payload bytes must be ASCII digits (ten 3-digit counts);
	 * bytes 33 and 34 are decoded by setReject instead.
	 */
	public static final int CHANGER_LEN_COUNT_CHKNUM		= 30;			// 釣銭機金種データ(数値チェック長)

	// 釣銭機データ
	public static final int CHANGER_LEN_CHANGER				= 70;			// 釣銭機在高データ
	public static final int CHANGER_LEN_CHANGER_APL			= 10;			// 釣銭機在高データ(アプリ用)
	/**
	 * The first 42 bytes of the 70-byte stock payload hold fourteen 3-digit fields that must be
	 * digits; chgreadChanger folds them into the 10 slots of CHANGER_LEN_CHANGER_APL.
	 */
	public static final int CHANGER_LEN_CHANGER_CHKNUM		= 42;			// 釣銭機在高データ(数値チェック長)

	// データ長
	public static final int CHANGER_LEN_HEADEND			= 6;			// ヘッダ枠＋終端枠
	/**
	 * The payment payload is exactly this many ASCII digit bytes, copied into the frame after the
	 * three command bytes.
	 */
	public static final int CHANGER_LEN_PAYMENT			= 5;			// 釣銭機精査金種枚数送信コマンド

	// リジェクトステータスデータ
	public static final int CHANGER_REJECT_OFF				= 0;			// リジェクトなし
	/**
	 * Values produced by setReject from the ASCII flag bytes of the count reply: '0' gives OFF,
	 * '1' gives ON, any other byte gives ERROR.
	 */
	public static final int CHANGER_REJECT_ON				= 1;			// リジェクト発生
	public static final int CHANGER_REJECT_ERROR			= 2;			// リジェクト情報異常（取得自体がエラー）

	// 各種ステータスビット			
	public static final int CHANGER_UNIT_POFF_CON			= 2;			// 釣銭機*モード表示
	/**
	 * Unit modes for setUnitMode; setChangerCommand maps them to two ASCII digits, PON_CON to
	 * '0''0', POFF_CON to '1''0', PON_COFF to '0''1' and POFF_COFF to '1''1', so these constant
	 * values themselves are not sent.
	 */
	public static final int CHANGER_UNIT_PON_CON			= 1;			// 釣銭機*モード表示
	public static final int CHANGER_UNIT_PON_COFF			= 3;			// 釣銭機*モード表示
	public static final int CHANGER_UNIT_POFF_COFF			= 4;			// 釣銭機*モード表示

	// メンバ変数
	private int SerComFlag;							// シリアル通信フラグ
	/**
	 * Set to 1 only by setLog(CHANGER_LOG_ON); log and the frame dumps check it for 1, and chginit
	 * resets it to 0 together with SerComFlag.
	 */
	private int LogFlag;							// ログ出力フラグ
	/**
	 * Replaced by a new instance on each open call; the public methods use it only while
	 * SerComFlag is 1 and return -3 while it is 0.
	 */
	private SerialCom	SerCom;						// シリアル通信オブジェクト

	// 釣銭機通信エラーコード
	public static final int CHANGER_STAT_FORMAT	= -30;
	public static final int CHANGER_STAT_DC3		= -28;
	public static final int CHANGER_STAT_DC4		= -29;
	public static final int CHANGER_STAT_BEL		= -27;
	public static final int CHANGER_STAT_NAK		= -26;
	public static final int CHANGER_STAT_CAN		= -25;
	public static final int CHANGER_STAT_SUB		= -24;
	public static final int CHANGER_STAT_BS		= -23;
	public static final int CHANGER_STAT_LF		= -22;
	public static final int CHANGER_STAT_EM		= -21;
	public static final int CHANGER_STAT_ETB		= -20;

	/*************************************************************************************
	 *************************************************************************************
	 ** 関数名称：	Changer
	 **
	 ** 機能		：	コンストラクタ
	 **
	 ** 備考		：	なし
	 ************************************************************************************
	 ***********************************************************************************/
	//コンストラクタ
	public Changer()
	{
		// A new instance starts closed with logging off; open must succeed before the other public
		// calls do more than return -3 (or false from checkConnect).
		chginit();
	}

	/*************************************************************************************
	 *************************************************************************************
	 ** 関数名称：	chginit
	 **
	 ** 機能		：	初期化
	 **
	 ** 備考		：	なし
	 ************************************************************************************
	 ***********************************************************************************/
	private int chginit()
	{
		// Clearing SerComFlag marks the port closed for all public methods; LogFlag is cleared
		// too, so logging has to be switched on again after a close or a failed open.
		SerComFlag		= 0;
		LogFlag			= 0;

		return 0;
	}

	/*************************************************************************************
	 *************************************************************************************
	 ** 関数名称：	open
	 **
	 ** 機能		：	シリアル通信オープン
	 **
	 **	int portNo		：	ポート番号
	 ** int baudRate	：	通信速度
	 ** string portName	：	ポート名
	 **
	 ** 備考		：	なし
	 ************************************************************************************
	 ***********************************************************************************/
	public int open(int portNo, int baudRate, String portName)
	{
		int	ret;

		// COM 〜 オブジェクト生成
		SerCom = new SerialCom();

		// 指定ポートオープン
		ret = SerCom.open(portNo, baudRate, portName);
		// Any nonzero result from the port open is passed back unchanged and leaves the object
		// closed.
		if (ret != 0)
		{
			chginit();
			return ret;
		}

		// 通信設定
		if (!SerCom.connectCom(3, 8, 1, 0, 0))
		{
			// Both failure paths clear the open flag, so every later call returns -3 until open
			// succeeds. A connection-setup failure closes the port again and also returns -3.
			SerCom.close();
			chginit();
			return -3;
		}

		// Only from here do the public methods accept calls; the value returned is the 0 from the
		// port open.
		SerComFlag = 1;
		     
		return ret;
	}

	/*************************************************************************************
	 *************************************************************************************
	 ** 関数名称：	close
	 **
	 ** 機能		：	デバイスクローズ
	 **
	 ** 備考		：	なし
	 ************************************************************************************
	 ***********************************************************************************/
	public int close()
	{
		int			ret;

		// Closing an object that is not open returns -3 without any serial call.
		if (SerComFlag == 0)
		{
			return -3;
		}

		// 通信切断
		if (!SerCom.disconnectCom())
		{
			// After a failed disconnect the open flag stays set, so close can be tried again.
			return -2;
		}

		// ポートクローズ
		ret = SerCom.close();
		// The flags are reset only when the port close reports 0; any other result is returned and
		// the object still counts as open.
		if (ret == 0)
		{
			// 変数の初期化
			chginit();
		}

		return ret;
	}

	/*************************************************************************************
	 *************************************************************************************
	 ** 関数名称：	checkConnect
	 **
	 ** 機能		：	接続確認
	 **
	 ** 備考		：	なし
	 ************************************************************************************
	 ***********************************************************************************/
	public boolean checkConnect()
	{
		int		control;
		boolean	ret;

		// シリアル通信フラグをチェック
		if (SerComFlag == 0)
		{
			return false;
		}

		ret		= false;

		// シリアルデバイスの現在の状態を取得
		control	= SerCom.getControl();
		// A negative control value means the state could not be read and counts as not connected;
		// otherwise only the bit with value 2 decides the result.
		if (control < 0)
		{
			return ret;
		}

		// 接続確認
		if ((control & 2) == 2)
		{
			ret = true;
		}

		return ret;
	}

	/*************************************************************************************
	 *************************************************************************************
	 ** 関数名称：	getStatus
	 **
	 ** 機能		：	釣銭機状態取得
	 **
	 **	byte[] data	：	釣銭機状態格納アドレス
	 **
	 ** 備考		：	なし
	 ************************************************************************************
	 ***********************************************************************************/
	public int getStatus(byte[] data)
	{
		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (data.length < CHANGER_LEN_STATUS)
		{
			// The buffer needs room for all 51 status payload bytes, which chkChangerResponse
			// copies to data[0] through data[50] on success; the frame bytes around them are not
			// stored.
			return -1;
		}

		// ステータス取得
		return sendChanger(CHANGER_CMD_GETSTATUS, 0, data);
	}

	/*************************************************************************
	**
	** -- 動作モード設定コマンド処理 --
	**
	** Param	int mode		：モード（釣銭機収納モード精査開始／釣銭機収納モード精査終了／釣銭機収納モード錯除／釣銭機収納モード精査中断）
	**
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン　その他：通信エラー
	** 関数補足　　なし
	**
	*************************************************************************/
	public int setCountMode(int mode)
	{
		int				ret;
		
		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (mode != CHANGER_COUNT_START &&
			mode != CHANGER_COUNT_END   &&
			mode != CHANGER_COUNT_CANCEL&&
			mode != CHANGER_COUNT_STOP)
		{
			// Rejected before anything is sent, so setChangerCommand gets no unknown count mode
			// through this path.
			return -1;
		}
		
		// 起動制御
		ret		= sendChanger(CHANGER_CMD_SETCOUNTMODE, mode, null);
		
		return ret; 
	}
	/*****************************************************************************
	**
	** -- 釣銭機精査金種枚数読み込み処理 --
	**
	** Param	int[] change		：金種格納アドレス
	** 
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン　その他：通信エラー
	** 関数補足　　なし
	**
	*****************************************************************************/
	public int readCount(int[] change)
	{
		int				ret;
		byte[]			data;

		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (change.length < CHANGER_LEN_COUNT_APL)
		{
			// change needs 13 slots: ten counts, one slot set to 0 and two reject flags, as filled
			// by chgreadCount.
			return -1;
		}
		
		// Raw reply buffer for the full 35-byte count payload, parsed into change only when the
		// read returns 0.
		data	= new byte[CHANGER_LEN_COUNT];
	
		// 釣銭機精査金種枚数取得
		ret		= sendChanger(CHANGER_CMD_READCOUNT, 0, data);

		// 戻り値の変換
		if (ret == 0)
		{
			// 正常時
			chgreadCount(data,change);
		}
		else
		{
			// エラー時
			Arrays.fill(change, 0);
		}

		// On any nonzero result the whole of change has been zero-filled, not just its first 13
		// slots, so callers see no old counts.
		return ret; 
	}
	/*****************************************************************************
	**
	** -- 釣銭機精査金種枚数読み込み処理 --
	**
	** Param	byte[] data		：金種取得アドレス
	** 
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン　その他：通信エラー
	** 関数補足　　なし
	**
	*****************************************************************************/
	public int readCount(byte[] data)
	{
		int				ret;

		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (data.length < CHANGER_LEN_COUNT)
		{
			// Raw variant: the 35 payload bytes land unparsed in data[0] to data[34]; bytes past
			// index 34 are left as they were.
			return -1;
		}

		// 釣銭機精査金種枚数取得
		ret		= sendChanger(CHANGER_CMD_READCOUNT, 0, data);

		return ret; 
	}

	/*****************************************************************************
	**
	** -- 釣銭機 紙幣収納処理 --
	**
	** Param	int incost		：精査入金額(100000円以上はエラー)
	** 
	** 戻り値　　　int				0：正常終了			-1:パラメータ異常			-2：コマンド送信失敗
	** 				-3：未オープン	-6：釣銭機タイムアウト	-12：IO Error
	** 関数補足　　無し
	**
	*****************************************************************************/
	public int setPayment(int incost)
	{
		int				ret;
		byte[]			data;

		if (SerComFlag == 0)
		{
			return -3;
		}
		// Five-byte ASCII buffer that chgByte fills with the zero-padded amount, e.g. 2500 becomes
		// '0','2','5','0','0'.
		data = new byte[CHANGER_LEN_PAYMENT];

		// パラメータチェック
		if (incost >= CHANGER_MAX_PAYMENT)
		{
			// Amounts of 100000 or more would need six digits and are refused with -1.
			return -1;
		}

		if (chgByte(incost, data, CHANGER_LEN_PAYMENT) != true)
		{
			return -1;
		}

		// 起動制御
		ret = sendChanger(CHANGER_CMD_SETPAYMENT, 0, data);

		// The reply is a single byte, waited for up to 60 seconds (1200 polls of 50 ms); 0 means
		// the machine answered 0x06.
		return ret; 
	}
	/*****************************************************************************
	**
	** -- 釣銭機 紙幣収納処理 --
	**
	** Param	byte[] data		：精査入金額(数字5桁)
	** 
	** 戻り値　　　int				0：正常終了			-1:パラメータ異常			-2：コマンド送信失敗
	** 				-3：未オープン	-6：釣銭機タイムアウト	-12：IO Error
	** 関数補足　　無し
	**
	*****************************************************************************/
	public int setPayment(byte[] data)
	{
		int				ret;

		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (data.length < CHANGER_LEN_PAYMENT)
		{
			return -1;
		}

		// Only the first five bytes are checked and sent, so longer arrays are accepted and their
		// extra bytes ignored; a non-digit among the five gives -1 before anything is sent.
		if (chkNum(data, 0, CHANGER_LEN_PAYMENT) == false)
		{
			return -1;
		}


		// 起動制御
		ret = sendChanger(CHANGER_CMD_SETPAYMENT, 0, data);

		return ret; 
	}
	/*****************************************************************************
	**
	** -- 釣銭機在高読み込み処理 --
	**
	** Param	int change		：釣銭機在高格納アドレス
	** 
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン　その他：通信エラー
	** 関数補足　　なし
	**
	*****************************************************************************/
	public int	readChanger(int[] change)
	{
		int				ret;
		byte[]			data;

		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (change.length < CHANGER_LEN_CHANGER_APL)
		{
			// change needs 10 slots, filled by chgreadChanger from the 14 fields of the stock
			// payload.
			return -1;
		}
		
		data	= new byte[CHANGER_LEN_CHANGER];
	
		// 釣銭機在高取得
		ret	= sendChanger(CHANGER_CMD_READCHANGER, 0, data);

		// 戻り値の変換
		if (ret == 0)
		{
			// 正常時
			chgreadChanger(data,change);
		}
		else
		{
			// エラー時
			Arrays.fill(change, 0);
		}

		// As in readCount, a failed read zero-fills the whole array.
		return ret; 
	}
	/*****************************************************************************
	**
	** -- 釣銭機在高読み込み処理 --
	**
	** Param	byte[] data		：釣銭機在高取得アドレス
	** 
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン　その他：通信エラー
	** 関数補足　　なし
	**
	*****************************************************************************/
	public int readChanger(byte[] data)
	{
		int				ret;

		if (SerComFlag == 0)
		{
			return -3;
		}

		// パラメータチェック
		if (data.length < CHANGER_LEN_CHANGER)
		{
			// data needs room for all 70 stock payload bytes; only the first 42 are checked to be
			// digits before the copy.
			return -1;
		}

		// 釣銭機在高取得
		ret = sendChanger(CHANGER_CMD_READCHANGER, 0, data);

		return ret; 
	}
	/*****************************************************************************
	**
	** -- ログデータ出力のON/OFF --
	**
	** Param	int flag		：ONの時１ OFFの時２
	** 
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン
	** 関数補足　　なし
	**
	*****************************************************************************/

	public int setLog(int flag)
	{
		if (SerComFlag == 0)
		{
			return -3;
		}

		// Logging can be switched only while open; close or a failed open clears it again through
		// chginit.
		switch(flag)
		{
		case CHANGER_LOG_ON:
			LogFlag = 1;
			break;
		case CHANGER_LOG_OFF:
			LogFlag = 0;
			break;
		default:
			return -1;
		}

		return 0;
	}

	/*****************************************************************************
	**
	** -- 動作モード設定処理 --
	**
	** Param	int 	mode		：モード
	** 
	** 戻り値　　　int				0：正常終了		-1：パラメータ異常　-3：未オープン　その他：通信エラー
	** 関数補足　　なし
	**
	*****************************************************************************/
	public int setUnitMode(int mode)
	{
		int				ret;
		
		if (SerComFlag == 0)
		{
			return -3;
		}
		
		// パラメータチェック
		if (mode != CHANGER_UNIT_PON_CON &&
			mode != CHANGER_UNIT_POFF_CON &&
			mode != CHANGER_UNIT_PON_COFF&&
			mode != CHANGER_UNIT_POFF_COFF)
		{
			// Unknown modes are rejected here, so the frame built for this call always carries two
			// mode digits.
			return -1;
		}			
		
		// getResponseLength has no case for this command, so the reply is taken as one status
		// byte, with the default 1-second wait.
		ret = sendChanger(CHANGER_CMD_SETUNITMODE, mode, null);  
		
		return ret;
	}

	/*****************************************************************************
	**
	** -- 釣銭機への通信用電文の送信 --
	**
	** Param	int command：コマンド種別
	** 			int mode	：モード
	** 			byte[] data：コマンド送信データ／レスポンスデータ格納アドレス
	** 
	** 戻り値　　　int				0：正常終了(レスポンス：06H)
	** 							　その他エラー(注釈参照)
	** 関数補足　　パラメータ必要なし
	**
	*****************************************************************************/
	public int sendChanger(int command, int mode, byte[] data)
	{
		try {
			int len;
			int ret;
			byte[] commd;

			// Checked again because this method is public and can be called directly.
			if (SerComFlag == 0)
			{
				return -3;
			}

			// 64 bytes is far above the longest frame built here, 12 bytes for a payment (STX,
			// 0x11, three command bytes, five digits, ETX, checksum).
			commd = new byte[64];

			// コマンド設定
			len = setChangerCommand(command, mode, commd, data);
			// setChangerCommand returns 0 only for an unknown command selector.
			if (len == 0)
			{
				// コマンド設定エラー
				return -1;
			}
			
			// コマンド送信
			ret = SerCom.writeData(commd, len);
			// A failed write or a failed completion status returns -12 before any reply is read.
			if (ret != 0)
			{
				log("  writeData Error(serial)!!!");
				return -12;
			}
			ret = SerCom.getEndStatus();
			if (ret != 0)
			{
				log("  getEndStatus Error(serial)!!!");
				return -12;
			}

			// レスポンス処理
			return recvChanger(command, mode, data);
		} catch (Exception e) {
			// Any exception, for example from a data array that is too short or null where command
			// bytes are read or reply bytes stored, becomes -2; the public wrappers check lengths
			// first, but direct callers must size data themselves.
			return -2;
		}
	}
	/*****************************************************************************
	**
	** -- 金種枚数格納アレンジ処理(APLのみ) --
	**
	** Param	byte[] chk	：金種データ
	** 			int[] dat	：金種枚数
	** 
	** 戻り値　　　なし
	** 関数補足　　なし
	**
	*****************************************************************************/
	private boolean chgreadCount(byte[] chk,int[] dat)
	{
			
		// Fills dat[0] to dat[9] from ten three-digit fields in bytes 0 to 29; bytes 30 to 32 are
		// no count, so dat[10] is 0. Reject flags come from bytes 33 and 34, so dat needs at least
		// 13 slots.
		chgIntArrange(chk,0,3,dat,10);
		
		dat[10] = 0;
		dat[11] = setReject(chk[33]);
		dat[12] = setReject(chk[34]);
		return true;
	}
	/*****************************************************************************
	**
	** -- 釣銭機状態格納アレンジ処理(APLのみ) --
	**
	** Param	byte[] chk	：釣銭機データ
	** 			int[] dat	：在高格納アドレス
	** 
	** 戻り値　　　なし
	** 関数補足　　なし
	**
	*****************************************************************************/
	private boolean chgreadChanger(byte[] chk,int[] dat)
	{
		int	cnt;
		int[] tmp;

		// Intermediate store for the 14 fields, which chkChangerResponse has already checked to be
		// digits.
		tmp = new int[14];
		// Slots 0 to 3 are the sums of fields 0 to 3 and fields 4 to 7, e.g. fields 012 and 030
		// give 42; slots 4 to 9 copy fields 8 to 13 unchanged, so dat needs at least 10 slots.
		chgIntArrange(chk,0,3,tmp,14);

	    // 入出金金種データ
	    for(cnt = 0; cnt < 4; cnt++)
	    {
			// 現在の釣銭量
			dat[cnt] = tmp[cnt] + tmp[cnt + 4];
	    }

	   	// 在高金種データ
		for (cnt = 4; cnt < 10; cnt++)
		{
			dat[cnt] = tmp[cnt + 4];
		}
			
		return true;
	}
		/*****************************************************************************
		**
		** -- byte配列からInt配列へ格納アレンジ処理 --
		**
		** Param	byte[] src	：byte配列アドレス
		**			int stt	：開始オフセット
		** 			int size	：データ長
		** 			int[] dest	：格納先int配列
		** 			int count	：格納配列個数
		** 
		** 戻り値　　　なし
		** 関数補足　　なし
		**
		*****************************************************************************/
	private boolean chgIntArrange(byte[] src,int stt,int size,int[] dest,int count)
	{
		int cnt;
		
		// Reads count consecutive fields of size bytes from stt; e.g. stt 0, size 3 and count 2
		// turn '0','1','2','1','0','5' into 12 and 105, so src must hold stt + count * size bytes.
		for (cnt = 0; cnt < count; cnt++)
		{
			dest[cnt] = chgInt(src, stt + cnt * size, size);
		}
		return true;
	}
	
	/*****************************************************************************
	**
	** -- byteからInt値へ変換処理 --
	**
	** Param	byte[] data	：byte配列アドレス
	**			int offset	：開始オフセット
	** 			int len	：データ長
	** 
	** 戻り値　　　int		変換値（変換できない場合は0）
	** 関数補足　　なし
	**
	*****************************************************************************/
	private int chgInt(byte[] data, int offset, int len)
	{
		int	ret;
		
		ret	= 0;

		try {
			// Parses the field as decimal text in the platform default charset; leading zeros are
			// accepted ('007' gives 7), and a field that does not parse becomes 0 instead of an
			// error.
			ret	= Integer.parseInt(new String(data, offset, len));
		} catch (Exception e) {
			ret = 0;
		}

		return ret;
	}
	/*****************************************************************************
	**
	** -- byte配列へのInt配列のアレンジ格納処理(APLのみ) --
	**
	** Param	int[]	src	：Int配列アドレス
	**			byte[]	byt	：格納先byte配列アドレス
	** 			int		size：変換後byte配列長
	** 			int		write：格納先byte数
	** 			int		upper：変換前配列上限値
	** 
	** 戻り値　　　int				true：正常終了		false：異常終了
	** 関数補足　　なし
	**
	*****************************************************************************/
	private boolean chgByteArrange(int[] src, byte[] dest, int size, int write, int upper)
	{
		int		cnt;
		int		wcnt;
		int		val;
		byte[]	byt;

		// One scratch buffer is reused for every value; dest must hold write * size bytes, e.g.
		// src {5, 12} with size 3 and write 2 gives '005012'.
		byt		= new byte[size];
		wcnt	= 0 ;
		
		for( cnt = 0 ; cnt < write ; cnt++ )
		{
			// チェック
			val	= src[cnt];
			// A value at or above upper stops the conversion with false; bytes already copied for
			// earlier values stay in dest.
			if (val >= upper)
			{
				return false;
			}

			// Int値をByte値に変換
			if (chgByte(val, byt, size) != true)
			{
				return false;
			}
				
			System.arraycopy(byt, 0, dest, wcnt, size);
			wcnt	+= size ;
		}

		return true;

	}

	/*****************************************************************************
	**
	** -- Int値からbyteへの値アレンジ処理 --
	**
	** Param	int		val	: 変換値(int)
	**			byte[]	byt	: 格納先byte配列アドレス
	** 			int		sizebyte数
	** 			
	** 
	** 戻り値　　　int				true：正常終了		false：異常終了
	** 関数補足　　なし
	**
	*****************************************************************************/
	// valの値を文字列に変換してByteに変更する。
	// valが0x45の場合、69に変換され、ASCIIの'6'と'9'で送信される
	// (90の場合、ASCIIの'9''0'で送信される)
	private boolean chgByte(int val, byte[] byt, int size)
	{
		int		cnt;
		byte[]	convValue;
		String	ret;
		String	strSize;


		// byt must hold at least size bytes; otherwise nothing is written.
		if (byt.length < size)
		{
			return false;
		}

		// ex)"%02d"
		strSize	= String.format("%%0%dd", size);

		// Zero-padded to size digits. For example, 1500 with size 5 becomes "01500".
		// ex)Integer=21で"%02d"の場合は"21"
		ret		= String.format(strSize, val);

		convValue	= ret.getBytes();

		// Only the first size characters are copied; setPayment(int) keeps amounts below 100000 so
		// that they fit five digits.
		for (cnt = 0; cnt < size; cnt++)
		{
			byt[cnt]	= convValue[cnt];
		}

		return true;
	}

	/*****************************************************************************
	**
	** -- 釣銭機へ送信するコマンドの編集 --
	**
	** Param	int command	： コマンド種別
	**			int mode	： モード
	**			byte[] commd	： 送信電文格納アドレス
	**			byte[] data	： 送信データアドレス
	** 
	** 戻り値　　　int		   0：引数異常エラー	
	**							 0以外：実際の送信バイト数(STX,ETX,チェックサム含む)
	** 関数補足　　パラメータの必要なし
	**
	*****************************************************************************/
	private int setChangerCommand(int command, int mode, byte[] commd, byte[] data)
	{
		int cnt;
		int bcnt;
		int len;

		bcnt = 0;

		// Every frame starts with STX and 0x11 and, after the command bytes, ends with ETX and an
		// XOR checksum; e.g. the status request is 02 11 48 30 30 03 5A, where 5A =
		// 11^48^30^30^03.
		commd[bcnt++] = 02; /* STX */
		commd[bcnt++] = 0x11; /* NCB */

		switch (command)
		{
		case CHANGER_CMD_GETSTATUS:							// 釣銭機ステータス取得
			commd[bcnt++] = 0x48; /* Commnand ID */
			commd[bcnt++] = 0x30; /* */
			commd[bcnt++] = 0x30; /* */
			break;
		case CHANGER_CMD_SETCOUNTMODE:						// 釣銭機精査モード設定
			// The start mode sends a command of its own with four extra bytes; the other three
			// modes share a different command and differ only in its last byte.
			if (mode == CHANGER_COUNT_START)				// 釣銭機精査モード開始
			{
				commd[bcnt++] = 0x46; /* Commnand ID */
				commd[bcnt++] = 0x30; /* */
				commd[bcnt++] = 0x34; /* */
				commd[bcnt++] = 0x35;
				commd[bcnt++] = 0x30;
				commd[bcnt++] = 0x30;
				commd[bcnt++] = 0x30;
				break;
			}

			// 不正なモードはコマンド部なしで送信する
			if (mode != CHANGER_COUNT_END
				&& mode !=     CHANGER_COUNT_CANCEL
				&& mode != CHANGER_COUNT_STOP)
			{
				break;
			}

			commd[bcnt++] = 0x49; /* Commnand ID */
			commd[bcnt++] = 0x30; /* */
			commd[bcnt++] = 0x32; /* */
			commd[bcnt++] = 0x3e; /*  釣銭機精査 */
			switch (mode)
			{
			case CHANGER_COUNT_END:			// 釣銭機精査モード終了
				commd[bcnt++] = 0x3e;
				break;
			case CHANGER_COUNT_CANCEL:	// 釣銭機精査モード錯除
				commd[bcnt++] = 0x3d;
				break;
			case CHANGER_COUNT_STOP:		// 釣銭機精査モード中断
				commd[bcnt++] = 0x3c;
				break;
			}
			break;
		case CHANGER_CMD_READCOUNT:							// 精査枚数取得
			commd[bcnt++] = 0x6f; /* Commnand ID */
			commd[bcnt++] = 0x30; /* */
			commd[bcnt++] = 0x30; /* */
			break;
		case CHANGER_CMD_SETPAYMENT:						// 釣銭機 紙幣収納処理
			commd[bcnt++] = 0x21; /* Commnand ID */
			commd[bcnt++] = 0x30; /* */
			commd[bcnt++] = 0x35; /* */
			// Copies exactly five bytes from data without checking them; both public setPayment
			// methods check them first.
			for (cnt = 0; cnt < CHANGER_LEN_PAYMENT; cnt++)
			{
				commd[bcnt++] = data[cnt];
			}
			break;
		case CHANGER_CMD_READCHANGER:					// 釣銭機在高金種取得
			commd[bcnt++] = 0x22; /* Commnand ID */
			commd[bcnt++] = 0x30; /* */
			commd[bcnt++] = 0x30; /* */
			break;
		case CHANGER_CMD_SETUNITMODE:					// 動作モード設定処理

			commd[bcnt++] = 0x62; /* Commnand ID */
			commd[bcnt++] = 0x30; /* */
			commd[bcnt++] = 0x32; /* */

			switch (mode) 
			{
			case CHANGER_UNIT_PON_CON:
				commd[bcnt++] = 0x30;
				commd[bcnt++] = 0x30;								
				break;
			case CHANGER_UNIT_POFF_CON:	
				commd[bcnt++] = 0x31;
				commd[bcnt++] = 0x30;	
				break;	
			case CHANGER_UNIT_PON_COFF:	
				commd[bcnt++] = 0x30;
				commd[bcnt++] = 0x31;	
				break;
			case CHANGER_UNIT_POFF_COFF:	
				commd[bcnt++] = 0x31;
				commd[bcnt++] = 0x31;	
				break;
			// An unknown unit mode leaves only the three command bytes in the frame; setUnitMode
			// rejects such modes before sending.
			default:
				break;
			}

			break;
		default:
			// 0 tells sendChanger the selector is unknown, and nothing is sent.
			return 0;
		}
		
		// len counts the whole frame including the ETX and checksum still to be added; the ETX is
		// written before getBCC, so the checksum covers index 1 (0x11) through the ETX and leaves
		// out the STX.
		len = bcnt + 2;
		commd[bcnt++] = 03; /* ETX */
		commd[bcnt++] = getBCC(commd, 1, len);

		if( LogFlag == 1 )
		{
			String		wk;
			String		wk1;

			wk	= "Command:len=%d data=";
			
			wk1	= String.format(wk, len);

			// The dump includes the checksum byte, which is already written at this point.
			for (cnt = 0; cnt < len; cnt++)
			{
				wk	= "%02x ";
				wk1	+= String.format(wk, commd[cnt]);
			}

			log(wk1);
		}

		// Here bcnt equals len, the number of bytes that sendChanger writes.
		return bcnt;
	}

	/*****************************************************************************
	**
	** -- 釣銭機通信用チェックサムの計算 --
	**
	** Param	byte[] data	： データアドレス
	**			int offset	： 開始オフセット
	**			int len		： データ長
	** 
	** 戻り値　　　byte	チェックサム
	** 関数補足　　パラメータの必要なし
	**
	*****************************************************************************/
	private byte getBCC(byte[] data, int offset, int len)
	{
		int cnt;
		byte bcc;

		bcc = 0;
		// XORs from offset up to, but not including, index len - 1, so when len is the frame
		// length the final checksum slot is left out of its own sum.
		for (cnt = offset; cnt < len - 1; cnt++)
		{
			bcc ^= data[cnt];
		}
		return bcc;
	}

	/*****************************************************************************
	**
	** -- 釣銭機からのレスポンス受信 --
	**
	** Param	int command	： コマンド種別
	**			int mode	： モード
	**			byte[] data	： レスポンスデータ格納アドレス
	** 
	** 戻り値　　　int		   0：正常
	** 				   0以外:エラー
	** 関数補足　　パラメータの必要なし
	**
	*****************************************************************************/
	private int recvChanger(int command, int mode, byte[] data)
	{
		int				cnt;
		int				len;
		int				ret;
		int				readlen;
		int				reslen;
		int				timeout;
		
		byte[]	response;
		byte[]	recvData;
		
		// Only the first reslen bytes (at most 76) are kept; further bytes read in the same poll
		// are dropped.
		response = new byte[128];
		recvData = new byte[1300];
		
		reslen = getResponseLength(command);
		timeout = getResponseTimeout(command, mode);
		
		readlen			= 0;

		// Each poll reads what is available and then sleeps 50 ms, so timeout counts polls: 20 for
		// about one second, 1200 for about a minute.
		for (cnt = 0; cnt < timeout; cnt++)
		{
			ret	= SerCom.readData(recvData);
			if (ret > 0)
			{
				len	= reslen - readlen;
				// Caps the copy at the bytes still missing, so readlen never exceeds reslen.
				if (ret > len)
				{
					ret	= len;
				}
				System.arraycopy(recvData, 0, response, readlen, ret);
				readlen	+= ret;
				
				// レスポンスデータの受信終了チェック
				if (chkRecvEnd(command, response, readlen, reslen) == true)
				{
					// １バイトデータの場合
					if (reslen == 1)
					{
						// A one-byte command goes straight to the byte map, so a 0x10 here gives
						// CHANGER_STAT_FORMAT.
						return chk1byteResponse(command, response[0]);
					}

					// 複数バイトデータの場合
					return chkChangerResponse(command, response, readlen, reslen, data);
				}
			}else if (ret != 0) {
				// A negative read result ends the wait at once with -12; 0 only means nothing has
				// arrived yet.
				return -12;
			}
			sleep(50);
		}

		if (LogFlag == 1)
		{
			log("  Response Error(timeout)!!!");
		}
		// -6 when all polls pass without a complete reply.
		return	-6;
	}
	private int getResponseTimeout(int command, int mode)
	{
		int		ret;

		switch (command)
		{
		case CHANGER_CMD_SETCOUNTMODE:						// 釣銭機精査モード設定
			// 精査終了・錯除・中断は時間が掛かる
			if (mode == CHANGER_COUNT_END ||
				mode == CHANGER_COUNT_CANCEL ||
				mode == CHANGER_COUNT_STOP)
			{
				ret	= 60000;
			}
			else
			{
				ret	= 1000;
			}
			break;
		case CHANGER_CMD_SETPAYMENT:						// 釣銭機 紙幣収納処理
			ret	= 60000;
			break;
		default:
			// Status, stock, count and unit-mode commands all get one second.
			ret		= 1000;
			break;
		}

		// 待ち回数(50ms単位)に変換
		return ret / 50;
	}
	private boolean chkRecvEnd(int command, byte[] res, int readlen, int reslen)
	{
		boolean	ret;
		int		cmd;

		ret		= false;
		// res[0] is the first byte received for this command, since response is filled from index
		// 0.
		cmd		= res[0] & 0xff;

		// 規定長を読み込んだか、先頭が10H以外(1バイト応答)か
		if (readlen >= reslen || cmd != 0x10)
		{
			// A first byte other than 0x10 means the machine sent a single status byte instead of
			// a data frame, so reading stops even when reslen is larger.
			ret	= true;
		}

		return ret;
	}
	private int chk1byteResponse(int command, byte dat)
	{
		int		ret;

		// Only 0x06 means success; any other byte maps to a negative code.
		switch (dat & 0xff)
		{
		case 0x06:
			ret	= 0;
			break;
		case 0x07:
			ret	= CHANGER_STAT_BEL;
			break;
		case 0x08:
			ret	= CHANGER_STAT_BS;
			break;
		case 0x0A:
			ret	= CHANGER_STAT_LF;
			break;
		case 0x13:
			ret	= CHANGER_STAT_DC3;
			break;
		case 0x14:
			ret	= CHANGER_STAT_DC4;
			break;
		case 0x15:
			ret	= CHANGER_STAT_NAK;
			break;
		case 0x17:
			ret	= CHANGER_STAT_ETB;
			break;
		case 0x18:
			ret	= CHANGER_STAT_CAN;
			break;
		case 0x19:
			ret	= CHANGER_STAT_EM;
			break;
		case 0x1a:
			ret	= CHANGER_STAT_SUB;
			break;
		default:
			ret	= CHANGER_STAT_FORMAT;
			break;
		}

		if (LogFlag == 1)
		{
			String	wk;

			wk	= String.format("  1byte Response:response=%d", ret);
			log(wk);
		}

		return ret;
	}
	private int chkChangerResponse(int command, byte[] res, int readlen, int reslen, byte[] resdata)
	{
		int		cnt;
		int		len;
		int		cmdhead1;
		int		chgbcc;
		int 	rescmd;
		int 	recval;
		int 	ret;

		ret		= 0;

		// A leading 0x10 marks a data frame; any other first byte is handled as a one-byte status
		// reply.
		rescmd = res[0] & 0xFF;
		
		if (rescmd == 0x10)
		{
			if (readlen < reslen)
			{
				if (LogFlag == 1)
				{
					String	wk;

					wk	= "  Response Error(len)!!!:recvlen=%d, totallen=%d";
					wk	= String.format(wk, readlen, reslen);
					log(wk);
				}
				return CHANGER_STAT_FORMAT;
			}

			// The reply checksum covers res[2] up to the ETX at res[readlen - 2], leaving out 0x10
			// and STX, and must match the last byte.
			chgbcc	= getBCC(res, 2, readlen) & 0xff;

			if ((res[readlen - 1] & 0xff) != chgbcc)
			{
				if (LogFlag == 1)
				{
					String	wk;

					wk	= "  Response Error(bcc)!!!:bcc=%02x";
					wk	= String.format(wk, chgbcc);
					log(wk);
				}
				return CHANGER_STAT_FORMAT;
			}

			// Checks run in this order: length, checksum, STX, ETX, then the two header bytes for
			// the command; the first failure returns CHANGER_STAT_FORMAT.
			cmdhead1 = res[1] & 0xff;
			if (cmdhead1 != 0x02)
			{
				if (LogFlag == 1)
				{
					String wk;

					wk	= "  Response Error(STX)!!!:data=%02x";
					wk	= String.format(wk, cmdhead1);
					log(wk);
				}
				return CHANGER_STAT_FORMAT;
			}

			cmdhead1 = res[readlen - 2] & 0xff;
			if (cmdhead1 != 0x03)
			{
				if (LogFlag == 1)
				{
					String wk;

					wk	= "  Response Error(ETX)!!!:data=%02x";
					wk	= String.format(wk, cmdhead1);
					log(wk);
				}
				return CHANGER_STAT_FORMAT;
			}

			// Default payload length, used as it stands for status replies, which get no digit
			// check; the stock and count cases replace it.
			len = CHANGER_LEN_STATUS ;

			switch (command)
			{
			case CHANGER_CMD_GETSTATUS:														// ステータス取得
				cmdhead1 = res[2] & 0xff;
				if (cmdhead1 != 0x33)
				{
					if (LogFlag == 1)
					{
						String wk;

						wk	= "  Response Error(33H)!!!:data=%02x";
						wk	= String.format(wk, cmdhead1);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				cmdhead1 = res[3] & 0xff;
				if (cmdhead1 != 0x33)
				{
					if (LogFlag == 1)
					{
						String wk;

						wk	= "  Response Error(33H)!!!:data=%02x";
						wk	= String.format(wk, cmdhead1);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}
				break;
			case CHANGER_CMD_READCHANGER:														// 釣銭機在高取得
				cmdhead1 = res[2] & 0xff;
				if (cmdhead1 != 0x34)
				{
					if (LogFlag == 1)
					{
						String	wk;
						
						wk	= "  Response Error(34H)!!!:data=%02x";

						wk	= String.format(wk, cmdhead1);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				cmdhead1 = res[3] & 0xff;
				if (cmdhead1 != 0x36)
				{
					if (LogFlag == 1)
					{
						String	wk;
						
						wk	= "  Response Error(36H)!!!:data=%02x";

						wk	= String.format(wk, cmdhead1);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				len = CHANGER_LEN_CHANGER;

				if (chkNum(res, 4, CHANGER_LEN_CHANGER_CHKNUM) == false)
				{
					if (LogFlag == 1)
					{
						String	wk;

						wk	= "  Response Error:chkNum()!!!:len=%d";

						wk	= String.format(wk, len);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				break;
			case CHANGER_CMD_READCOUNT:															// 精査枚数取得
			// The count reply header is also required for any other multi-byte command.
			default:
				cmdhead1 = res[2] & 0xff;
				if (cmdhead1 != 0x32)
				{
					if (LogFlag == 1)
					{
						String wk;

						wk	= "  Response Error(32H)!!!:data=%02x";
						wk	= String.format(wk, cmdhead1);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				cmdhead1 = res[3] & 0xff;
				if (cmdhead1 != 0x33)
				{
					if (LogFlag == 1)
					{
						String wk;

						wk	= "  Response Error(33H)!!!:data=%02x";
						wk	= String.format(wk, cmdhead1);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				len = CHANGER_LEN_COUNT;

				if (chkNum(res, 4, CHANGER_LEN_COUNT_CHKNUM) == false)
				{
					if (LogFlag == 1)
					{
						String	wk;
						wk	= "  Response Error:chkNum()!!!:len=%d";

						wk	= String.format(wk, len);
						log(wk);
					}
					return CHANGER_STAT_FORMAT;
				}

				break;
			}

			// ステータスデータ取得
			for(cnt = 0 ; cnt < len ; cnt++)
			{
				// The payload starts after 0x10, STX and the two header bytes; e.g. for status,
				// res[4] to res[54] go to resdata[0] to resdata[50], and the ETX and checksum are
				// not copied.
				resdata[cnt]	= res[cnt+4];
			}

			if( LogFlag == 1 )
			{
				String	wk;
				String	wk1;

				wk	= "  Response SUCCESS:len=%d data=";
			
				wk1	= String.format(wk, len);

				for (cnt = 0; cnt < len; cnt++)
				{
					wk	= "%02x ";
					wk1	+= String.format(wk, resdata[cnt]);
				}

				log(wk1);
			}

		}else{
			recval	= res[0] & 0xFF;
			// A reply that did not start with 0x10 is mapped like any one-byte answer.
			ret		= chk1byteResponse(command, (byte)recval);
		}

		return ret;
	}

	private boolean chkNum(byte[] byt, int offset, int len)
	{
		boolean ret;
		int			cnt;
		int			data;

		ret		= true;
		// len becomes the end index, so the loop checks byt[offset] through byt[offset + len - 1];
		// a len of 0 checks nothing and returns true.
		len		+= offset;

		for (cnt = offset; cnt < len; cnt++)
		{
			data = byt[cnt] & 0xff;
			// Only ASCII '0' to '9' (0x30 to 0x39) pass; the first other byte ends the scan with
			// false.
			if (data > 0x39 || data < 0x30)
			{
				ret	= false;
				break;
			}
		}

		return ret;
	}

	/*************************************************************************************
	*************************************************************************************
	** 関数		:	setTime
	**
	** 機能		:	現在日時を設定
	**
	** 引数		:	設定先アドレス、オフセット
	** 備考		:	
	************************************************************************************
	***********************************************************************************/
	private boolean setTime(byte[] dest, int offset)
	{
		Calendar cal;
		int		year;
		int		month;
		int		day;
		int		hour;
		int		min;
		int		sec;

		// Uses the Asia/Tokyo time zone whatever the device default is.
		cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		cal.setTime(new Date());

		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);
		sec = cal.get(Calendar.SECOND);

		// 指定された場所に時間を設定
		byte[] temp;
		int cnt;

		// 年, 月, 日, 時, 分, 秒"%04d%02d%02d%02d%02d%02d"
		temp = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, min, sec).getBytes();

		// Copies 14 ASCII digits (four for the year, two for each other part); dest must hold
		// offset + 14 bytes.
		for (cnt = 0; cnt < 14; cnt++)
		{
			dest[offset + cnt]	= temp[cnt];
		}

		if( LogFlag == 1 )
		{
			String	wk;

			wk	= "  日時：%d年%d月%d日%d時%d分%d秒";
			
			wk	= String.format(wk, year, month, day, hour, min, sec);
			log(wk);
		}
			
		return true;
	}

	/*************************************************************************************
	*************************************************************************************
	** 関数		:	log
	**
	** 機能		:	ログ出力
	**
	** 引数		:	出力文字列
	** 備考		:	
	************************************************************************************
	***********************************************************************************/
	private void log(String str)
	{
		String szTime;
		String szLog;

		// Checked here as well, so calls without their own flag check, such as the write error
		// messages in sendChanger, write nothing while logging is off.
		if (LogFlag != 1)
		{
			return;
		}

		Calendar cal;
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;
		File file;

		cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		cal.setTime(new Date());

		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);
		sec = cal.get(Calendar.SECOND);

		// Appends to changer.log in /mnt/sdcard; the file is opened in append mode and closed
		// again for each line, so no handle is kept between calls.
		file = new File("/mnt/sdcard", "changer.log");
		try {
			FileOutputStream fileStream;
			PrintStream printStream;

			// Each line starts with the same 14-digit Tokyo timestamp as setTime, followed by a
			// colon.
			szTime = String.format("%04d%02d%02d%02d%02d%02d:", year, month, day, hour, min, sec);

			szLog = szTime + str;

			fileStream		= new FileOutputStream(file, true);
			printStream	= new PrintStream(fileStream);
			printStream.println(szLog);
			printStream.close();
			fileStream.close();

		} catch (Exception e) {
			// ログ出力エラーはスルーする。
			e.printStackTrace();
		}
	}

	private void sleep(long time)
	{
		try {
			// An interrupt only cuts this 50 ms pause short; the poll loop in recvChanger keeps
			// counting.
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	private int getResponseLength(int command)
	{
		int		reslen;

		// 1 means a single status byte; commands without a case here, such as the unit-mode
		// command, get that length too.
		reslen	= 1;

		switch( command )
		{
		case CHANGER_CMD_GETSTATUS:						//釣銭機ステータス取得
			// Reply length is the payload plus the 6 framing bytes of CHANGER_LEN_HEADEND (0x10,
			// STX, two header bytes, ETX, checksum). That gives 57 for status, 76 for the stock
			// read and 41 for the count read, all within the 128-byte response buffer.
			reslen = CHANGER_LEN_STATUS + CHANGER_LEN_HEADEND;
			break;
				
		case CHANGER_CMD_READCHANGER:						//釣銭機在高金種取得
			reslen = CHANGER_LEN_CHANGER + CHANGER_LEN_HEADEND;
			break;
				
		case CHANGER_CMD_SETPAYMENT:						//紙幣収納処理
		case CHANGER_CMD_SETCOUNTMODE:					//釣銭機精査モード設定
			reslen = 1;
			break;
				
		case CHANGER_CMD_READCOUNT:						//精査金種枚数取得
			reslen = CHANGER_LEN_COUNT + CHANGER_LEN_HEADEND;
			break;
				
		default:
			break;
				
		}

		return reslen;
	}

	private int setReject(byte val)
	{
		int valint;
		int ret;

		// Only ASCII '0' and '1' are recognised as flags.
		valint	= val & 0xff;

		switch(valint)
		{
		case	0x30:					// リジェクトなし
			ret	= CHANGER_REJECT_OFF;
			break;
		case	0x31:					// リジェクトあり
			ret	= CHANGER_REJECT_ON;
			break;
		default:																			// リジェクト情報異常（取得がエラー）
			ret	= CHANGER_REJECT_ERROR;
			break;
		}

		return ret;
	}
}
