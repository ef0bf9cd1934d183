/*
 * Abstract base for one line-printer model that fills the inherited lookup tables and line-width
 * settings in its constructor, builds the byte sequence that resets the printer's modes, and picks
 * a text converter by multibyte mode. initCmd reads mMulticharMode, mLineChars and mWidth, so
 * those must hold their final values before it is called. It also writes the computed left margin
 * back into mLeftMargin. Subclasses supply the transport that sends these bytes.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.ByteArrayOutputStream;

/**
 * DeviceUp400クラス
 */
public abstract class DeviceUp400 extends LinePrinterDeviceBase {

    // コマンド
    private static final byte ESC = 0x1B;
    /**
     * Control bytes used as command prefixes in initCmd; they are private, so a subclass that
     * builds commands declares its own copies.
     */
    private static final byte GS = 0x1D;
    private static final byte FS = 0x1C;


    /**
     * コンストラクタ
     */
    public DeviceUp400() {

        // 文字コード
        mCharacterSet = CharacterSet.CHARACTERSET_USA;
        // Each character set maps to a device code; codes run 0 to 13 in the order listed, and the
        // default set chosen just above has code 0.
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_USA, 0);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_FRANCE, 1);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_GERMANY, 2);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_UK, 3);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK, 4);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SWEDEN, 5);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_ITALY, 6);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN, 7);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_JAPAN, 8);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_NORWAY, 9);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK2, 10);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN2, 11);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_LATINAMERICA, 12);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_KOREA, 13);

        // ページモード
        mPageModeTbl.put(PageMode.PAGEMODE_PC437, 0x00);
        mPageModeTbl.put(PageMode.PAGEMODE_KANA, 0x01);
        mPageModeTbl.put(PageMode.PAGEMODE_PC850, 0x02);
        mPageModeTbl.put(PageMode.PAGEMODE_PC860, 0x03);
        mPageModeTbl.put(PageMode.PAGEMODE_PC863, 0x04);
        mPageModeTbl.put(PageMode.PAGEMODE_PC865, 0x05);
        mPageModeTbl.put(PageMode.PAGEMODE_PC866, 0x11);
        mPageModeTbl.put(PageMode.PAGEMODE_PC852, 0x12);
        mPageModeTbl.put(PageMode.PAGEMODE_PC858, 0x13);
        mPageModeTbl.put(PageMode.PAGEMODE_WPC1253, 0x18);
        mPageModeTbl.put(PageMode.PAGEMODE_TIS620, 0x1A);
        mPageModeTbl.put(PageMode.PAGEMODE_PC737, 0x1D);
        mPageModeTbl.put(PageMode.PAGEMODE_PC862, 0x20);
        mPageModeTbl.put(PageMode.PAGEMODE_WPC1257, 0x2E);
        mPageModeTbl.put(PageMode.PAGEMODE_771, 0x2F);
        mPageModeTbl.put(PageMode.PAGEMODE_PC720, 0x32);
        mPageModeTbl.put(PageMode.PAGEMODE_USER, 0xFF);

        // フィードライン数
        mFeedLines = 5;

        // 印字可能文字数と印字範囲
        mLineChars = new int[2];
        // Index 0 (44) is the value initCmd compares against mWidth when centring; index 1 holds
        // 64 and is returned unchanged by getLineChars.
        mLineChars[0] = 44;
        mLineChars[1] = 64;
    }

    /**
     * プリンタの初期化用コマンドを生成します。
     * @return 初期化用コマンド
     */
    protected byte[] initCmd() {

        // ByteArrayOutputStream.write(int) keeps only the low eight bits of its argument, so each
        // value written here, 0xFF included, becomes one byte; toByteArray returns them in write
        // order.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(ESC);
        buffer.write(0x40);
        buffer.write(GS);
        buffer.write(0x50);
        buffer.write(0x00);
        buffer.write(0x00);
        buffer.write(GS);
        buffer.write(0x61);
        buffer.write(0x00);

        //********** 文字セット **********
        if (mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI) { // JIS漢字の場合
            buffer.write(ESC);
            buffer.write(0x52);
            buffer.write(0x00);
            buffer.write(ESC);
            buffer.write(0x74);
            buffer.write(0x13);
            buffer.write(FS);
            buffer.write(0x43);
            buffer.write(0x00);
            buffer.write(FS);
            buffer.write(0x26);
        } else if (mMulticharMode == MultiCharMode.MULTICHARMODE_BIG5) { // CP950
            buffer.write(ESC);
            buffer.write(0x52);
            buffer.write(0x00);
            buffer.write(ESC);
            buffer.write(0x74);
            buffer.write(0x13);
            buffer.write(FS);
            buffer.write(0x43);
            buffer.write(0x00);
            buffer.write(FS);
            buffer.write(0x26);
        } else if (mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS) { // CP932
            buffer.write(ESC);
            buffer.write(0x52);
            buffer.write(0x08);
            buffer.write(ESC);
            buffer.write(0x74);
            buffer.write(0x01);
            buffer.write(FS);
            buffer.write(0x43);
            buffer.write(0x01);
            buffer.write(FS);
            buffer.write(0x2E);
        } else if (mMulticharMode == MultiCharMode.MULTICHARMODE_TIS620) { // TIS620
            buffer.write(ESC);
            buffer.write(0x52);
            buffer.write(0x00);
            buffer.write(ESC);
            buffer.write(0x74);
            buffer.write(0x1A);
            buffer.write(FS);
            buffer.write(0x2E);
        } else { // 上記以外の場合
            buffer.write(ESC);
            buffer.write(0x52);
            buffer.write(0x00);
            buffer.write(ESC);
            buffer.write(0x74);
            buffer.write(0x13);
            buffer.write(FS);
            buffer.write(0x2E);
        }

        //********** 文字サイズ **********
        buffer.write(GS);
        buffer.write(0x21);
        buffer.write(0x00);

        //********** 強調モード **********
        buffer.write(ESC);
        buffer.write(0x45);
        buffer.write(0x00);

        //********** 下線モード **********
        buffer.write(ESC);
        buffer.write(0x2D);
        buffer.write(0x00);

        //********** 白黒反転 **********
        buffer.write(GS);
        buffer.write(0x42);
        buffer.write(0x00);

        //********** 左マージン **********
        int margin = 0;
        mLeftMargin = margin;
        // Centring applies only when both values are non-zero and the line holds more characters
        // than mWidth; half the surplus is scaled by 13 per character. Example: mLineChars[0] = 44
        // and mWidth = 40 give (44 - 40) / 2 = 2, then 2 * 13 = 26.
        if ((mLineChars[0] != 0) && (mWidth != 0)) {
            if (mLineChars[0] > mWidth) {
                margin = (mLineChars[0] - mWidth) / 2;

                margin *= 13;
                mLeftMargin = margin;
            }
        }
        buffer.write(GS);
        buffer.write(0x4C);
        // The margin goes out as two bytes, low byte first, clamped to 0..65535. Example: 26 sends
        // 26, 0; 300 sends 300 % 256 = 44, then 300 / 256 = 1.
        if (margin <= 0) {
            buffer.write(0x00);
            buffer.write(0x00);
        } else if (65535 <= margin) {
            buffer.write(0xFF);
            buffer.write(0xFF);
        } else {
            buffer.write(margin % 256);
            buffer.write(margin / 256);
        }

        //********** フォント **********
        buffer.write(ESC);
        buffer.write(0x4D);
        buffer.write(0x00);

        return buffer.toByteArray();
    }

    /********************************************
     * オーバーライド
     *********************************************/
    /*
     * このインスタンスが保持する、プリンタの印字可能文字数、印字範囲の値を返します。
     */
    @Override
    public int[] getLineChars() {
        return mLineChars;
    }

    /*
     * 文字コード変換のためのインスタンスを返します。
     * 保持するインスタンスがない場合は、マルチバイト文字モードに応じた文字コードで新しいインスタンスを生成します。
     */
    @Override
    public LinePrinterConvertBase getConverter() {

        // mLinePrinterConvert is only read here; a newly built ConvertUp400 is returned without
        // being stored, so each call while the field is null constructs another one.
        LinePrinterConvertBase converter = mLinePrinterConvert;
        if (converter == null) {
            String charSet;
            // The charset name handed to ConvertUp400 follows mMulticharMode, and any mode not
            // listed falls back to ISO-8859-1.
            switch (mMulticharMode) {
                case MULTICHARMODE_JISKANJI:
                    charSet = "GB2312";
                    break;

                case MULTICHARMODE_SHIFTJIS:
                    charSet = "MS932";
                    break;

                case MULTICHARMODE_BIG5:
                    charSet = "BIG5";
                    break;

                case MULTICHARMODE_TIS620:
                    charSet = "TIS620";
                    break;

                default:
                    charSet = "ISO-8859-1";
                    break;
            }

            converter = new ConvertUp400(charSet);
        }

        return converter;
    }    
    
}
