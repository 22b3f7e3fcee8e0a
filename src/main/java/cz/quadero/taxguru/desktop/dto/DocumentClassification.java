package cz.quadero.taxguru.desktop.dto;

/**
 * Classification of a document that decides how Money S3 imports it.
 */
public enum DocumentClassification {
    OTHER_OBLIGATIONS,
    EXPENSE_RECEIPT
}
