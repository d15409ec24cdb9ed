/*
 * Two power modes that are passed, along with a thread factory, to ExecutorProvider.newExecutor.
 */
package app.executor;

public enum PowerMode {

    LOW_POWER,

    HIGH_SPEED
}
