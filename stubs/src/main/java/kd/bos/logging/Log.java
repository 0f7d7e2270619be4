// Stand-in for the platform's Log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Object... args);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);
}
