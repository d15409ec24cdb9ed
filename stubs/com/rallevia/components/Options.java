// Stand-in for the map SDK's Options (the SDK is native and can't be had): the map view's
// settings. The map view keeps its camera within the zoom and tilt ranges and the pan bounds
// and places the focus point by its offset; the settings of drawing and gestures are kept.
package com.rallevia.components;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapRange;
import com.rallevia.core.MapVec;
import com.rallevia.core.ScreenPos;
import com.rallevia.graphics.Bitmap;
import com.rallevia.projections.EPSG3857;
import com.rallevia.projections.Projection;

public class Options {
    private final Projection baseProjection = new EPSG3857();
    private volatile MapRange zoomRange = new MapRange(0, 24);
    private volatile MapRange tiltRange = new MapRange(30, 90);
    private volatile MapBounds panBounds;
    private volatile ScreenPos focusPointOffset = new ScreenPos(0, 0);
    private boolean rotatable = true;
    private boolean kineticRotation = true;
    private PanningMode panningMode;
    private int fieldOfViewY = 70;
    private MapVec mainLightDirection;
    private int tileThreadPoolSize = 1;
    private Bitmap watermarkBitmap;
    private ScreenPos watermarkPadding;
    private float watermarkScale = 1;

    public Options() {
    }

    /** The projection of the map view's positions: Web Mercator. */
    public Projection getBaseProjection() {
        return baseProjection;
    }

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public MapRange getTiltRange() {
        return tiltRange;
    }

    /** Tilt in degrees, 90 looking straight down. */
    public void setTiltRange(MapRange tiltRange) {
        this.tiltRange = tiltRange;
    }

    /** Null when the focus position may go anywhere. */
    public MapBounds getPanBounds() {
        return panBounds;
    }

    public void setPanBounds(MapBounds panBounds) {
        this.panBounds = panBounds;
    }

    public ScreenPos getFocusPointOffset() {
        return focusPointOffset;
    }

    /** Where the focus position is shown, in pixels from the centre of the view. */
    public void setFocusPointOffset(ScreenPos focusPointOffset) {
        this.focusPointOffset = focusPointOffset;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public void setKineticRotation(boolean kineticRotation) {
        this.kineticRotation = kineticRotation;
    }

    public void setPanningMode(PanningMode panningMode) {
        this.panningMode = panningMode;
    }

    public void setFieldOfViewY(int fieldOfViewY) {
        this.fieldOfViewY = fieldOfViewY;
    }

    public void setMainLightDirection(MapVec mainLightDirection) {
        this.mainLightDirection = mainLightDirection;
    }

    public void setTileThreadPoolSize(int tileThreadPoolSize) {
        this.tileThreadPoolSize = tileThreadPoolSize;
    }

    /** Null shows no watermark. */
    public void setWatermarkBitmap(Bitmap watermarkBitmap) {
        this.watermarkBitmap = watermarkBitmap;
    }

    public void setWatermarkPadding(ScreenPos watermarkPadding) {
        this.watermarkPadding = watermarkPadding;
    }

    public void setWatermarkScale(float watermarkScale) {
        this.watermarkScale = watermarkScale;
    }
}
