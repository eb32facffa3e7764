package unnamed;

import java.util.concurrent.Executor;

/**
 * An abstraction around something that can run Tasks.
 */
public interface TaskExecutor {
    /**
     *
     * @return an Executor which can run Tasks.
     */
    Executor getExecutor();

    /**
     * Runs a Task.
     *
     * @param runnable The task to run
     */
    void execute(Runnable runnable);

    /**
     * Returns the SerialTaskRunner of this executor.
     *
     * @return a SerialTaskRunner
     */
    SerialTaskRunner getTaskRunner();
}
