/*
 * Replaces fonts on a screen's text views with two asset typefaces, choosing bold or light from
 * each view's current style. applyFonts starts from the activity's content frame, and
 * applyFontsToViews walks the view tree recursively. Typefaces come from a lazily created
 * singleton whose static context is set only when the first instance is made.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontManager {

    public static FontManager instance;
    public static Context context;

    public static FontManager getInstance(Context ctx)
    {
        // The context is captured only on first creation; later calls with another context still
        // return the same instance bound to the first one.
        if (instance == null) {
            instance = new FontManager();
            context = ctx;
        }
        return instance;
    }

    public static void applyFonts(Activity activity)
    {
        ViewGroup vg0 = (ViewGroup) activity.findViewById(android.R.id.content);
        // Takes the first child of the android.R.id.content container, i.e. the root of the layout
        // set on the activity.
        ViewGroup vg = (ViewGroup) vg0.getChildAt(0) ; // Content Frame

        applyFontsToViews(activity, vg);
    }

    public static void applyFontsToViews(Context context, ViewGroup vg)
    {
        if (context == null || vg == null)
            return;
        for (int i = 0; i < vg.getChildCount(); ++i)
        {
            View v = vg.getChildAt(i);
            // Groups are recursed into, and only TextView leaves (including subclasses) are
            // restyled.
            if (v != null && v instanceof ViewGroup)
                applyFontsToViews(context, (ViewGroup)v);
            else if (v != null && v instanceof TextView) {
                TextView tv = ((TextView)v);
                if (tv.getTypeface() != null)
                {
                    //style="bold"
                    if (tv.getTypeface().isBold())
                        tv.setTypeface(getInstance(context).getBoldTypeface());
                    //style="light"
                    else if (!tv.getTypeface().isItalic())
                        tv.setTypeface(getInstance(context).getLightTypeface());
                }
                else
                    //style not defined means style="light"
                    tv.setTypeface(getInstance(context).getLightTypeface());
            }
        }
    }

    public Typeface getBoldTypeface()
    {
        // A new Typeface is loaded from assets on each call; nothing is cached.
        return Typeface.createFromAsset(context.getAssets() , "fonts/IRANSMBFN.ttf");
    }
    public Typeface getLightTypeface()
    {
        return Typeface.createFromAsset(context.getAssets() , "fonts/IRANSMLFN.ttf");
    }

}
