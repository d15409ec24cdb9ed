/*
 * Shows the points of one dynamic map layer, or of every layer in one category, and reloads the
 * realtime ones every 30 seconds. The constructor cancels any refresh still scheduled under the
 * same layerKey, starts a full load and schedules a self-reposting refresh on the main looper.
 * Each load runs fetchLayers on a new thread, which resolves the layers from the stored dynamic
 * layer menu and requests their points. loadData, addPoints and addRealtimeElement then turn each
 * point into a marker, line or polygon, and its metadata goes into the static layerCache under a
 * hashed point id.
 */
package app.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.Variant;
import com.rallevia.geometry.Geometry;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.geometry.PointGeometry;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.Polygon;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import app.image.BitmapUtils2;
import app.crypto.HashUtils;
import app.data.LayerStyles;
import database.DatabaseHelper;
import com.google.gson.GsonBuilder;
import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.model2.LayerCategoriesResponse;
import app.model2.LayerCategory;
import app.model2.MapLayer;
import app.model2.LayerPoints;
import app.model2.LayerPointsResponse;
import app.model2.MapPoint;
import app.model2.MetaDataEntry;
import app.map.geo.Screen;
import detail.PoiDetailSheet;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import app.util2.BitmapHelper;
import app.util2.BitmapLoader;
import app.util2.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;

public class RealtimeLayer extends MarkerLayer implements VectorElementFilter {
    /**
     * Must be the hosting MainActivity2, because accept and showRealtimeInfo cast it.
     */
    public final Context context;
    /**
     * Holds a layer id, or a category id when byCategory is true.
     */
    public final int layerId;
    /**
     * The key under which this layer's refresh is kept in pendingRefreshes; it is also passed to
     * the detail sheet.
     */
    public final String layerKey;
    public final boolean byCategory;
    public final WKTReader wktReader = new WKTReader();

    // Cache محلی برای metadata  ها: key = element id (metadata["id"])
    public static final HashMap<String, List<MetaDataEntry>> layerCache = new HashMap<>();
    // نگهداری handler و runnable در حال اجرا برای هر شناسه لایه
    public static final HashMap<String, Pair<Handler, Runnable>> pendingRefreshes = new HashMap<>();
    /**
     * Kept in a field so the lambda can repost itself, since a local variable cannot be referenced
     * inside its own initializer.
     */
    public Runnable refreshTask = null;


    public RealtimeLayer(Context context, int layerId, String layerKey, boolean byCategory) {
        super(MapView.webMercatorProjection);
        this.context = context;
        this.layerId = layerId;
        this.byCategory = byCategory;
        this.layerKey = layerKey;

        // کنسل کردن refresh  های قبلی برای همان لایه
        HashMap<String, Pair<Handler, Runnable>> copyPendingRefreshes = new HashMap<>(pendingRefreshes);
        // Iterates over a copy so entries can be removed from pendingRefreshes inside the loop
        // without a ConcurrentModificationException.
        for (Map.Entry<String, Pair<Handler, Runnable>> entry : copyPendingRefreshes.entrySet()) {
            if (entry.getKey().equals(layerKey)) {
                entry.getValue().first.removeCallbacks(entry.getValue().second);
                pendingRefreshes.remove(entry.getKey());
            }
        }

        // شروع refresh scheduler
        Handler refreshHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper but only spawns a fetch thread, then reposts itself, so the
        // refresh repeats every 30 seconds until its callbacks are removed.
        refreshTask = () -> {
            startFetch(true);
            refreshHandler.postDelayed(refreshTask, 30 * 1000);
        };

        // The first load is not a background load, so it requests every layer, realtime or not,
        // and removes nothing.
        startFetch(false);
        refreshHandler.postDelayed(refreshTask, 30 * 1000);
        // Registered so that a later layer with the same layerKey cancels this schedule.
        pendingRefreshes.put(layerKey, new Pair<>(refreshHandler, refreshTask));
    }


