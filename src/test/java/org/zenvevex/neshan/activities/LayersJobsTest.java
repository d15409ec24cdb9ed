package org.zenvevex.neshan.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.map.traffic.mashhad.R;

import app.layers.MapLayerManager;

@RunWith(RobolectricTestRunner.class)
public class LayersJobsTest {

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        MainActivity2 main = AppStart.launch();
        System.out.println("launch ms " + (System.currentTimeMillis() - t0));
        main.findViewById(R.id.vRightMenu).performClick();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
        ViewGroup menu = main.findViewById(R.id.llMenu);
        print(menu, "");
        System.out.println("layers: " + MapLayerManager.getInstance(main).getLayers().layers);
        System.out.println("count: " + ((TextView) main.findViewById(R.id.tvLayerCount)).getText());
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        System.out.println(indent + view.getClass().getSimpleName() + " vis=" + view.getVisibility() + " tag=" + view.getTag() + " \"" + text + "\"");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
