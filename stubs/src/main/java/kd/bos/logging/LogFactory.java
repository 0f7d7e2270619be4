// Stand-in for the platform's LogFactory: logs go to standard error.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return message -> System.err.println("WARN " + owner.getSimpleName() + ": " + message);
    }
}
