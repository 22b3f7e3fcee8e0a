package cz.quadero.taxguru.desktop.enums;

/**
 * Type of a document.
 */
public enum TaxDocumentType {
    INVOICE,
    RECEIPT
}
