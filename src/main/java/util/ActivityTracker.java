/*
 * Lifecycle callbacks meant to be registered on the Application. They update two static fields
 * that any code can read to ask whether the app is visible and which screen is on top.
 */
package util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps track of the app's activities: how many are started and which one is in the foreground.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /** The resumed activity, null while none is. */
    public static Activity foregroundActivity;
    /** Started and not yet stopped activities; 0 while the app is in the background. */
    public static int startedCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A count of start and stop pairs, not a flag, stays above 0 during a switch, where the
        // next activity starts before the previous one stops.
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the pausing activity is still the recorded one, so a newer resume is
        // not erased when transitions overlap.
        if (foregroundActivity == activity) foregroundActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
