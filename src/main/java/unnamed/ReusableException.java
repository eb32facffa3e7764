/*
 * Hands out one shared exception with an empty stack trace, or a fresh instance whenever
 * IN_SUREFIRE_RUN is true.
 */
package unnamed;

public final class ReusableException extends StacklessException {

    public static final ReusableException instance = new ReusableException();

    static {
        instance.setStackTrace(EMPTY_STACK_TRACE);
    }

    public static ReusableException getInstance() {
        return IN_SUREFIRE_RUN ? new ReusableException() : instance;
    }
}
