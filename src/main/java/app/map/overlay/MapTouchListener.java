/*
 * Callback for a touch event on a map view, returning a boolean result.
 */
package app.map.overlay;

import android.view.MotionEvent;

import org.zenvevex.carto.map.android.view.MapView;

public interface MapTouchListener {
    boolean onTouch(MotionEvent motionEvent, MapView map);
}
