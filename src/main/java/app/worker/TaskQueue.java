/*
 * Runs queued tasks one at a time, in insertion order, on a single worker thread started by start.
 * The loop takes the head task, executes it outside the lock, then removes it; once the list is
 * empty it calls stopAll, which ends the loop. Exceptions thrown by tasks are swallowed, so one
 * failure does not stop the queue.
 */
package app.worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of a TaskScheduler
 */
public class TaskQueue implements TaskScheduler
{
	public boolean running = false;
	public List<Task> tasks = new ArrayList<Task>();
	public Thread thread = null;
	public Runnable loop;
	
	public TaskQueue()
	{
		loop = new Runnable()
		{
			@Override
			public void run()
			{
				while (isRunning())
				{
					Task t = null;
					synchronized (getTasks())
					{
						if (getTasks().size() > 0)
							t = getTasks().get(0);
						else
							stopAll();
					}
					if (t != null)
					{
						try
						{
							t.execute();
						}
						catch (Throwable e)
						{}
						synchronized (getTasks())
						{
							// stopAll or reset may have cleared the list during execute, so a task
							// is removed only if it is still at the head.
							if (!getTasks().isEmpty() && getTasks().get(0) == t)
								getTasks().remove(0);
						}
					}
				}
			}
		};
	}

	public List<Task> getTasks()
	{
		synchronized(tasks)
		{
			// Returns the shared list itself; callers lock on it for compound steps, as the loop
			// does.
			return tasks;
		}
	}

	public boolean isRunning()
	{
		synchronized (tasks)
		{
			return this.running;
		}
	}
	
	public boolean stopAll()
	{
		if (this.running)
		{
			synchronized (this)
			{
				this.running = false;
		        this.thread = null;
		        
				final int schedule = this.tasks.size();

				for (int i = 0; i < schedule; i++)
				{
					try
					{
						this.tasks.get(i).stop();
					}
					catch (Throwable e) {}
				}
				
				this.tasks.clear();
			    
				return true;
			}
		}
		else
			return false;
	}
	
    public void finalize() throws Throwable
    {
        this.thread = null;   
        this.loop = null;
        this.tasks = null;

        super.finalize();        
    }
    
    public boolean reset()
    {
    	if (this.running)
    		return this.stopAll();
    	else if (this.tasks.size() > 0)
    	{
    		synchronized (this.tasks)
    		{
    			this.tasks.clear();
    			return true;
    		}
    	}
    	else
    		return false;
    }
		
	public void enqueue(Task task)
	{
		if (task != null)
		{
			synchronized (tasks)
			{
				this.tasks.add(task);
			}
		}
	}
	
	public boolean start()
	{
		if (!this.running)
		{
			synchronized (this)
			{
			    this.running = true;
		        this.thread = new Thread(loop);
		        this.thread.start();
			    
				return true;
			}
		}
		else
			return false;
	}
}
