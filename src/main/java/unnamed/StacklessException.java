package unnamed;

/**
 * Base exception that never records a stack trace.
 */
public abstract class StacklessException extends Exception {

    /** True when running under the Surefire test runner. */
    public static final boolean IN_SUREFIRE_RUN = System.getProperty("surefire.test.class.path") != null;
    public static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    public StacklessException() {
        super();
    }

    public StacklessException(Throwable cause) {
        super(cause);
    }

    /**
     * Skips capturing the stack trace.
     */
    @Override
    public final synchronized Throwable fillInStackTrace() {
        // Not calling super keeps the trace empty and saves the stack walk on every construction.
        // Throwable's constructors ignore the returned value.
        return null;
    }
}
