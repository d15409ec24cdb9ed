/*
 * Factory interface that returns a new ExecutorService built with the given thread factory for the
 * given PowerMode.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Creates the executors handed out by ExecutorSupplier.
 */
public interface ExecutorProvider {

    ExecutorService newExecutor(ThreadFactory factory, PowerMode powerMode);
}
