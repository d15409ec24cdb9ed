/*
 * ScrollView that ignores touches while touchEnabled is false and, through an optional listener,
 * reports when the scroll position reaches exactly the bottom of its last child.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView {
    /**
     * Whether the view reacts to touch events; true by default.
     */
    public boolean touchEnabled = true;
    public OnBottomReachedListener onBottomReachedListener;

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return onBottomReachedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled keeps this view from taking gestures away from its
        // children.
        if (!isTouchEnabled())
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Last child's bottom minus the visible bottom edge; zero means fully scrolled, e.g. child
        // bottom 1500, height 500, scrollY 1000. Any positive remainder, even one pixel, does not
        // fire the listener.
        View view = getChildAt(getChildCount() - 1);
        int diff = view.getBottom() - (getHeight() + getScrollY());
        if (diff == 0) {
            if (onBottomReachedListener != null) {
                onBottomReachedListener.onBottomReached();
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Refusing ACTION_DOWN while disabled means the framework sends no further events of that
        // gesture here, so later events only reach super for a gesture that began while enabled.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isTouchEnabled())
                return super.onTouchEvent(ev);
            else
                return isTouchEnabled();
        } else
            return super.onTouchEvent(ev);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }
}
