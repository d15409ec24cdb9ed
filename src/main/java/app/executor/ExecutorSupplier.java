/*
 * Hands out ExecutorService instances through a replaceable static provider, with
 * ThreadPoolProvider as the default. The default builds a pool whose core and maximum sizes are
 * equal and whose work queue is unbounded. Idle threads exit after 60 seconds, and the pool is
 * wrapped so that callers cannot reconfigure it.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorSupplier {

    // the Provider implementing the DEFAULT ExecutorService's
    public static final ExecutorProvider DEFAULT_PROVIDER = new ThreadPoolProvider();
    /**
     * Declared volatile so that a provider assigned on one thread is seen by other threads that
     * call getProvider.
     */
    public static volatile ExecutorProvider provider = DEFAULT_PROVIDER;

    public static ExecutorProvider getProvider() {
        return provider;
    }

    public static class ThreadPoolProvider implements ExecutorProvider {

        @Override
        public ExecutorService newExecutor(ThreadFactory factory, PowerMode powerMode) {
            // Every executor from this entry point has exactly one worker thread.
            return createExecutor(1, factory, powerMode);
        }

        public ExecutorService createExecutor(int numOfThreads, ThreadFactory threadFactory,
                                              PowerMode mode)
        {
            ThreadPoolExecutor executor = new ThreadPoolExecutor (
                    numOfThreads, numOfThreads, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory
            );
            // When core size equals maximum size, core threads would otherwise never exit; with
            // this set, an idle pool drops to zero threads after 60 seconds.
            executor.allowCoreThreadTimeOut(true); // threads are now timing out
            // The wrapper hides ThreadPoolExecutor's setters, so the pool size and timeout cannot
            // be changed after creation.
            return Executors.unconfigurableExecutorService(executor);
        }

    }
}
