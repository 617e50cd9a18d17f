package kd.bos.mc.upgrade;

/**
 * Unchecked failure of an upgrade step; the message is shown to the user.
 */
public class UpdateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
