package org.zenvevex.neshan.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Starts the app the way its users start it: the launcher intent to SplashScreenActivity, then the screen it opens. */
public final class AppStart {

    private AppStart() {
    }

    /** Points the app at the local server stand-in; call before the application boots. */
    public static void useLocalServer() throws Exception {
        ApiServer.pointAppHere();
    }

    public static MainActivity2 launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts SplashScreenActivity with the given intent (launcher, or a link the app opens) and returns the screen it opens. */
    public static MainActivity2 launch(Intent launcher) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        launcher.setClassName(app, SplashScreenActivity.class.getName());
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        Intent next = null;
        long end = System.currentTimeMillis() + 60_000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null)
            throw new AssertionError("the splash screen opened no screen");
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }
}
