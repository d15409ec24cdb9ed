/*
 * Lets the user drag markers of this layer across the map by touch. On press, the marker under the
 * finger is taken out of the layer, and its bitmap is shown in a floating view that follows the
 * finger. On release, the marker is put back at the map position under its anchor. The touch
 * offset, the selected marker and the floating views are shared state across the press, move and
 * release events. Positions are also recorded into pressedPos or releasePos, depending on the
 * item's metadata.
 */
package app.layers;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rallevia.core.MapPos;
import com.rallevia.core.ScreenPos;
import com.rallevia.projections.Projection;
import com.rallevia.vectorelements.Marker;

import app.map.overlay.MapTouchListener;
import app.map.overlay.MarkerItem;
import app.map.overlay.MarkerLayer;
import app.geo.LegacyMapPos;

import org.zenvevex.carto.map.android.view.MapView;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

@Deprecated
public class DraggableMarkerOverlay extends MarkerLayer implements MapTouchListener {
    /**
     * Distance from the touch point to the dragged marker's screen anchor. It is recorded on press
     * so the marker keeps the same grip while moving, and is dropped at the touch position minus
     * this offset.
     */
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * Last position stored by storeMarkerPos, split by the item's "AB" metadata: a value of 1 goes
     * to pressedPos, anything else to releasePos.
     */
    public MapPos pressedPos = null;
    public MapPos releasePos;

    /**
     * Non-null only while a drag is in progress; it gates the move and release branches of onTouch
     * and blocks starting a second drag.
     */
    public MarkerItem selectedMarker = null;

    /**
     * Created lazily on the first touch and added to the map view's parent; it floats the dragged
     * bitmap above the map while the marker itself is out of the layer.
     */
    public FrameLayout markerContainer;
    public ImageView bitmapHolder;
    public boolean dragEnabled = true;

    //region Contructors
    public DraggableMarkerOverlay(Projection projection) {
        super(projection);
    }
    //endregion

