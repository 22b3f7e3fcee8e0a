package cz.quadero.taxguru.desktop.enums;

/**
 * State of a document: INSERTED waits for accounting; the server sets IN_ACCOUNTING or
 * ERROR_IN_ACCOUNTING when the accounting program accepted or rejected it.
 */
public enum TaxDocumentStatus {
    INSERTED,
    IN_ACCOUNTING,
    ERROR_IN_ACCOUNTING
}
