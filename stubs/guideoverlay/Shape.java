// Stand-in for the target shape of the spotlight-style guide overlay library (not served by any
// registry): the hole cut into the overlay around a target point.
package guideoverlay;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {
    void draw(Canvas canvas, float x, float y, Paint paint);

    /** Whether the point (px, py) falls inside the shape centred at (x, y). */
    boolean contains(float x, float y, float px, float py);
}
