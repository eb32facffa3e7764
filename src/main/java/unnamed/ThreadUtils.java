/*
 * Provides thread helpers. The first is a pool that runs tasks one at a time on a named thread
 * that exits when idle. The second runs a Callable on an executor and delivers its result to a
 * Consumer on the main looper. The third blocks on a Callable for a bounded time. Pool threads set
 * their Android priority as they begin running.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadUtils {

    public static ThreadPoolExecutor newThreadPool(String name, int priority, int idleTimeoutMillis) { // 结束后，线程全部终止
        NamedThreadFactory threadFactory = new NamedThreadFactory(name,priority);
        // With core size 0, a maximum of 1 and an unbounded queue, the pool never holds more than
        // one thread, since extra tasks wait in the queue and run in submission order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, idleTimeoutMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(), threadFactory);

        // Core threads are allowed to time out, which requires a keep-alive above zero, so
        // idleTimeoutMillis must be positive or the pool rejects it.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static <T> void executeWithCallback(final Executor executor, final Callable<T> callable, final Consumer<T> callback) {

        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new CallbackRunnable<>(handler, callable, callback));
    }

    public static class CallbackRunnable<T> implements Runnable {

        public Callable<T> callable;
        public Consumer<T> callback;
        public Handler handler;

        public CallbackRunnable(Handler handler, Callable<T> callable, Consumer<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {

            T result = null;
            try {
                // Any exception from the callable is swallowed and the callback still runs with
                // null, so a failure looks the same as a null result.
                result = callable.call();
            } catch (Exception ignored) {
            }

            final T data = result;
            final Consumer<T> callback = this.callback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(data);
                }
            });
        }
    }

    /**
     * A convenience class for naming our {@link Thread}s.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        public String name;
        public int priority;

        public NamedThreadFactory(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, name, priority);
        }

        public static class PriorityThread extends Thread {

            public final int priority;

            public PriorityThread(Runnable runnable, String name, int priority) {
                super(runnable, name);
                this.priority = priority;
            }

            @Override
            public void run() {
                // setThreadPriority without a thread id applies to the calling thread, so it must
                // run here on the new thread, not in the constructor; it expects Android priority
                // values, not Java's 1–10 scale.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        }
    }










    //callable 可以返回。runable不可以
    public static <T>
    T callWithTimeout(ExecutorService executorService, Callable<T> callable, int timeoutMillis) throws InterruptedException {

        // The caller blocks for at most timeoutMillis while the task runs on the given executor.
        Future<T> future = executorService.submit(callable);  //异步提交
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A failure inside the callable is rethrown unchecked, with the cause preserved.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            // A timeout is reported as InterruptedException("timeout"); the future is not
            // cancelled, so the task may keep running.
            throw new InterruptedException("timeout");
        }
    }
}
