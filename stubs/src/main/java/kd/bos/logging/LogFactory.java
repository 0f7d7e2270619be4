// Stand-in for the platform's LogFactory: warnings and errors go to standard error, info is dropped.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void error(String message, Throwable throwable) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + " " + throwable);
            }

            @Override
            public void error(Throwable throwable) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + throwable);
            }
        };
    }
}
