/*
 * Host stand-in (SDK): loggers that write to standard error (debug is left out).
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String message, Throwable t) {
                System.err.println(level + " " + name + ": " + message + (t == null ? "" : " (" + t + ")"));
            }

            @Override
            public void debug(String message) {
            }

            @Override
            public void info(String message) {
                write("INFO", message, null);
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            @Override
            public void warn(Throwable t) {
                write("WARN", "", t);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", "", t);
            }

            @Override
            public void error(String message, String detail) {
                write("ERROR", message + " " + detail, null);
            }
        };
    }
}
