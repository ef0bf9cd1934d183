package jp.co.dradania.vx.framework.device.lineprintertools;

/**
 * 国際文字セット<br>
 * Each device maps a set to its own command code in mCharacterSetTbl.
 */
public enum CharacterSet {
    CHARACTERSET_USA,
    CHARACTERSET_FRANCE,
    CHARACTERSET_GERMANY,
    CHARACTERSET_UK,
    CHARACTERSET_DENMARK,
    CHARACTERSET_SWEDEN,
    CHARACTERSET_ITALY,
    CHARACTERSET_SPAIN,
    CHARACTERSET_JAPAN,
    CHARACTERSET_NORWAY,
    CHARACTERSET_DENMARK2,
    CHARACTERSET_SPAIN2,
    CHARACTERSET_LATINAMERICA,
    CHARACTERSET_KOREA
}
