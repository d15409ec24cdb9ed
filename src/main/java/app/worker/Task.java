package app.worker;

/**
 * A unit of work that can be executed and stopped.
 */
public interface Task
{
    /**
     * Runs the task and returns its result
     */
	byte[] execute();

	/**
	 * Aborts the current task
	 */
	boolean stop();
}
