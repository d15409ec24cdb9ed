// appcompat's own class (it reads members that appcompat keeps package-private), so it stands in
// appcompat's package.
package androidx.appcompat.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

/**
 * A drawable that paints an action bar container's backgrounds by reading the container's fields
 * each time it draws. In split mode it draws only the split background. Otherwise it draws the
 * main background first, then the stacked background over it, but only when the container is
 * marked as stacked. Null drawables are skipped. The outline is copied from the split or main
 * background by the same split rule. Calls to setAlpha and setColorFilter have no effect, and the
 * reported opacity is 0 (PixelFormat.UNKNOWN).
 */
public class ActionBarBackground extends Drawable {

    public final ActionBarContainer actionBar;

    public ActionBarBackground(ActionBarContainer actionBarContainer) {
        actionBar = actionBarContainer;
    }

    @Override
    public void draw(Canvas canvas) {
        if (actionBar.mIsSplit) {
            if (actionBar.mSplitBackground != null) {
                actionBar.mSplitBackground.draw(canvas);
            }
        } else {
            if (actionBar.mBackground != null) {
                actionBar.mBackground.draw(canvas);
            }
            if (actionBar.mStackedBackground != null && actionBar.mIsStacked) {
                actionBar.mStackedBackground.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void getOutline(Outline outline) {
        if (actionBar.mIsSplit) {
            if (actionBar.mSplitBackground != null) {
                actionBar.mSplitBackground.getOutline(outline);
            }
        } else if (actionBar.mBackground != null) {
            actionBar.mBackground.getOutline(outline);

        }
    }
}
