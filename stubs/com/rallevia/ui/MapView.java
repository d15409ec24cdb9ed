// Stand-in for the map SDK's MapView (the SDK is native and can't be had). The real view draws
// the map with OpenGL; this one is a plain Android view that shows a plain background and draws
// no tile and no element. It keeps the camera (focus position in the base projection, Web
// Mercator metres; zoom; rotation; tilt), the options and the layer list.
// - Camera changes take effect at once (durations are not animated), kept within the options'
//   zoom and tilt ranges and pan bounds; each one calls the MapEventListener's onMapMoved, and
//   onMapStable follows on the main thread.
// - Screen and map positions convert around the focus point, a tile being 256 dp wide at zoom 0
//   and the rotation turning the map counter-clockwise; tilt adds no perspective.
// - One-finger drags pan the map. Taps, double taps, long presses and two-finger taps are tried
//   on the visible elements of the vector layers, top layer and last element first, and go to
//   the layer's VectorElementEventListener until one returns true, else to the MapEventListener.
package com.rallevia.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.rallevia.components.Layers;
import com.rallevia.components.Options;
import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapRange;
import com.rallevia.core.ScreenBounds;
import com.rallevia.core.ScreenPos;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.datasources.VectorDataSource;
import com.rallevia.geometry.Geometry;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.layers.Layer;
import com.rallevia.layers.LayerVector;
import com.rallevia.layers.VectorElementEventListener;
import com.rallevia.layers.VectorLayer;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;

public class MapView extends View {
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;
    private static final float TILE_SIZE_DP = 256;
    private static final float HIT_RADIUS_DP = 16;

    private final Options options = new Options();
    private final Layers layers = new Layers();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable stableNotifier = new Runnable() {
        @Override
        public void run() {
            MapEventListener listener = mapEventListener;
            if (listener != null) listener.onMapStable();
        }
    };
    private final GestureDetector gestureDetector;
    private final float density;
    private volatile MapEventListener mapEventListener;
    private MapPos focusPos = new MapPos(0, 0);
    private float zoom;
    private float rotation;
    private float tilt = 90;
    private long dualTapDownTime = -1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(0xFFEFEBE3);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public void setMapEventListener(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    public synchronized MapPos getFocusPos() {
        return focusPos;
    }

    public synchronized float getZoom() {
        return zoom;
    }

    /** Degrees, counter-clockwise, from -180 to 180. */
    public synchronized float getMapRotation() {
        return rotation;
    }

    /** Degrees, 90 looking straight down. */
    public synchronized float getTilt() {
        return tilt;
    }

    public void setFocusPos(MapPos pos, float durationSeconds) {
        applyCamera(pos, getZoom(), getMapRotation(), getTilt());
    }

    public void setZoom(float zoom, float durationSeconds) {
        applyCamera(getFocusPos(), zoom, getMapRotation(), getTilt());
    }

    public void zoom(float deltaZoom, float durationSeconds) {
        setZoom(getZoom() + deltaZoom, durationSeconds);
    }

    /** Changes the zoom keeping targetPos where it is on the screen. */
    public void zoom(float deltaZoom, MapPos targetPos, float durationSeconds) {
        MapPos focus = getFocusPos();
        float oldZoom = getZoom();
        float newZoom = clampZoom(oldZoom + deltaZoom);
        double scale = Math.pow(2, oldZoom - newZoom);
        applyCamera(new MapPos(targetPos.getX() + (focus.getX() - targetPos.getX()) * scale,
                targetPos.getY() + (focus.getY() - targetPos.getY()) * scale, focus.getZ()),
                newZoom, getMapRotation(), getTilt());
    }

    public void setMapRotation(float rotation, float durationSeconds) {
        applyCamera(getFocusPos(), getZoom(), rotation, getTilt());
    }

    public void setTilt(float tilt, float durationSeconds) {
        applyCamera(getFocusPos(), getZoom(), getMapRotation(), tilt);
    }

    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom,
                                float durationSeconds) {
        moveToFitBounds(mapBounds, screenBounds, integerZoom, false, false, durationSeconds);
    }