    private void showRealtimeInfo(String pointId, VectorElement element) {

        // نمایش اطلاعات یک POI ریل تایم آنلاین
        ((MainActivity2) context).showOnlineRealtimePointDetail(pointId, layerKey, element.getMetaData().get("icon").getString(), element.getGeometry().getCenterPos());

    }

    /**
     * Always returns true; the zip function calls it for each response.
     */
    private boolean handleResult(LayerPointsResponse result) {
        loadData(result);
        return true;
    }

    private void fetchLayers(boolean isBackground) {

        try {

            // If the saved menu is missing or malformed, the resulting exception is caught at the
            // end of this method and nothing loads.
            String json = Preferences.getInstance(context).getString(Screen.General, "MENU_DYNAMIC_LAYERS", null);
            List<LayerCategory> menuItems = new GsonBuilder().create().fromJson(json, LayerCategoriesResponse.class).getData().getDynamic_layers();

            LayerCategory currentLayerExtra = null;
            List<MapLayer> singleLayer = new ArrayList<>();

            //collect the layers to show
            for (LayerCategory cat : menuItems) {
                // When matching by layer id, the inner break stops at the first match in a
                // category but the outer loop goes on. A layer listed in two categories is
                // therefore added twice, and currentLayerExtra ends as the last such category.
                if (!byCategory) {
                    if (cat.getLayers() != null) {
                        for (MapLayer existingLayer : cat.getLayers()) {
                            if (existingLayer.getId() == layerId) {
                                singleLayer.add(existingLayer);
                                currentLayerExtra = cat;
                                break;
                            }
                        }
                    }
                } else {
                    // When matching by category id, the first matching category supplies all of
                    // its layers and the search stops.
                    if (cat.getCategoryId() == layerId) {
                        singleLayer = cat.getLayers();
                        currentLayerExtra = cat;
                        break;
                    }
                }
            }


            // Nothing loads when no category matched or when the matching category's layer list is
            // null.
            if (currentLayerExtra == null || singleLayer == null) {
                return;
            }
            //remove the realtime elements before reloading them
            if (isBackground) {
                // Only layers flagged as realtime are reloaded; the other layers keep the elements
                // from the first load.
                List<Long> singleLayerRealTime = new ArrayList<>();
                for (MapLayer layerInfo : singleLayer) {
                    if (layerInfo.isRealtime()) {
                        singleLayerRealTime.add(layerInfo.getId());
                    }
                }
                VectorElementVector allElements = getAll();
                VectorElementVector removeItems = new VectorElementVector();
                for (int e = 0; e < allElements.size(); e++) {
                    VectorElement element = allElements.get(e);

                    // Matches on the layer_id written in addRealtimeElement, so the center marker
                    // of a realtime shape is removed along with the shape.
                    long layerIdOfElement = element.getMetaDataElement("layer_id").getLong();
                    if (singleLayerRealTime.contains(layerIdOfElement)) {
                        removeItems.add(element);
                    }
                }
                this.removeAll(removeItems);
                // Releases the temporary vector after the elements are removed.
                removeItems.delete();
            }

            List<Single<LayerPointsResponse>> zipRequests = new ArrayList<>();
            // Background reloads request only realtime layers, while the first load requests all
            // of them.
            if (isBackground) {
                //BackgroundRequest
                for (MapLayer innerLayer : singleLayer) {
                    //ignore for non realtime layers
                    if (!innerLayer.isRealtime()) {
                        continue;
                    }
                    zipRequests.add(DatabaseHelper.getInstance().loadLayerPoints(innerLayer.getId()));
                }
            } else {
                for (MapLayer innerLayer : singleLayer) {
                    zipRequests.add(DatabaseHelper.getInstance().loadLayerPoints(innerLayer.getId()));
                }
            }

            // handleResult is called by zip for each of the combined responses. Highlighting is
            // refreshed only after background reloads, because those removed and re-added
            // elements.
            Single.zip(zipRequests, results -> {
                        // zip passes the responses as an array, one entry per request in list
                        // order.
                        for (Object result : results) {
                            handleResult((LayerPointsResponse) result);
                        }
                        return true;
                    })
                    .subscribe(new SingleObserver<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(Boolean result) {
                            if (isBackground) {
                                PoiDetailSheet.highlightElement(context, true);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // A failed request only prints its error; the refresh already
                            // scheduled still runs.
                            error.printStackTrace();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean accept(VectorElement element) {
        // Any exception while reading metadata, such as a missing entry, is caught, and the tap
        // falls through with false.
        try {
            if (element.getMetaDataElement("__class_name").getString() != null &&
                    element.getMetaDataElement("id").getString() != null &&
                    element.getMetaDataElement("__class_name").getString() != null) {

                String class_name = element.getMetaDataElement("__class_name").getString();

                // Only elements tagged by addRealtimeElement consume the tap.
                if ("ONLINE_REALTIME_LAYER".equals(class_name)) {
                    String pointId = element.getMetaDataElement("id").getString();
                    ((MainActivity2) context).runOnUiThread(() -> showRealtimeInfo(pointId, element));
                    return true;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public final String addElement(MapPoint point, GeoType type, MapLayer layer, Geometry geometry) throws JSONException {
        // Adds the primary element of a point, with no join id.
        return addRealtimeElement(point, type, layer, geometry, null);
    }

    public final String addRealtimeElement(MapPoint point, GeoType type, MapLayer layer, Geometry geometry, String joinId) throws JSONException {
        VectorElement vectorElement;
        // The geometry must match the type: a Polygon or Line type with another geometry class
        // throws ClassCastException, which addPoints catches for that point. Point and any other
        // type become a marker at the geometry's center.
        switch (type) {
            case Polygon:
                vectorElement = new Polygon((PolygonGeometry) geometry, LayerStyles.createPolygonStyle(layer.getStyle(), false));
                break;
            case Line:
                vectorElement = new Line((LineGeometry) geometry, LayerStyles.createLineStyle(layer.getStyle(), false));
                break;
            case Point:
            default:
                vectorElement = new Marker(geometry.getCenterPos(), createMarkerStyle(layer.getIcon()));
                break;
        }

        // The id hashes the title, the geometry string and the metadata count. Points that match
        // in all three share one id and one cache entry, and a shape and its center marker built
        // from the same point get the same id.
        String pointId = HashUtils.getDefault().hash((point.getTitle() + point.getGeometry() + (point.getMetadata() == null ? 0 : point.getMetadata().size())).getBytes()).toString();
        vectorElement.setMetaDataElement("__class_name", new Variant("ONLINE_REALTIME_LAYER"));
        vectorElement.setMetaDataElement("id", new Variant(pointId));
        // layer_id lets fetchLayers find this element again when its layer is reloaded.
        vectorElement.setMetaDataElement("layer_id", new Variant(layer.getId()));
        vectorElement.setMetaDataElement("icon", new Variant(layer.getIcon()));
        vectorElement.setMetaDataElement("style", new Variant(layer.getStyle()));
        // Set only on the center marker added for a non-point shape, and equal to that shape's id.
        if (joinId != null) {
            vectorElement.setMetaDataElement("join_id", new Variant(joinId));
        }
        // Points without metadata get no cache entry. The list is copied before the layer title
        // entry is appended, so the point's own list stays unchanged.
        if (point.getMetadata() != null && point.getMetadata().size() != 0) {
            List<MetaDataEntry> metadata = new ArrayList<>(point.getMetadata());
            metadata.add(new MetaDataEntry("layer_name", "\u0644\u0627\u06cc\u0647", layer.getTitle()));

            // Synchronized because loads run on background threads and every instance shares this
            // static map.
            synchronized (layerCache) {
                //Adding MetaDatas into the RealtimeLayer's Key Value Pair
                layerCache.put(pointId, metadata);
            }
        }

        this.add(vectorElement);

        return pointId;
    }

    public final void addPoints(LayerPoints layerPoints) {
        // A null or empty point list adds nothing.
        if (layerPoints.getPoints() == null || layerPoints.getPoints().size() == 0)
            return;

        List<MapPoint> points = layerPoints.getPoints();
        for (MapPoint point : points) {
            // Each point has its own try, so a point with bad WKT or a mismatched geometry is
            // skipped and the rest are still added.
            try {
                Geometry geom = parseGeometry(layerPoints.getLayer().getGeoType(), point.getGeometry());
                String pointId = addElement(point, layerPoints.getLayer().getGeoType(), layerPoints.getLayer(), geom);

                // For line and polygon layers whose status is true, a marker is also placed at the
                // point's center WKT and joined to the shape by its id.
                if (!layerPoints.getLayer().getGeoType().equals(GeoType.Point) && layerPoints.getLayer().getStatus()) {
                    Geometry pointGem = parseGeometry(GeoType.Point, point.getCenter());
                    addRealtimeElement(point, GeoType.Point, layerPoints.getLayer(), pointGem, pointId);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final MarkerStyle createMarkerStyle(String icon) {
        Bitmap iconBitmap;
        try {
            // If the icon cannot be loaded, the bundled empty-small icon is used instead.
            iconBitmap = BitmapLoader.loadBitmap(icon);
        } catch (Throwable e) {
            e.printStackTrace();
            iconBitmap = BitmapUtils2.drawableToBitmap(LayerStyles.loadIcon(context, "empty-small"));
        }

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(iconBitmap));
        // The bitmap keeps its pixel size instead of being scaled by screen density.
        markerStyleBuilder.setScaleWithDPI(false);
        return markerStyleBuilder.buildStyle();
    }

    public final void startFetch(boolean isBackground) {
        // Each fetch gets its own thread, so the main-looper refresh never waits on the work in
        // fetchLayers.
        new Thread(() -> fetchLayers(isBackground)).start();
    }

    public final void loadData(LayerPointsResponse result) {
        // Empty or incomplete responses are skipped without any message.
        if (result != null
                && result.getData() != null
                && result.getData().getLayer() != null
                && result.getData().getPoints() != null
                && result.getData().getPoints().size() != 0) {
            LayerPoints layerPoints = result.getData();
            if (layerPoints != null
                    && layerPoints.getLayer() != null
                    && layerPoints.getPoints() != null
                    && layerPoints.getPoints().size() != 0) {
                addPoints(layerPoints);
            }
        }

    }

    public final Geometry parseGeometry(GeoType type, String wkt) throws ParseException {
        com.vividsolutions.jts.geom.Geometry geometry = wktReader.read(wkt);
        MapPosVector coordinates = new MapPosVector();
        // Coordinates are read as WGS84 longitude and latitude and converted to Web Mercator in
        // order; POLYGON((0 0, 1 0, 1 1, 0 0)) gives four positions.
        if (!type.equals(GeoType.Point)) {
            for (Coordinate coordinate : geometry.getCoordinates()) {
                coordinates.add(MapView.webMercatorProjection.fromWgs84(new MapPos(coordinate.x, coordinate.y)));
            }
        }

        Geometry result;

        switch (type) {
            case Polygon:
                result = new PolygonGeometry(coordinates);
                break;
            case Line:
                result = new LineGeometry(coordinates);
                break;
            case Point:
            default:
                // Point and any other type reduce the parsed geometry to its centroid, so
                // LINESTRING(0 0, 2 0) read as a point gives longitude 1, latitude 0 before
                // projection.
                Point center = geometry.getCentroid();
                MapPos centerPos = MapView.webMercatorProjection.fromWgs84(new MapPos(center.getX(), center.getY()));
                result = new PointGeometry(centerPos);
                break;
        }

        return result;
    }
}
