package org.zenvevex.neshan.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** temporary probe of jstart; deleted before the end */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class JstartProbe {
    @Test
    public void start() throws Exception {
        AppStart.useLocalServer();
        MainActivity2 main = AppStart.launch();
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        String id = "";
        try {
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException generatedId) {
        }
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        System.out.println("PROBE " + indent + view.getClass().getSimpleName() + " #" + id + " vis=" + view.getVisibility()
                + " at " + loc[0] + "," + loc[1] + " size " + view.getWidth() + "x" + view.getHeight()
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
