package cz.quadero.taxguru.desktop.enums;

/**
 * Kind of document that Money S3 imports by its own function.
 */
public enum MoneyImportType {
    INVOICE,
    RECEIPT,
    OBLIGATION
}
