/*
 * Task whose compute body can run on a fresh thread through start or synchronously through
 * execute, with the running flag deciding whether either may proceed. The flag is changed by
 * setRunning, stop and reset; stop clears the thread and notifies the listener by task name. reset
 * and finalize drop the held references.
 */
package app.worker;

import base.Resettable;

/**
 * A Task that executes on a background thread
 */
public abstract class BackgroundTask extends Resettable implements Task
{
    public String name;
    public boolean running;
    public int priority;
    public Thread thread;
    public Runnable runnable;
    public TaskListener listener;

    public BackgroundTask(String name)
    {
      this(name, null);
    }

    public BackgroundTask(String name, TaskListener listener)
    {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void reset()
    {
        this.name = null;
        this.running = false;
        // After reset the priority is 1, whereas a newly constructed task keeps 0.
        this.priority = 1;
        this.thread = null;
        this.runnable = null;
        this.listener = null;
    }

    public abstract byte[] compute();

    public boolean start()
    {
        if (!this.running)
        {
            synchronized (this)
            {
                // The runnable is built once and reused, but each start creates a new Thread; its
                // compute result is discarded.
                if (runnable == null)
                {
                    runnable = new Runnable()
                    {
                        public void run()
                        {
                            compute();
                        }
                    };
                }

                thread = new Thread(runnable);
                thread.start();
                return true;
            }
        }
        else
            return false;
    }

    public byte[] execute()
    {
        if (!this.running)
        {
            synchronized (this)
            {
                // Runs on the caller's thread while holding the task's lock, so compute's bytes
                // come back directly; null means the task was marked running.
                return compute();
            }
        }
        else
            return null;
    }

    public boolean stop()
    {
        if (this.running)
        {
            synchronized (this)
            {
                this.running = false;
                this.thread = null;

                // The listener is optional; when present it is told the task's name.
                if (listener != null)
                    listener.onStop(this.name);

                return true;
            }
        }
        else
            return false;
    }

    public TaskListener getListener()
    {
        return this.listener;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public String getName()
    {
        return this.name;
    }

    public void setRunning(boolean val)
    {
        this.running = val;
    }

    public void finalize() throws Throwable
    {
        this.name = null;
        this.thread = null;
        this.runnable = null;
        this.listener = null;

        super.finalize();
    }

    public boolean isRunning()
    {
        return this.running;
    }
}
