/*
 * Click listener bound to one layer category row. It captures the row's container, layer map,
 * name, layout, title view and on/off icons, and on a click it passes all of them to
 * LayersActivity.updateCategoryRow. Its only state is these final references, so each instance
 * serves the single row it was built for.
 */
package app.layers2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.zenvevex.neshan.activities.LayersActivity;

public final class LayersClickListener implements View.OnClickListener{

    public final LayersActivity layersActivity;
    public final LinearLayout container;
    /**
     * Raw HashMap, so its key and value types are whatever updateCategoryRow expects.
     */
    public final HashMap layerMap;
    public final String layerName;
    public final RelativeLayout layout;
    public final TextView titleView;
    /**
     * Drawables for the two states, passed through unchanged. updateCategoryRow decides which one
     * to show.
     */
    public final Drawable iconOn;
    public final Drawable iconOff;

    public LayersClickListener(LayersActivity layersActivity, LinearLayout container, HashMap layerMap, String layerName, RelativeLayout layout, TextView titleView, Drawable iconOn, Drawable iconOff){
        this.layersActivity = layersActivity;
        this.container = container;
        this.layerMap = layerMap;
        this.layerName = layerName;
        this.layout = layout;
        this.titleView = titleView;
        this.iconOn = iconOn;
        this.iconOff = iconOff;
    }

    @Override
    public final void onClick(View view) {
        // All work happens in the activity's updateCategoryRow; the clicked view is passed
        // last, after the row's own views and icons.
        this.layersActivity.updateCategoryRow(this.container, this.layerMap, this.layerName, this.layout, this.titleView, this.iconOn, this.iconOff, view);
    }

}
