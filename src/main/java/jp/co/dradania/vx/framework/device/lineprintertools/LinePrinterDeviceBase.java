package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ラインプリンタデバイスの基底クラス<br>
 * Holds the settings a printer model fills in (character set and page tables, feed lines,
 * printable characters) and the calls every printer connection implements.<br>
 * Error codes are 0 for success and negative otherwise (-2 not open).
 */
public abstract class LinePrinterDeviceBase {

    /** 国際文字セット */
    protected CharacterSet mCharacterSet = CharacterSet.CHARACTERSET_USA;

    /** 国際文字セットからプリンタのコマンド値への対応表 */
    protected Map<CharacterSet, Integer> mCharacterSetTbl = new HashMap<CharacterSet, Integer>();

    /** 文字コードテーブルからプリンタのコマンド値への対応表 */
    protected Map<PageMode, Integer> mPageModeTbl = new HashMap<PageMode, Integer>();

    /** カット前のフィードライン数 */
    protected int mFeedLines;

    /** 印字可能文字数と印字範囲 */
    protected int[] mLineChars;

    /** マルチバイト文字モード */
    protected MultiCharMode mMulticharMode = MultiCharMode.MULTICHARMODE_NONE;

    /** アプリが使う1行の文字数 (0: 指定なし) */
    protected int mWidth;

    /** 左マージン (ドット) */
    protected int mLeftMargin;

    /** 文字コード変換インスタンス (null: getConverterが生成する) */
    protected LinePrinterConvertBase mLinePrinterConvert;

    /** 最後に発生したエラーコード */
    protected int mLastError;

    /**
     * 最後に発生したエラーコードを返します。
     *
     * @return エラーコード
     */
    public int getLastError() {
        return mLastError;
    }

    /**
     * プリンタを開きます。
     *
     * @return エラーコード
     */
    public abstract int open();

    /**
     * プリンタを閉じます。
     *
     * @return エラーコード
     */
    public abstract int close();

    /**
     * プリンタの初期化用コマンドを送出します。
     */
    public abstract void init() throws IOException;

    /**
     * プリンタへデータを書き込みます。失敗したときはmLastErrorにエラーコードを残して例外を発生させます。
     *
     * @param data 書き込むデータ
     */
    public abstract void write(byte[] data) throws IOException;

    /**
     * プリンタのステータスを取得します。
     *
     * @return エラーコード
     */
    public abstract int getStatus();

    /**
     * 画像データをそのままプリンタに出力します。
     *
     * @param imageData 画像データ
     * @return エラーコード
     */
    public abstract int setImage(byte[] imageData);

    /**
     * プリンタの印字可能文字数、印字範囲の値を返します。
     */
    public abstract int[] getLineChars();

    /**
     * 文字コード変換のためのインスタンスを返します。
     */
    public abstract LinePrinterConvertBase getConverter();
}
