/*
 * Host stand-in (SDK): a platform error with its code; the message is the code's pattern filled
 * with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return args.length > 0 ? String.valueOf(args[0]) : null;
        }
        return args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
