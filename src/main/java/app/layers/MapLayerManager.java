/*
 * Builds map layers for features chosen by the user and switches them on and off through a shared
 * LayerManager. One instance is kept in a static field and rebound to the latest activity by
 * getInstance. toggleLayer picks a builder by the feature's geometry type: point tables become a
 * single database overlay, line and styled polygon tables a geometry overlay plus a separate text
 * overlay, and custom features special layers chosen by name. Every layer registered here is
 * marked not visible by default, so a non-forced removeLayer detaches it rather than hiding it.
 */
package app.layers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.rallevia.core.MapRange;

import app.data.LayerStyles;
import app.map.overlay.DbMarkerItem;
import app.model.Feature;
import app.session.UserProfile;
import app.util.AppUtils;
import app.util.TrafficSettings;

import java.sql.Connection;
import java.util.Objects;

import org.h2gis.utilities.SFSUtilities;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;

import database.DatabaseHelper;

public class MapLayerManager {

    public static MapLayerManager instance;
    public final LayerManager layers;
    public MainActivity2 activity;
    /**
     * Taken from the user's profile level on each getInstance call with an activity, and passed to
     * every GeoTypeOverlay built afterwards.
     */
    public int baseIndex;

    public MapLayerManager(MainActivity2 activity) {
        this.activity = activity;
        layers = new LayerManager(activity, activity.getMapView());
    }

