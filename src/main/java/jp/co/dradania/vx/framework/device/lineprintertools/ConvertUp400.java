package jp.co.dradania.vx.framework.device.lineprintertools;

import java.nio.charset.Charset;

/**
 * UP-400系プリンタ用の文字コード変換クラス<br>
 * The printer takes text in the code set that initCmd selects, so the text is encoded in the
 * matching charset; characters the charset lacks become '?'.
 */
public class ConvertUp400 extends LinePrinterConvertBase {

    /**
     * コンストラクタ
     *
     * @param charSet 変換後の文字コード名 ("ISO-8859-1", "MS932", "GB2312", "BIG5", "TIS620")
     */
    public ConvertUp400(String charSet) {
        super(charSet);
    }

    @Override
    public byte[] convert(String text) {
        return text.getBytes(Charset.forName(mCharSet));
    }
}
