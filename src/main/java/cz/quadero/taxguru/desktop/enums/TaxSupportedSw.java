package cz.quadero.taxguru.desktop.enums;

/**
 * Accounting software an accountant works with.
 */
public enum TaxSupportedSw {
    POHODA,
    POHODA_SQL,
    POHODA_E1,
    MONEYS3,
    ISDOC
}
