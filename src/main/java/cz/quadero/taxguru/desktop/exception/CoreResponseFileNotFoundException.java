package cz.quadero.taxguru.desktop.exception;

/**
 * The accounting program wrote no response file.
 */
public class CoreResponseFileNotFoundException extends CoreException {

    public CoreResponseFileNotFoundException(String message) {
        super(message);
    }
}
