/*
 * Shared constant state for tinted drawable wrappers: it keeps the wrapped drawable's constant
 * state, the tint list, the tint mode and extra changing-configuration bits. The copy constructor
 * carries these over, and newDrawable creates TintDrawableApi21 on API 21 and above or
 * TintDrawableCompat below it.
 */
package zentatia;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class TintDrawableState extends Drawable.ConstantState {

    public Drawable.ConstantState drawableState;
    public ColorStateList tint = null;
    public PorterDuff.Mode tintMode = TintDrawableCompat.defaultTintMode;
    public int changingConfigs;

    // Create a new state.
    public TintDrawableState(TintDrawableState state) {
        // With a null source the defaults remain: no wrapped state, no tint and the compat default
        // mode.
        if (state != null) {
            changingConfigs = state.changingConfigs;
            drawableState = state.drawableState;
            tint = state.tint;
            tintMode = state.tintMode;
        }
    }

    public boolean hasState() {
        return drawableState != null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines this state's own bits with those of the wrapped state, or with zero when there
        // is none.
        return changingConfigs | (drawableState != null ? drawableState.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TintDrawableApi21(this, res);
        } else {
            return new TintDrawableCompat(this, res);
        }
    }
}
