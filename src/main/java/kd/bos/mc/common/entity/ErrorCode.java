package kd.bos.mc.common.entity;

/**
 * Result of a failed check: a code such as "MC-003-001" and the message shown for it.
 */
public class ErrorCode {

    private final String errorCode;
    private final String message;
    private final String solution;

    public ErrorCode(String errorCode, String message) {
        this(errorCode, message, "");
    }

    public ErrorCode(String errorCode, String message, String solution) {
        this.errorCode = errorCode;
        this.message = message;
        this.solution = solution;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message as stored with a check result; never null.
     */
    public String getFormatMessage() {
        return message == null ? "" : message;
    }

    public String getSolution() {
        return solution == null ? "" : solution;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
