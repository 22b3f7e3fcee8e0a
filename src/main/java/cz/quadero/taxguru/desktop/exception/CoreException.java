/*
 * Unchecked base of the program's failures. The login form shows its message as is, and
 * SyncDocumentTask turns it into a per-client error row.
 */
package cz.quadero.taxguru.desktop.exception;

/**
 * Unchecked wrapper of the program's failures.
 */
public class CoreException extends RuntimeException {

    public CoreException(String message) {
        super(message);
    }

    public CoreException(Throwable cause) {
        super(cause);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
