package kd.bos.mc.filter;

/**
 * A check before an upgrade failed; the message says why.
 */
public class ValidateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidateException(String message) {
        super(message);
    }
}
