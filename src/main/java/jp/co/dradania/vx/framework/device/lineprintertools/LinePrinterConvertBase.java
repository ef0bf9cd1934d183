package jp.co.dradania.vx.framework.device.lineprintertools;

/**
 * 文字コード変換の基底クラス<br>
 * Turns the text to print into the bytes a printer takes.
 */
public abstract class LinePrinterConvertBase {

    /**
     * 変換後の文字コード名 (Java charset name)
     */
    protected final String mCharSet;

    /**
     * コンストラクタ
     *
     * @param charSet 変換後の文字コード名
     */
    public LinePrinterConvertBase(String charSet) {
        mCharSet = charSet;
    }

    /**
     * 文字列をプリンタへ送るバイト列に変換します。
     *
     * @param text 印字する文字列
     * @return 変換後のバイト列
     */
    public abstract byte[] convert(String text);
}
