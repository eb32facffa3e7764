package unnamed;

/**
 * Dispatches code to be run on different threads.
 */
public abstract class ThreadDispatcher {
    /**
     * Queue up the given code to be run on the main thread.
     * @param codeToRun The code to run.
     */
    public abstract void postToMainThread(final Runnable codeToRun);
    /**
     * Tells whether the calling thread is the main thread; each implementation decides how to
     * detect it.
     */
    public abstract boolean isOnMainThread();
    /**
     * Queue up the given code to be run in the background.
     * @param codeToRun The code to run.
     */
    public abstract void executeInBackground(Runnable codeToRun);
}
