package jp.co.dradania.vx.framework.device.lineprintertools;

/**
 * マルチバイト文字モード<br>
 * MULTICHARMODE_NONE prints single-byte text only.
 */
public enum MultiCharMode {
    MULTICHARMODE_NONE,
    MULTICHARMODE_JISKANJI,
    MULTICHARMODE_SHIFTJIS,
    MULTICHARMODE_BIG5,
    MULTICHARMODE_TIS620
}
