/*
 * Host stand-in (SDK): the platform error codes the code and the stand-in raise.
 */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode methodInvocation = new ErrorCode("bos.methodInvocation", "%s");
    public static final ErrorCode redisCacheOverMaxSize = new ErrorCode("bos.redisCacheOverMaxSize", "%s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sQLRWTimeOut", "%s");
    public static final ErrorCode sql = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");

    private BosErrorCode() {
    }
}
