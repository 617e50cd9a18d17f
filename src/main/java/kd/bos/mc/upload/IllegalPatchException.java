/*
 * Unchecked exception for a patch that cannot be accepted, built from a message or a cause.
 */
package kd.bos.mc.upload;

public class IllegalPatchException extends RuntimeException {

	private static final long serialVersionUID = 1999174812346714591L;

	public IllegalPatchException(String message) {
        super(message);
    }

    public IllegalPatchException(Throwable ex) {
        super(ex);
    }
}