    /**
     * Shows mapBounds within screenBounds, as large as fits, centre on centre. Empty bounds leave
     * the camera as it is; a view not yet laid out (no screen size) keeps the zoom.
     */
    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom,
                                boolean resetRotation, boolean resetTilt, float durationSeconds) {
        MapPos min = mapBounds.getMin();
        MapPos max = mapBounds.getMax();
        if (!(min.getX() <= max.getX() && min.getY() <= max.getY())) return;
        float newRotation = resetRotation ? 0 : getMapRotation();
        float newTilt = resetTilt ? 90 : getTilt();
        double angle = Math.toRadians(newRotation);
        double width = max.getX() - min.getX();
        double height = max.getY() - min.getY();
        double turnedWidth = Math.abs(width * Math.cos(angle)) + Math.abs(height * Math.sin(angle));
        double turnedHeight = Math.abs(width * Math.sin(angle)) + Math.abs(height * Math.cos(angle));
        ScreenPos screenMin = screenBounds.getMin();
        ScreenPos screenMax = screenBounds.getMax();
        double screenWidth = Math.abs(screenMax.getX() - screenMin.getX());
        double screenHeight = Math.abs(screenMax.getY() - screenMin.getY());
        float newZoom = getZoom();
        if (screenWidth > 0 && screenHeight > 0) {
            double metersPerPixel = Math.max(turnedWidth / screenWidth, turnedHeight / screenHeight);
            newZoom = metersPerPixel > 0
                    ? (float) (Math.log(EARTH_CIRCUMFERENCE / (TILE_SIZE_DP * density * metersPerPixel)) / Math.log(2))
                    : options.getZoomRange().getMax();
        }
        if (integerZoom) newZoom = (float) Math.floor(newZoom);
        newZoom = clampZoom(newZoom);
        MapPos center = new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2);
        applyCamera(offsetByScreen(center, focusScreenX() - (screenMin.getX() + screenMax.getX()) / 2,
                focusScreenY() - (screenMin.getY() + screenMax.getY()) / 2, newZoom, newRotation),
                newZoom, newRotation, newTilt);
    }

    public ScreenPos mapToScreen(MapPos mapPos) {
        MapPos focus;
        float zoom, rotation;
        synchronized (this) {
            focus = focusPos;
            zoom = this.zoom;
            rotation = this.rotation;
        }
        double metersPerPixel = metersPerPixel(zoom);
        double angle = Math.toRadians(rotation);
        double dx = (mapPos.getX() - focus.getX()) / metersPerPixel;
        double dy = (mapPos.getY() - focus.getY()) / metersPerPixel;
        return new ScreenPos(focusScreenX() + (float) (dx * Math.cos(angle) - dy * Math.sin(angle)),
                focusScreenY() - (float) (dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    public MapPos screenToMap(ScreenPos screenPos) {
        MapPos focus;
        float zoom, rotation;
        synchronized (this) {
            focus = focusPos;
            zoom = this.zoom;
            rotation = this.rotation;
        }
        return offsetByScreen(focus, screenPos.getX() - focusScreenX(), screenPos.getY() - focusScreenY(), zoom, rotation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                dualTapDownTime = event.getPointerCount() == 2 ? event.getEventTime() : -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (dualTapDownTime >= 0 && event.getEventTime() - dualTapDownTime <= ViewConfiguration.getDoubleTapTimeout()) {
                    click((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2, ClickType.CLICK_TYPE_DUAL);
                }
                dualTapDownTime = -1;
                break;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void applyCamera(MapPos pos, float newZoom, float newRotation, float newTilt) {
        synchronized (this) {
            newZoom = clampZoom(newZoom);
            MapRange tiltRange = options.getTiltRange();
            newTilt = Math.max(tiltRange.getMin(), Math.min(tiltRange.getMax(), newTilt));
            newRotation %= 360;
            if (newRotation > 180) newRotation -= 360;
            else if (newRotation <= -180) newRotation += 360;
            MapBounds panBounds = options.getPanBounds();
            if (panBounds != null) {
                pos = new MapPos(Math.max(panBounds.getMin().getX(), Math.min(panBounds.getMax().getX(), pos.getX())),
                        Math.max(panBounds.getMin().getY(), Math.min(panBounds.getMax().getY(), pos.getY())), pos.getZ());
            }
            if (pos.equals(focusPos) && newZoom == zoom && newRotation == rotation && newTilt == tilt) return;
            focusPos = pos;
            zoom = newZoom;
            rotation = newRotation;
            tilt = newTilt;
        }
        MapEventListener listener = mapEventListener;
        if (listener != null) listener.onMapMoved();
        mainHandler.removeCallbacks(stableNotifier);
        mainHandler.post(stableNotifier);
    }

    private float clampZoom(float zoom) {
        MapRange zoomRange = options.getZoomRange();
        return Math.max(zoomRange.getMin(), Math.min(zoomRange.getMax(), zoom));
    }

    private double metersPerPixel(float zoom) {
        return EARTH_CIRCUMFERENCE / (TILE_SIZE_DP * density * Math.pow(2, zoom));
    }

    private float focusScreenX() {
        return getWidth() / 2f + options.getFocusPointOffset().getX();
    }

    private float focusScreenY() {
        return getHeight() / 2f + options.getFocusPointOffset().getY();
    }

    /** The map position that is (dx, dy) pixels (y down) away from pos on the screen. */
    private MapPos offsetByScreen(MapPos pos, double dx, double dy, float zoom, float rotation) {
        double metersPerPixel = metersPerPixel(zoom);
        double angle = Math.toRadians(rotation);
        return new MapPos(pos.getX() + (dx * Math.cos(angle) - dy * Math.sin(angle)) * metersPerPixel,
                pos.getY() - (dx * Math.sin(angle) + dy * Math.cos(angle)) * metersPerPixel, pos.getZ());
    }

    private void click(float x, float y, ClickType clickType) {
        MapPos clickPos = screenToMap(new ScreenPos(x, y));
        float zoom = getZoom();
        LayerVector all = layers.getAll();
        for (int i = (int) all.size() - 1; i >= 0; i--) {
            Layer layer = all.get(i);
            MapRange zoomRange = layer.getVisibleZoomRange();
            if (!(layer instanceof VectorLayer) || !layer.isVisible() || zoom < zoomRange.getMin() || zoom > zoomRange.getMax())
                continue;
            VectorElementEventListener listener = ((VectorLayer) layer).getVectorElementEventListener();
            VectorDataSource dataSource = ((VectorLayer) layer).getDataSource();
            if (listener == null || !(dataSource instanceof LocalVectorDataSource)) continue;
            VectorElementVector elements = ((LocalVectorDataSource) dataSource).getAll();
            for (int j = (int) elements.size() - 1; j >= 0; j--) {
                VectorElement element = elements.get(j);
                if (element.isVisible() && hits(element.getGeometry(), x, y, clickPos)
                        && listener.onVectorElementClicked(new VectorElementClickInfo(clickType, clickPos, element, layer))) {
                    return;
                }
            }
        }
        MapEventListener listener = mapEventListener;
        if (listener != null) listener.onMapClicked(new MapClickInfo(clickType, clickPos));
    }

    /** Inside a polygon, near a line, near a point. */
    private boolean hits(Geometry geometry, float x, float y, MapPos clickPos) {
        float radius = HIT_RADIUS_DP * density;
        if (geometry instanceof PolygonGeometry) return contains(((PolygonGeometry) geometry).getPoses(), clickPos);
        if (geometry instanceof LineGeometry) {
            MapPosVector poses = ((LineGeometry) geometry).getPoses();
            for (int i = 0; i + 1 < poses.size(); i++) {
                if (distanceToSegment(x, y, mapToScreen(poses.get(i)), mapToScreen(poses.get(i + 1))) <= radius) return true;
            }
            return false;
        }
        ScreenPos pos = mapToScreen(geometry.getCenterPos());
        return Math.hypot(pos.getX() - x, pos.getY() - y) <= radius;
    }

    private static double distanceToSegment(float x, float y, ScreenPos a, ScreenPos b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / lengthSquared));
        return Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy));
    }

    /** Even-odd rule over the ring. */
    private static boolean contains(MapPosVector ring, MapPos pos) {
        boolean inside = false;
        for (int i = 0, j = (int) ring.size() - 1; i < ring.size(); j = i++) {
            MapPos a = ring.get(i);
            MapPos b = ring.get(j);
            if ((a.getY() > pos.getY()) != (b.getY() > pos.getY())
                    && pos.getX() < (b.getX() - a.getX()) * (pos.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                inside = !inside;
            }
        }
        return inside;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            click(e.getX(), e.getY(), ClickType.CLICK_TYPE_SINGLE);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            click(e.getX(), e.getY(), ClickType.CLICK_TYPE_DOUBLE);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            click(e.getX(), e.getY(), ClickType.CLICK_TYPE_LONG);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getPointerCount() != 1) return false;
            applyCamera(offsetByScreen(getFocusPos(), distanceX, distanceY, getZoom(), getMapRotation()),
                    getZoom(), getMapRotation(), getTilt());
            return true;
        }
    }
}
