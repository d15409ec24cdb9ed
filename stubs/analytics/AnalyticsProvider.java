// Plain stand-in for the analytics service (Google Analytics v4 style GoogleAnalytics singleton)
// that NeshanApplication creates trackers from; play-services-analytics is served without its
// implementation, so nothing is sent anywhere.
package analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsProvider {
    private static AnalyticsProvider instance;
    private final Map<String, AnalyticsTracker> trackers = new HashMap<>();

    private AnalyticsProvider() {
    }

    public static synchronized AnalyticsProvider getInstance(Context context) {
        if (instance == null) instance = new AnalyticsProvider();
        return instance;
    }

    /** One tracker per tracking id. */
    public synchronized AnalyticsTracker newTracker(String trackingId) {
        AnalyticsTracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new AnalyticsTracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
