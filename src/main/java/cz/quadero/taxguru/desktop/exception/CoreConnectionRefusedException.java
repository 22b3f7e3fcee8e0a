package cz.quadero.taxguru.desktop.exception;

/**
 * The TaxGuru server could not be reached.
 */
public class CoreConnectionRefusedException extends CoreException {

    public CoreConnectionRefusedException(String message, Throwable cause) {
        super(message, cause);
    }
}
