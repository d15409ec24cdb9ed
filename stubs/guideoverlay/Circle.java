// Stand-in for the circle shape of the spotlight-style guide overlay library (not served by any
// registry).
package guideoverlay;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Circle implements Shape {
    private final float radius;

    public Circle(float radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public boolean contains(float x, float y, float px, float py) {
        return Math.hypot(px - x, py - y) <= radius;
    }
}
