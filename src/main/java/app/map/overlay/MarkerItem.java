/*
 * Wraps a map marker and keeps its metadata as strings. Values are converted on the way in with
 * String.valueOf and read back as numbers with Integer.parseInt.
 */
package app.map.overlay;

import android.graphics.Bitmap;

import app.util2.BitmapHelper;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.vectorelements.Marker;

public class MarkerItem {

    public Marker marker;

    public MarkerItem(Marker marker) { this.marker = marker; }

    public MarkerItem(MapPos pos, MarkerStyle style) {
        this(new Marker(pos, style));
    }

    public Bitmap getBitmap2() {
        return BitmapHelper.toAndroidBitmap(marker.getStyle().getBitmap());
    }

    public Marker getMarker() { return marker; }

    /**
     * Returns 0 when the stored text is not an integer, for example "abc". The exception is only
     * printed.
     */
    public int getIntMetaData(String key) {
        int result = 0;
        String rawResult = marker.getMetaDataElement(key).getString();
        try {
            result = Integer.parseInt(rawResult);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public MapPos getCenterPos2() {
        return marker.getGeometry().getCenterPos();
    }

    /**
     * Stores any value as its String.valueOf text, so setMetaData(k, 42) stores "42" and
     * getIntMetaData(k) then returns 42.
     */
    public <T> void setMetaData(String key, T value) {
        marker.setMetaDataElement(key, new Variant(String.valueOf(value)));
    }
    public void setPos(MapPos pos) {
        marker.setPos(pos);
    }

}
