// Stand-in for the rounded-rectangle shape of the spotlight-style guide overlay library (not
// served by any registry).
package guideoverlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundedRectangle implements Shape {
    private final float height, width, radius;

    public RoundedRectangle(float height, float width, float radius) {
        this.height = height;
        this.width = width;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawRoundRect(new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2), radius, radius, paint);
    }

    @Override
    public boolean contains(float x, float y, float px, float py) {
        return Math.abs(px - x) <= width / 2 && Math.abs(py - y) <= height / 2;
    }
}
