/*
 * Boots the app in a Robolectric test through its splash activity and returns the main activity
 * that the splash screen goes on to start. useLocalServer must run before the application boots.
 * It sets a system property and then calls ApiServer.pointAppHere. launch marks every guided
 * screen's guide as already shown, then hands over to start. start builds the splash activity,
 * pumps the main looper until the application records a started activity, and builds MainActivity2
 * from that intent.
 */
package org.zenvevex.neshan.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFragment;
import org.zenvevex.neshan.tools.guide.Guide;

import server.ApiServer;

/** Starts the app the way its users start it: the launcher intent to SplashScreenActivity, then the screen it opens. */
public final class AppStart {

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private AppStart() {
    }

    /** Points the app at the local server stand-in; call before the application boots. */
    public static void useLocalServer() throws Exception {
        // the server's buses and trains run at this time of day, whenever the tests run
        System.setProperty("server.clock", "10:00");
        ApiServer.pointAppHere();
    }

    /** The screens whose guide shows on their first visit after install (Guide's available guides). */
    private static final String[] GUIDED = {MainActivity2.class.getName(), LayersActivity.class.getName(),
            RoutingFloatFragment.class.getName(), SearchFragment.class.getName()};

    /** Starts the app as a user who has been through its guides. */
    public static MainActivity2 launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts SplashScreenActivity with the given intent (launcher, or a link the app opens), for a user who has been through the guides. */
    public static MainActivity2 launch(Intent launcher) throws InterruptedException {
        // Each guide is marked shown on the current application, so no guide covers the screens
        // the test drives next; calling start directly leaves the first-visit guides in place.
        for (String screen : GUIDED)
            Guide.setShowedGuideOnce(RuntimeEnvironment.getApplication(), screen);
        return start(launcher);
    }

    /** Starts SplashScreenActivity with the given intent, as the app is (the first start after install shows the guide), and returns the screen it opens. */
    public static MainActivity2 start(Intent launcher) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the component makes any intent, even a link carrying only data, resolve to the
        // splash activity.
        launcher.setClassName(app, SplashScreenActivity.class.getName());
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        Intent next = null;
        // Polls for up to 60 seconds of wall time. Each round gives 100 ms of looper time and a
        // real 20 ms sleep so background threads can progress, until the splash screen has started
        // some activity.
        long end = System.currentTimeMillis() + 60_000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Removes and returns the earliest activity start the shadow application recorded, or
            // null while the splash screen has started none.
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null)
            throw new AssertionError("the splash screen opened no screen");
        // Whatever component the recorded intent names, it is built as MainActivity2 with the
        // extras the splash screen put on it.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        // Two seconds of looper time let the main screen's posted startup work run before the
        // caller touches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }
}
