/*
 * Creates and runs a sweep task. run builds a task for the given type, calls prepare with the
 * callback, then hands the task to SweepEngine.sweep.
 */
package app.sweep;

import sweepcore.SweepCallback;
import sweepcore.SweepTask;
import sweepcore.SweepType;

import sweepengine.SweepEngine;
import sweepengine.SweepTaskImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SweepRunner {
    public static final Logger LOG = LoggerFactory.getLogger(SweepRunner.class);

    public static SweepTask<?> createTask(SweepType sweepType) {
        SweepTaskImpl sweepTask;
        // Every type, DTSweep or any other, falls to the same branch and yields a SweepTaskImpl.
        switch (sweepType) {
            case DTSweep:
            default:
                sweepTask = new SweepTaskImpl();
                break;
        }

        return sweepTask;
    }

    public static void run(SweepType sweepType, SweepCallback callback) {
        SweepTask task = createTask(sweepType);
        task.prepare(callback);

        execute(task);
    }

    public static void execute(SweepTask<?> task) {
        switch (task.getSweepType()) {
            case DTSweep:
            default:
                // The cast expects a SweepTaskImpl, as createTask makes. Any other SweepTask class
                // would throw ClassCastException.
                SweepEngine.sweep((SweepTaskImpl) task);
                break;
        }
    }
}
