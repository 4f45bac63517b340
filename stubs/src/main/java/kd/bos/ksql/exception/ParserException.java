/*
 * Host stand-in (SDK): a KSQL statement that does not parse.
 */
package kd.bos.ksql.exception;

public class ParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}
