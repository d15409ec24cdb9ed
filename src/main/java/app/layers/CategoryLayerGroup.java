/*
 * Groups event markers into one child vector layer per zoom level, each backed by its own
 * click-handling data source and visible only inside that level's zoom range. The children are
 * added straight to the map and tracked by level name, so refresh() can detach them all when
 * LayerManager removes the group. A timer calls refresh2() every five minutes until the activity
 * is destroyed.
 */
package app.layers;

import com.rallevia.core.MapRange;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.layers.VectorLayer;

import app.model2.ZoomLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class CategoryLayerGroup extends VectorLayer implements Refreshable {

    /**
     * Keyed by ZoomLevel enum name; filled by createCategoryLayers and emptied by refresh.
     */
    public final HashMap<String, VectorLayer> layersByType = new HashMap<>();
    public MainActivity2 activity;

    public CategoryLayerGroup(MainActivity2 activity) {
        super(new LocalVectorDataSource(MapView.webMercatorProjection));
        this.activity = activity;
        createCategoryLayers();

        // First run after 5000 ms, then every 300000 ms (5 * 60 * 1000); the task runs on the
        // timer's own thread and cancels the timer once the activity is destroyed.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    timer.cancel();
                    return;
                }
                refresh2();
            }
        }, 5000, 5 * 60 * 1000);
    }

    @Override
    public void refresh() {

        for (Map.Entry<String, VectorLayer> entry : this.layersByType.entrySet()) {
            activity.getMapView().getLayers().remove(entry.getValue());
        }
        layersByType.clear();
    }

    public final void createCategoryLayers() {
        for (ZoomLevel zoomLevel : ZoomLevel.values()) {
            EventClickLayer clickLayer = new EventClickLayer(activity);
            VectorLayer layer = new VectorLayer(clickLayer);
            layer.setVisibleZoomRange(new MapRange(zoomLevel.getMinZoom(), zoomLevel.getMaxZoom()));
            activity.getMapView().getHelper().addLayer(layer);
            layersByType.put(zoomLevel.name(), layer);
        }
    }

    public void refresh2() {
        // Periodic update hook run by the timer; currently does nothing.
    }
}
