package jp.co.dradania.vx.framework.device.lineprintertools;

/**
 * 文字コードテーブル(ページ)<br>
 * Each device maps a page to its own command code in mPageModeTbl.
 */
public enum PageMode {
    PAGEMODE_PC437,
    PAGEMODE_KANA,
    PAGEMODE_PC850,
    PAGEMODE_PC860,
    PAGEMODE_PC863,
    PAGEMODE_PC865,
    PAGEMODE_PC866,
    PAGEMODE_PC852,
    PAGEMODE_PC858,
    PAGEMODE_WPC1253,
    PAGEMODE_TIS620,
    PAGEMODE_PC737,
    PAGEMODE_PC862,
    PAGEMODE_WPC1257,
    PAGEMODE_771,
    PAGEMODE_PC720,
    PAGEMODE_USER
}
