// Plain stand-in for an analytics tracker (Google Analytics v4 style Tracker): keeps its settings
// and sends nothing.
package analytics;

public final class AnalyticsTracker {
    private final String trackingId;
    private boolean appOptOut;
    private String screenName;
    private boolean exceptionReporting;

    AnalyticsTracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() { return trackingId; }

    public void setAppOptOut(boolean optOut) { appOptOut = optOut; }

    public boolean isAppOptOut() { return appOptOut; }

    public void setScreenName(String name) { screenName = name; }

    public String getScreenName() { return screenName; }

    public void enableExceptionReporting(boolean enable) { exceptionReporting = enable; }

    public boolean isExceptionReportingEnabled() { return exceptionReporting; }
}
