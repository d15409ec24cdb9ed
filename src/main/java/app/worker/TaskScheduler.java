package app.worker;

/**
 * A Task management tool
 */
public interface TaskScheduler
{
    /**
     * In TaskQueue, start and reset return false when there was nothing to start or clear.
     */
    boolean start();
    
    void enqueue(Task task);
    
    boolean reset();
}
