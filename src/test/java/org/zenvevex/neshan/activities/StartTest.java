/*
 * Checks that a launcher start reaches a resumed main screen that shows the map and the search
 * field and that starts no second main screen. It also checks that the first-start guide moves on
 * a step with each touch and does not show on a later launch. The guide is found as an extra top
 * child of the decor view. Touches are built as down/up pairs and dispatched to the guide's
 * container.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.map.traffic.mashhad.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs once, before any test in the class starts the app.
     */
    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The guide's text over the screen, or null when no guide shows. */
    private static TextView guide(MainActivity2 main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // top is read before the count check but is used only when the check passes; with a single
        // decor child it is just the content.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        // With more than one decor child, the last one is taken as the guide layer and its first
        // child as the text.
        return decor.getChildCount() > 1 ? (TextView) ((ViewGroup) top).getChildAt(0) : null;
    }

    /**
     * A tap at (20, 20) in the view's coordinates: a down event and an up event with the same down
     * time, the up 50 ms later.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void launcherOpensTheMapScreenWithItsGuideOnce() throws Exception {
        MainActivity2 main = AppStart.start(launcher());
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
        assertTrue(main.findViewById(R.id.mvMain).isShown());
        assertTrue(main.findViewById(R.id.tvSearch).isShown());
        // tvGuide is a separate view from the overlay guide checked below, and it stays hidden
        // here.
        assertFalse(main.findViewById(R.id.tvGuide).isShown());
        // once
        for (Intent next; (next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertFalse(next.toString(), next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity2.class.getName()));

        // the first start after install walks through the screen's controls shown, a touch a step
        TextView step = guide(main);
        // The text is compared by its prefix only, so each step can carry more wording after its
        // title.
        assertTrue(step.getText().toString().startsWith("قطب‌نما"));
        // The same TextView stays in place across steps. A touch on its parent replaces its text
        // with the next step's.
        touch((View) step.getParent());
        assertTrue(step.getText().toString().startsWith("بزرگنمایی"));
        // guide is read again on every turn because the overlay goes away after the last step.
        while (guide(main) != null)
            touch((View) guide(main).getParent());

        // A second launcher start within the same application state must show no guide.
        assertNull(guide(AppStart.start(launcher())));
    }
}
