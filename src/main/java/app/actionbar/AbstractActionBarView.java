// appcompat's own class (it reads members that appcompat keeps package-private), so it stands in
// appcompat's package.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Base for action-bar views. It consumes every touch and hover event and fades visibility in and
 * out with alpha animations.
 */
public abstract class AbstractActionBarView extends ViewGroup {

    public final Context themedContext;
    public ActionMenuView actionMenu;
    public int contentHeight;
    public boolean touchBlocked;
    public boolean hoverBlocked;
    public ViewPropertyAnimatorCompat animator;
    public final VisibilityAnimListener animListener = new VisibilityAnimListener();

    public androidx.appcompat.widget.ActionMenuPresenter menuPresenter;

    public AbstractActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedValue tv = new TypedValue();
        // A themed wrapper is used only when the attribute resolves to a real resource. Otherwise
        // the given context is used as is.
        if (!context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarPopupTheme, tv, true) || tv.resourceId == 0) {
            themedContext = context;
        } else {
            themedContext = new ContextThemeWrapper(context, tv.resourceId);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            // A new hover gesture starts unblocked.
            hoverBlocked = false;
        }

        if (!hoverBlocked) {
            boolean handled = super.onHoverEvent(ev);
            if (action == MotionEvent.ACTION_HOVER_ENTER && !handled) {
                // The initial hover enter was not handled.
                // Consume this gesture.
                hoverBlocked = true;
            }
        }

        if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_CANCEL) {
            // The hover has finished, reset the blocked flag for next time.
            hoverBlocked = false;
        }

        // Always true, so hover events never fall through to views behind the bar.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch gesture starts unblocked.
            touchBlocked = false;
        }

        if (!touchBlocked) {
            boolean handled = super.onTouchEvent(ev);
            if (action == MotionEvent.ACTION_DOWN && !handled) {
                // The initial down action was not handled.
                // Consume this gesture.
                touchBlocked = true;
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The touch has finished, reset the blocked flag for next time.
            touchBlocked = false;
        }

        // Always true, so touches never fall through to views behind the bar, even while
        // touchBlocked skips super.
        return true;
    }

    /**
     * Animates the visibility of the view.
     *
     * @param visibility Visibility to move toward
     */
    public ViewPropertyAnimatorCompat animateVisibility(int visibility, long duration) {
        if (animator != null) {
            // Cancelling sets the shared listener's cancelled flag, so the old animation's end
            // callback cannot apply its stale target.
            animator.cancel();
        }
        if (visibility == VISIBLE) {
            if (getVisibility() != VISIBLE) {
                // Start from transparent only when hidden, so an already visible bar fades from
                // its current alpha.
                setAlpha(0f);
            }
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(this).alpha(1f);
            anim.setDuration(duration);
            // prepare records anim as the current animator and its target. getAnimatedVisibility
            // and onAnimationEnd depend on that.
            anim.setListener(animListener.prepare(anim, visibility));
            return anim;
        } else {
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(this).alpha(0f);
            anim.setDuration(duration);
            anim.setListener(animListener.prepare(anim, visibility));
            return anim;
        }
    }

    /**
     * Return the currently visible or animating-to visibility value.
     */
    public int getAnimatedVisibility() {
        // While animating, this reports the target rather than the current state. During a
        // fade-out to GONE the view is still VISIBLE, but GONE is returned.
        return animator != null ? animListener.targetVisibility : getVisibility();
    }

    /**
     * @return The height of the content within this view.
     */
    public int getContentHeight() {
        return contentHeight;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-read the content height from the styled attributes
        final TypedArray a = getContext().obtainStyledAttributes(null, androidx.appcompat.R.styleable.ActionBar,
                androidx.appcompat.R.attr.actionBarStyle, 0);
        // A missing dimension gives 0.
        setContentHeight(a.getLayoutDimension(androidx.appcompat.R.styleable.ActionBar_height, 0));
        a.recycle();

        if (menuPresenter != null) {
            menuPresenter.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Setting the same visibility is ignored, so it does not cancel a running fade. A real
        // change cancels the fade so that its end callback cannot override this value.
        if (visibility != getVisibility()) {
            if (animator != null) {
                animator.cancel();
            }
            super.setVisibility(visibility);
        }
    }

    /**
     * Sets the height of the bar's content.
     */
    public abstract void setContentHeight(int height);

    /**
     * @param availableWidth The available width into which the child widths should be laid out
     * @param childSpecHeight Measure spec to apply to child views
     * @param spacing Amount of space to apply between child views
     * @return Remaining available space.
     */
    public int measureChildWidth(View child, int availableWidth,
                                    int childSpecHeight, int spacing) {
        child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                childSpecHeight);

        // Example: 300 available, a child 120 wide and spacing 8 leave 172. The result is never
        // below 0.
        availableWidth -= child.getMeasuredWidth() + spacing;
        return Math.max(0, availableWidth);
    }

    /**
     * @param x             Starting x position
     * @param y             Starting y position
     * @param contentHeight Height of the bar's content contentHeight
     * @param isRtl         Whether measurement is in RTL mode or not
     * @return The child's width, negative in RTL mode.
     */
    public int positionChild(View child, int x, int y, int contentHeight, boolean isRtl) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Centres the child vertically. With contentHeight 56 and a child 24 high, the top is y +
        // 16.
        int childTop = y + (contentHeight - childHeight) / 2;

        if (isRtl) {
            // In RTL, x is the right edge and the child extends leftward from it.
            child.layout(x - childWidth, childTop, x, childTop + childHeight);
        } else {
            child.layout(x, childTop, x + childWidth, childTop + childHeight);
        }

        // Return the number of pixels consumed to lay out the child.
        return isRtl ? -childWidth : childWidth;
    }

    /**
     * @return x moved by offset, leftwards in RTL mode.
     */
    public static int offset(int x, int offset, boolean isRtl) {
        return isRtl ? x - offset : x + offset;
    }

    public class VisibilityAnimListener implements ViewPropertyAnimatorListener {
        public boolean cancelled = false;
        public int targetVisibility;

        @Override
        public void onAnimationStart(View view) {
            // Calls the superclass setter to bypass this class's override, which would cancel the
            // animation that is starting.
            AbstractActionBarView.super.setVisibility(VISIBLE);
            cancelled = false;
        }

        public VisibilityAnimListener prepare(ViewPropertyAnimatorCompat animator, int targetVisibility) {
            AbstractActionBarView.this.animator = animator;
            this.targetVisibility = targetVisibility;
            return this;
        }

        @Override
        public void onAnimationEnd(View view) {
            // A cancelled animation leaves visibility alone. The animator field already belongs to
            // whichever animation replaced it.
            if (cancelled) return;

            AbstractActionBarView.this.animator = null;
            // Superclass setter again, so that applying the target does not pass through the
            // cancelling override.
            AbstractActionBarView.super.setVisibility(targetVisibility);
        }

        @Override
        public void onAnimationCancel(View view) {
            cancelled = true;
        }
    }
}
