// Stand-in for the platform's KDBizException: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
