/*
 * Boots the app from a launcher intent, prints the visible view tree of the main screen to
 * standard output and saves its decor view as a PNG. The qualifier fixes the screen at 360 by 640
 * dp, so the dump and the image have the same layout on every run.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command of the README (not part of the normal test run): boots the app, follows the
 * launcher to the main screen (the first start after install, with its guide), prints what it
 * shows and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartRun {

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    @Test
    public void start() throws Exception {
        MainActivity2 main = AppStart.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getName() + " shows:");
        print(root, "");
        // The bitmap takes the decor view's laid-out size in pixels, so draw captures everything
        // in the window, including views added over the content.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // Creates the target directory if it is missing. The relative path resolves against the
        // working directory of the test run.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Returning before the recursion skips an invisible or gone view together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            // Ids that have no resource entry, such as ids made at run time, make the lookup
            // throw. The catch leaves id empty, and the view is still walked.
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException generatedId) {
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A view with neither id nor text prints nothing, but its children are still visited. For
        // example, a TextView with id tvSearch prints as its class name, then #tvSearch, then its
        // quoted text.
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        // Each level of nesting adds two spaces of indent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
