package org.zenvevex.neshan.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.map.traffic.mashhad.R;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void explore() throws Exception {
        MainActivity2 main = AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        int[] ids = {R.id.tvSetting, R.id.tvInfo, R.id.tvLeaderBoard, R.id.tvHistory, R.id.tvFeedback, R.id.tvNotification, R.id.tvPlugin, R.id.tvShare, R.id.tvWhatsNow, R.id.flHeader};
        for (int id : ids) {
            main.findViewById(R.id.ibLeftMenu).performClick();
            idle(300);
            View v = main.findViewById(id);
            System.out.println("== " + main.getResources().getResourceEntryName(id) + " shown=" + v.isShown());
            try {
                v.performClick();
                idle(500);
                Intent next = shadowOf(app).getNextStartedActivity();
                System.out.println("   started " + next);
                if (next != null && next.getComponent() != null) {
                    Class<?> c = Class.forName(next.getComponent().getClassName());
                    Robolectric.buildActivity((Class) c, next).setup();
                    idle(1500);
                    System.out.println("   ok " + c.getSimpleName());
                }
            } catch (Throwable t) {
                System.out.println("   FAIL " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
