// Stand-in for the simple target of the spotlight-style guide overlay library (obfuscated in
// tools/guide, not served by any registry): a point on screen (a view's centre plus offsets), the
// shape around it, a title, a description and an optional step listener; a scroll offset moves
// the point up when the content under it has been scrolled.
package guidesteps;

import android.app.Activity;
import android.view.View;

import guidelisteners.OnStepChangeListener;
import guideoverlay.Circle;
import guideoverlay.Shape;

public class GuideStep {
    public final float x, y;
    public final Shape shape;
    public final String title, description;
    public final OnStepChangeListener<GuideStep> listener;
    private int scrollOffset;

    GuideStep(float x, float y, Shape shape, String title, String description, OnStepChangeListener<GuideStep> listener) {
        this.x = x;
        this.y = y;
        this.shape = shape;
        this.title = title;
        this.description = description;
        this.listener = listener;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    /** The target's height on screen after the scroll offset. */
    public float getScreenY() {
        return y - scrollOffset;
    }

    public static class Builder {
        private float x, y;
        private Shape shape = new Circle(100f);
        private String title, description;
        private OnStepChangeListener<GuideStep> listener;

        public Builder(Activity activity) {
        }

        /** The target is the view's centre on screen, moved by the given offsets. */
        public Builder setPoint(View view, int xOffset, int yOffset) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            x = location[0] + view.getWidth() / 2f + xOffset;
            y = location[1] + view.getHeight() / 2f + yOffset;
            return this;
        }

        public Builder setShape(Shape shape) {
            this.shape = shape;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setOnStepChangeListener(OnStepChangeListener<GuideStep> listener) {
            this.listener = listener;
            return this;
        }

        public GuideStep build() {
            return new GuideStep(x, y, shape, title, description, listener);
        }
    }
}
