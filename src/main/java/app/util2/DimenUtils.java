/*
 * Static helpers with no state of their own. Conversions and blends are pure arithmetic. The
 * animations work either on the view's ViewPropertyAnimator or on a ValueAnimator that rewrites
 * the layout height each frame. Every animation first cancels what the view was already doing, and
 * every end listener removes itself, because a view's ViewPropertyAnimator keeps its listener for
 * later animations. Hidden views are put back to full opacity and no offset, so the next show
 * starts from there.
 */
package app.util2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Sizes in pixels, colour blends, and the small view animations the sheets and panels use:
 * fading, sliding in and out, and growing or shrinking a view's height.
 */
public class DimenUtils {

    /**
     * Rounds to the nearest pixel: with density 1.5, 3dp is 4.5 and gives 5; with density 2, 16dp
     * gives 32.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The value percent (0-100) of the way from one value to the other.
     */
    public static int interpolate(int from, int to, int percent) {
        // Computed in float, then rounded: interpolate(100, 200, 25) is 100 + round(25.0) = 125,
        // and from 200 to 100 at 25 it gives 175. A percent outside 0-100 goes past the ends.
        return from + Math.round((to - from) * percent / 100f);
    }

    /**
     * The colour percent (0-100) of the way from one colour resource to the other, channel by
     * channel.
     */
    public static int blendColors(Context context, int fromColorRes, int toColorRes, int percent) {
        int from = ContextCompat.getColor(context, fromColorRes);
        int to = ContextCompat.getColor(context, toColorRes);
        // Each pass takes one 8-bit channel (blue, green, red, then alpha at shift 24) and ORs the
        // blended channel back in place. Blending opaque black 0xFF000000 with opaque white at 50
        // gives round(127.5) = 0x80 per colour channel and alpha 0xFF, so the result is
        // 0xFF808080.
        int color = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            color |= interpolate((from >>> shift) & 0xff, (to >>> shift) & 0xff, percent) << shift;
        }
        return color;
    }

    /**
     * Makes the view visible and fades it in.
     */
    public static void show(View view, int duration) {
        // Cancelling stops a running fade-out, and setListener(null) drops any end listener left
        // on the view's animator, which would otherwise hide the view when this fade-in ends.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void hide(View view, int duration) {
        hideThen(view, duration, null);
    }

    /**
     * Fades the view out, hides it (GONE) and then runs the action, if any.
     */
    public static void hideThen(View view, int duration, Runnable action) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener clears itself first, so later animations of this view do not run it
                // again. Alpha goes back to 1, so a later plain setVisibility(VISIBLE) shows the
                // view opaque.
                view.animate().setListener(null);
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * Slides the view down into place from offset pixels above it while fading it in, then runs
     * the action, if any.
     */
    public static void showAnimated(View view, int duration, int offset, Runnable action) {
        view.animate().cancel();
        view.setTranslationY(-offset);
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0f).alpha(1f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * Slides the view up by its own height while fading it out, then hides it (GONE).
     */
    public static void hideAnimated(View view, int duration) {
        view.animate().cancel();
        // getHeight is 0 for a view not yet laid out; such a view only fades.
        view.animate().translationY(-view.getHeight()).alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                view.setVisibility(View.GONE);
                view.setTranslationY(0f);
                view.setAlpha(1f);
            }
        });
    }

    public static void expand(View view, int duration) {
        expand(view, duration, null);
    }

    /**
     * Shows the view and grows it from no height to the height its content needs, then leaves it
     * wrapping its content and runs the action, if any.
     */
    public static void expand(View view, int duration, Runnable action) {
        // Measuring at the parent's exact width lets wrapped content report its real height. With
        // no laid-out parent the width is unconstrained, which can give a shorter, single-line
        // height.
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height 0 is set before the view is made visible, so it does not appear at full size for
        // a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), duration, () -> {
            // Set back to WRAP_CONTENT so later content changes resize the view instead of it
            // keeping the last animated pixel height.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();
            if (action != null) {
                action.run();
            }
        });
    }

    public static void collapse(View view, int duration) {
        collapse(view, duration, null);
    }

    /**
     * Shrinks the view to no height, hides it (GONE) and gives it back its own height, then runs
     * the action, if any.
     */
    public static void collapse(View view, int duration, Runnable action) {
        // Saved before the animation overwrites the layout height each frame. It may be
        // WRAP_CONTENT or MATCH_PARENT rather than pixels, which is why the animation starts from
        // getHeight. It is restored after hiding, so a later show gets the normal size.
        int height = view.getLayoutParams().height;
        animateHeight(view, view.getHeight(), 0, duration, () -> {
            view.setVisibility(View.GONE);
            view.getLayoutParams().height = height;
            view.requestLayout();
            if (action != null) {
                action.run();
            }
        });
    }

    /**
     * Grows or shrinks the view from its current height to the given one.
     */
    public static void animateView(View view, int duration, int height) {
        view.setVisibility(View.VISIBLE);
        // The view keeps the fixed pixel height afterwards; nothing here restores WRAP_CONTENT.
        animateHeight(view, view.getHeight(), height, duration, null);
    }

    /**
     * Every frame writes the animated value into the layout height and requests a layout, so the
     * parent moves its other children along with it. end runs from onAnimationEnd, and only when
     * it is given.
     */
    private static void animateHeight(View view, int from, int to, int duration, Runnable end) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        if (end != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    end.run();
                }
            });
        }
        animator.start();
    }

    /**
     * Sets the typeface of every tab title.
     */
    public static void setTabTypeface(TabLayout tabLayout, Typeface typeface) {
        // The casts assume the TabLayout's first child is the strip holding one ViewGroup per tab.
        // Only tabs present at call time change, so call this after the tabs are added.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView) {
                    ((TextView) tab.getChildAt(j)).setTypeface(typeface);
                }
            }
        }
    }

    /**
     * While navigating the screen stays on and the window shows over the lock screen.
     */
    public static void applyNavigatorWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    public static void clearNavigatorWindow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Downloads an image; call it off the main thread.
     */
    public static Drawable loadDrawableFromUrl(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return Drawable.createFromStream(in, url);
        }
    }
}
