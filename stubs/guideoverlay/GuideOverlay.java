// Stand-in for the overlay of the spotlight-style guide library that tools/guide uses (obfuscated
// there, not served by any registry). It lays a tinted view over the activity's window with a hole
// around the current step's target and the step's title and description; a touch moves on to the
// next step (with closedOnTouchedOutside, a touch anywhere, otherwise a touch in the hole), and
// after the last step the overlay is removed. Listeners are told as steps and the guide start and
// end.
package guideoverlay;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import guidelisteners.OnGuideChangeListener;
import guidesteps.GuideStep;

public class GuideOverlay {
    private final Activity activity;
    private int overlayColor = 0x99000000;
    private long duration = 300;
    private TimeInterpolator animation;
    private final List<GuideStep> steps = new ArrayList<>();
    private boolean closedOnTouchedOutside = true;
    private OnGuideChangeListener listener;

    private GuideOverlay(Activity activity) {
        this.activity = activity;
    }

    public static GuideOverlay with(Activity activity) {
        return new GuideOverlay(activity);
    }

    /** A colour resource id, as the app's guide model holds. */
    public GuideOverlay setOverlayColor(int colorRes) {
        overlayColor = activity.getResources().getColor(colorRes);
        return this;
    }

    public GuideOverlay setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public GuideOverlay setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    public GuideOverlay setTargets(List<GuideStep> targets) {
        steps.clear();
        steps.addAll(targets);
        return this;
    }

    public GuideOverlay setClosedOnTouchedOutside(boolean closed) {
        closedOnTouchedOutside = closed;
        return this;
    }

    public GuideOverlay setOnGuideChangeListener(OnGuideChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        if (steps.isEmpty()) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        OverlayView view = new OverlayView(activity);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).setInterpolator(animation).start();
        if (listener != null) listener.onStarted();
        view.show(0);
    }

    private final class OverlayView extends FrameLayout {
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextView text;
        private int index;

        OverlayView(Context context) {
            super(context);
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            text = new TextView(context);
            text.setTextColor(Color.WHITE);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void show(int i) {
            index = i;
            GuideStep step = steps.get(i);
            if (step.listener != null) step.listener.onStarted(step);
            text.setText(step.title + (step.description == null ? "" : "\n" + step.description));
            // the text goes on the half of the screen away from the target
            text.setY(step.getScreenY() > getResources().getDisplayMetrics().heightPixels / 2f ? 0 : step.getScreenY() + 150);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(overlayColor);
            GuideStep step = steps.get(index);
            step.shape.draw(canvas, step.x, step.getScreenY(), clear);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
            GuideStep step = steps.get(index);
            if (!closedOnTouchedOutside && !step.shape.contains(step.x, step.getScreenY(), e.getX(), e.getY())) return true;
            if (step.listener != null) step.listener.onEnded(step);
            if (index + 1 < steps.size()) {
                show(index + 1);
            } else {
                ((ViewGroup) getParent()).removeView(this);
                if (listener != null) listener.onEnded();
            }
            return true;
        }
    }
}
