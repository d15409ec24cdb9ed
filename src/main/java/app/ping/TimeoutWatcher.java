/*
 * A thread that starts itself when built and waits up to timeoutMs on a one-count latch. If the
 * latch is not counted down in time, or the wait is interrupted, it calls onTimeout on the target.
 * The target is held weakly, so the watcher does not keep it alive.
 */
package app.ping;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TimeoutWatcher extends Thread {
    public final WeakReference<PingClient> targetRef;
    public final long timeoutMs;
    public final CountDownLatch latch;
    public boolean timedOut;

    public TimeoutWatcher(PingClient target, long timeoutMs) {
        this.targetRef = new WeakReference<PingClient>(target);
        this.timeoutMs = timeoutMs;

        latch = new CountDownLatch(1);
        timedOut = false;
        start();
    }

    public final void notifyTimeout() {
        PingClient target = targetRef.get();
        if (target != null) {
            target.onTimeout();
            // Set only when the target is still reachable; if it was collected there is no
            // callback and timedOut stays false.
            timedOut = true;
        }
    }

    @Override
    public final void run() {
        try {
            // await returns false when the time runs out and true when the latch was counted down
            // first.
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                notifyTimeout();
            }
        } catch (InterruptedException e) {
            notifyTimeout();
        }
    }

}