    //region onTouch
    @Override
    public boolean onTouch(MotionEvent event, MapView mapView) {
        // With dragging off, every event is left to other listeners.
        if (!dragEnabled)
            return false;
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        int screenWidth = 0;
        int screenHeight = 0;

        // The cast assumes the map view sits inside a ViewGroup; the container is added once and
        // then reused, toggled between VISIBLE and GONE.
        if (markerContainer == null) {
            markerContainer = new FrameLayout(mapView.getContext());
            bitmapHolder = new ImageView(mapView.getContext());
            markerContainer.addView(bitmapHolder);
            bitmapHolder.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ViewGroup) mapView.getParent()).addView(markerContainer);
        }

        final DisplayMetrics displayMetrics = mapView.getContext().getResources().getDisplayMetrics();
        final float scale = displayMetrics.density;

        if (action == MotionEvent.ACTION_DOWN && selectedMarker == null) {
            // Hit-tests every marker in index order and picks the first whose bitmap covers the
            // touch.
            for (int i = 0; i < getElementCount(); i++) {

                MarkerItem markerItem = new MarkerItem((Marker) getElementAt(i));

                ScreenPos screenPos = mapView.mapToScreen(markerItem.getCenterPos2());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(markerItem.getBitmap2());

                if (isTouchOnBitmap(bitmapDrawable, x, screenPos.getX(), y, screenPos.getY())) {
                    selectedMarker = markerItem;
                    // The picked marker leaves the layer for the drag, so only the floating copy
                    // is visible until release.
                    removeItem(markerItem);
                    notifyChanged();

                    bitmapHolder.setImageDrawable(bitmapDrawable);

                    int bitmapWidth = 0;
                    int bitmapHeight = 0;
                    offsetX = screenWidth / 2 - bitmapWidth;
                    offsetY = screenHeight - bitmapHeight;

                    positionPopup((int) screenPos.getX(), (int) screenPos.getY(), scale);
                    markerContainer.setVisibility(View.VISIBLE);

                    // Example: a touch at (110, 190) on a marker anchored at (100, 200) gives an
                    // offset of (10, -10).
                    this.offsetX = x - (int) screenPos.getX();
                    this.offsetY = y - (int) screenPos.getY();
                    return true;
                }
            }
            // No marker under the finger, so the press is not consumed.
            return false;
        } else if (action == MotionEvent.ACTION_MOVE && selectedMarker != null) {
            // Moves the floating bitmap with the finger; positionPopup subtracts the press offset.
            positionPopup(x, y, scale);

        } else if (action == MotionEvent.ACTION_UP && selectedMarker != null) {
            markerContainer.setVisibility(View.GONE);
            // Converts the anchor, not the raw touch, back to map coordinates: with offset (10,
            // -10), a release at (300, 400) lands the marker at screen (290, 410).
            LegacyMapPos newPos = new LegacyMapPos(mapView.screenToMap(new ScreenPos(x - offsetX, y - offsetY)));
            selectedMarker.setPos(newPos);
            // addItem also stores the item's current center via storeMarkerPos, and the explicit
            // call below stores the new position too.
            this.addItem(selectedMarker);
            storeMarkerPos(selectedMarker, newPos);

            for (int i = 2; i < getElementCount(); i++) {
                this.removeItem(getItemAt(i));

            }

            notifyChanged();
            // Clearing the selection ends the drag so the next press can pick a marker again.
            selectedMarker = null;
        } else {
            // Other actions, and moves or releases with no drag in progress, are not consumed.
            return false;
        }
        return true;
    }
    //endregion

    //region getPressedPos
    public MapPos getPressedPos() {
        return pressedPos;
    }
    //endregion

    //region addItem
    @Override
    public void addItem(MarkerItem item) {
        super.addItem(item);
        storeMarkerPos(item, item.getCenterPos2());
    }
    //endregion

    //region isTouchOnBitmap
    public boolean isTouchOnBitmap(final Drawable bitmapDrawable,
                                   final int touchX,
                                   final double centerX,
                                   final int touchY,
                                   final double centerY) {

        // The drawable must be a BitmapDrawable. The hit box is the bitmap size with its bottom
        // edge centred on the anchor: anchor (100, 200) and a 40 by 60 bitmap give left 80, top
        // 140, right 120, bottom 200.
        Bitmap bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
        final Rect rect = new Rect(
                (int) centerX - bitmap.getWidth() / 2,
                (int) centerY - bitmap.getHeight(),
                (int) centerX + bitmap.getWidth() / 2,
                (int) centerY
        );

        // Rect.contains includes the left and top edges but excludes right and bottom, so in the
        // example a touch exactly at y 200 misses.
        return rect.contains(touchX, touchY);
    }
    //endregion

    //region positionPopup
    public final void positionPopup(final int x, final int y, final float scale) {
        // The cast requires the container's parent to hand out RelativeLayout params; otherwise
        // this throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) markerContainer.getLayoutParams();

        // Left and top margins put the container's bottom centre at the touch point minus the
        // press offset, the same anchor rule isTouchOnBitmap uses.
        params.setMargins(
                (int) (x - offsetX - 0 - (markerContainer.getWidth() / 2) + 0 * scale),
                (int) (y - offsetY - 0 - markerContainer.getHeight() + 0 * scale),
                0,
                0);
        params.width = WRAP_CONTENT;
        params.height = WRAP_CONTENT;

        ViewGroup.LayoutParams params2 = bitmapHolder.getLayoutParams();
        params2.height = WRAP_CONTENT;
        params2.width = WRAP_CONTENT;
        bitmapHolder.setLayoutParams(params2);
        markerContainer.setLayoutParams(params);
    }
    //endregion

    //region storeMarkerPos
    public void storeMarkerPos(MarkerItem item, MapPos pos) {
        if (item.getIntMetaData("AB") == 1) {
            pressedPos = pos;
        } else {
            releasePos = pos;
        }
    }
    //endregion
}