    /**
     * The first call with a non-null activity creates the instance; later calls with an activity
     * only swap the activity and baseIndex, while the LayerManager keeps the map view it got at
     * creation. A null activity just returns the current instance, which may be null.
     */
    public static MapLayerManager getInstance(MainActivity2 activity) {
        if (instance == null && activity != null) {
            instance = new MapLayerManager(activity);
        }
        if (instance != null && activity != null) {
            instance.activity = activity;
            instance.baseIndex = UserProfile.getInstance(activity).getLevel();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public final void addGeometryLayer(String layerName, final GeoType geoType) {
        if (layerName == null) {
            return;
        }

        // Two overlays on the same table: the geometry one under the table name and the text-only
        // one under the name plus the text-overlay suffix.
        addVectorLayer(layerName, geoType, baseIndex, false);
        addVectorLayer(layerName, geoType, baseIndex, true);
    }

    public LayerManager getLayers() {
        return layers;
    }

    public final void addVectorLayer(String tableName, GeoType geoType, int baseIndex, boolean onlyText) {
        if (tableName == null) {
            return;
        }

        Drawable drawable = LayerStyles.loadIcon(activity, tableName);

        Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(activity));
        GeoTypeOverlay overlay = new GeoTypeOverlay(activity, tableName, geoType, drawable, connection, baseIndex, onlyText) {
            @Override
            public boolean onMarkerSelected(DbMarkerItem item) {
                ((MainActivity2) context).getMapFragment().onSelectionUpdated(item);
                return true;
            }
        };
        // Text overlays get their own registry key, e.g. table roads gives
        // roads__line_or_polygon_text_overlay, so they can be shown and removed apart from the
        // geometry.
        layers.addVectorLayer(overlay, tableName + (onlyText ? "__line_or_polygon_text_overlay" : ""), false);

        if (onlyText) {
            try {
                // A missing style makes requireNonNull throw, and a style without a text object
                // makes getJSONObject throw; both are swallowed below and the layer keeps its
                // default zoom range.
                String style = LayerStyles.getLayerStyle(activity, tableName);

                JSONObject jsonObject = new JSONObject(Objects.requireNonNull(style));
                JSONObject textObject = jsonObject.getJSONObject("text");
                // optInt returns 0 when a key is missing, which is why 0 is read as unset; e.g. a
                // text object with only minZoom 12 yields the range 12 to 25.
                int minZoom = textObject.optInt("minZoom");
                int maxZoom = textObject.optInt("maxZoom");
                // Unset zoom bounds fall back to defaults
                if (minZoom == 0) {
                    minZoom = 1;
                }

                if (maxZoom == 0) {
                    maxZoom = 25;
                }

                layers.getLayer(tableName + "__line_or_polygon_text_overlay").setVisibleZoomRange(new MapRange(minZoom, maxZoom));
            } catch (Throwable ignored) {
            }
        }
    }

    public final void addPolygonLayer(final String layerName) {
        if (layerName == null) {
            return;
        }

        // Polygon tables with a style take the geometry-plus-text path; others fall back to a
        // plain PolygonLayer with a fixed color, one for traffic_zone and Color.BLUE for the rest.
        if (LayerStyles.hasLayerStyle(activity, layerName)) {
            addGeometryLayer(layerName, GeoType.Polygon);
        } else {
            PolygonLayer overlay = new PolygonLayer(activity, layerName) {
                @Override
                public int getColor() {
                    if (this.layerName.equals("traffic_zone")) {
                        return 0xFFFF7000;
                    }
                    return Color.BLUE;
                }
            };
            layers.addVectorLayer(overlay, layerName, false);
        }
    }

    public final void addCategoryLayer(Feature feature) {

        // Custom features are built by name; a name that matches no case below adds nothing.
        String layerName = feature.getName();

        /**
         * If layer is found in special situations, some extra step or data is needed!
         */
        switch (layerName) {
            case "__metro": {
                MetroLayer layer = new MetroLayer(activity, feature.getLevel());
                layers.addVectorLayer(layer, layerName, false);
                break;
            }
            case "__traffic":
                // The refresh period is converted from minutes to milliseconds, e.g. 5 minutes
                // gives 1000 * 60 * 5 = 300000.
                TrafficLayer trafficLayer = new TrafficLayer(activity, 1000 * 60 * TrafficSettings.getTrafficRefreshTime(activity), activity.getMapView(), MapView.webMercatorProjection);
                trafficLayer.setVisible(true);
                // Forced removal first, so a fresh traffic layer replaces any registered one
                // instead of the old one merely being shown again.
                layers.removeLayer(layerName, true);
                layers.addLayer(trafficLayer, layerName, false);
                break;
            case "__camera": {
                CameraLayer cameraLayer = new CameraLayer(activity);
                layers.addVectorLayer(cameraLayer, layerName, false);
                break;
            }
            case "__online_realtime":
            case "__online_realtime_merged":
                // Realtime layers are keyed by the custom name plus "_" plus the layer id, and
                // are added only when both network and ping checks pass.
                if (AppUtils.isNetworkConnected(activity) && AppUtils.isPingOnline(activity)) {
                    // E.g. __online_realtime_merged at level 3 is keyed
                    // __online_realtime_merged_3, and its merged flag is true because the name
                    // contains merged.
                    RealtimeLayer items = new RealtimeLayer(activity, feature.getLevel(), layerName + "_" + feature.getLevel(), feature.getName().contains("merged"));
                    layers.addVectorLayer(items, layerName + "_" + feature.getLevel(), false);
                } else {
                    // Posted through runOnUiThread so the toast is shown from the UI thread.
                    activity.runOnUiThread(() -> showNoInternetToast());
                }
                break;
            case "__event": {
                CategoryLayerGroup categoryLayerGroup = new CategoryLayerGroup(activity);
                layers.addLayer(categoryLayerGroup, layerName, false);
                break;
            }
            case "__culture_events": {
                CultureEventsLayer cultureEventsLayer = new CultureEventsLayer(activity);
                layers.addVectorLayer(cultureEventsLayer, layerName, false);
                break;
            }
            case "__pligrim": {
                DbMarkerLayer pligrimLayer = new DbMarkerLayer(activity, feature, "PLIGRIM_LINE", "PLIGRIM_STATIONS", "LINENUMBER", "mookeb.png");
                layers.addVectorLayer(pligrimLayer, layerName, false);
                break;
            }
            case "__personal": {
                PersonalLayer pligrimLayer = new PersonalLayer(activity, feature.getLevel());
                layers.addVectorLayer(pligrimLayer, layerName, false);
                // Turning on __personal also registers the favorites layer under __favorite;
                // toggleLayer removes it again when __personal is turned off.
                FavoriteLayer favoriteLayer = new FavoriteLayer(activity);
                layers.addVectorLayer(favoriteLayer, "__favorite", false);
                break;
            }
            case "__favorite": {
                FavoriteLayer pligrimLayer = new FavoriteLayer(activity);
                layers.addVectorLayer(pligrimLayer, "__favorite", false);
                break;
            }
        }

    }

    private void showNoInternetToast() {
        Toast.makeText(activity, "خطا در اتصال به اینترنت !", Toast.LENGTH_SHORT).show();
    }

    public final void addOnlineLayer(Feature selectedFeature) {
        OnlineLayer layer = new OnlineLayer(activity, selectedFeature.getLevel(), selectedFeature.getName());
        layers.addVectorLayer(layer, selectedFeature.getName(), false);
    }

    public synchronized boolean toggleLayer(Feature feature, boolean visible) {
        try {
            // Realtime layers live under name plus _ plus level, so they are removed on every
            // toggle; when shown again, the bare name is not their registry key, so the layer is
            // built anew.
            if (feature.getName().contains("__online_realtime")) {
                layers.removeLayer(feature.getName() + "_" + feature.getLevel(), false);
            }

            if (visible) {
                if (!layers.hasLayer(feature.getName())) {
                    /*Adding a preset po map data*/
                    if (feature.getGeoType() == GeoType.Point) {
                        addVectorLayer(feature.getName(), GeoType.Point, baseIndex, false);
                    } else if (feature.getGeoType() == GeoType.Polygon) {
                        addPolygonLayer(feature.getName());
                    } else if (feature.getGeoType() == GeoType.Line) {
                        addGeometryLayer(feature.getName(), GeoType.Line);
                    } else if (feature.getGeoType() == GeoType.Online) {
                        addOnlineLayer(feature);
                    } else if (feature.getGeoType() == GeoType.Custom) {
                        addCategoryLayer(feature);
                    }
                } else {
                    /*Show the layer*/
                    layers.addLayer(null, feature.getName(), false);
                    if (layers.hasLayer(feature.getName() + "__line_or_polygon_text_overlay")) {
                        layers.addLayer(null, feature.getName() + "__line_or_polygon_text_overlay", false);
                    }
                }
            } else {
                switch (feature.getName()) {
                    case "__personal":
                        layers.removeLayer("__favorite", false);
                        break;
                }
                // Removing a text overlay key that was never registered does nothing.
                layers.removeLayer(feature.getName(), false);
                layers.removeLayer(feature.getName() + "__line_or_polygon_text_overlay", false);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
