package cz.quadero.taxguru.desktop.exception;

/**
 * The TaxGuru server refused the user, or no user is logged in.
 */
public class CoreUnauthorizedException extends CoreException {

    public CoreUnauthorizedException(String message) {
        super(message);
    }

    public CoreUnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
