package cz.quadero.taxguru.desktop.enums;

/**
 * Carried in TaxDocumentDto as the server sends it; the program reads no value of it.
 */
public enum TaxDocumentSource {
}
