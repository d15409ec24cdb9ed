/*
 * TrackerTask that, on start, asks the owner's service for the current screen name and passes it
 * to the listener. On stop it sends null to the listener. checkNotNull fails at once when the
 * owner has no service.
 */
package analytics;

import com.google.android.gms.common.internal.Preconditions;

public final class ScreenTracker extends TrackerTask {
    public final TrackerHost owner;
    public final ScreenNameReceiver listener;

    public ScreenTracker(TrackerHost owner, ScreenNameReceiver listener) {
        super(owner, true);
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onStart() {
        Preconditions.checkNotNull(TrackerHost.getService(owner)).getCurrentScreenName(listener);
    }

    @Override
    public final void onStop() {
        listener.send(null);
    }
}
