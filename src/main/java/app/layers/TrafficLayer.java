/*
 * Shows live traffic as coloured lines by combining a downloaded colour map with segment geometry
 * stored locally. A timer task calls requestTraffic, which POSTs to the traffic service. The
 * response stream is decoded into segment id to colour code and passed to buildTrafficLayers,
 * which reads the local traffic table. It then builds one child vector layer per LEVEL and inserts
 * it into the map view. The child layers live in trafficLayers, which is locked whenever it is
 * changed, and the loading flag keeps builds from overlapping. Visibility changes are mirrored to
 * the children and restart the request cycle.
 */
package app.layers;

import android.content.Context;
import android.util.SparseArray;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapRange;
import com.rallevia.datasources.LocalSpatialIndexType;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.graphics.Color;
import com.rallevia.layers.TileLayer;
import com.rallevia.layers.VectorLayer;
import com.rallevia.projections.Projection;
import com.rallevia.styles.LineEndType;
import com.rallevia.styles.LineJoinType;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import app.map.geo.BinaryMapReader;
import app.util.AppUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

import database.DatabaseHelper;

import api.ApiClient;

@Deprecated
public class TrafficLayer extends VectorLayer implements LayerLoadListener, Refreshable {

    public final Context context;
    /**
     * Repeat interval in milliseconds for the refresh timer after its first delay.
     */
    public final long refreshPeriod;
    public final MapView mapView;
    public final List<VectorLayer> trafficLayers = new ArrayList<>();
    /**
     * Set after each parsed response; onSuccess measures the next delay against it.
     */
    public long lastRefreshTime;
    /**
     * Guards buildTrafficLayers so only one build runs at a time; a second call while it is set
     * does nothing.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Line styles keyed by colour code, so all segments of one colour share one style.
     */
    public final SparseArray<LineStyle> lineStyleCache = new SparseArray<>();

    public Timer refreshTimer;
    public RefreshTask refreshTask = null;

    public TrafficLayer(Context context, long refreshDelay, MapView mapView, Projection projection) {
        super(new LocalVectorDataSource(projection));
        this.context = context;
        this.refreshPeriod = refreshDelay;
        this.mapView = mapView;
    }

    public static void triggerRefresh(TrafficLayer trafficLayer) {
        trafficLayer.requestTraffic();
    }

    private void onTrafficStream(InputStream inputStream) {
        parseTrafficStream(inputStream);
    }

    private void onRequestError(Exception e) {
        e.printStackTrace();
        // A failed request retries after 20 seconds and then every refreshPeriod.
        this.scheduleTimer(20000);
    }

    @Override
    public void onSuccess() {
        // If the last refresh is over a minute old, retry in 5 seconds; otherwise the first delay
        // equals the time elapsed, so a refresh 15 seconds ago schedules the next run 15000 ms
        // from now.
        if (System.currentTimeMillis() - lastRefreshTime > 60000) {
            this.scheduleRetry();
        } else {
            this.scheduleTimer(System.currentTimeMillis() - lastRefreshTime);
        }
    }

    @Override
    public void onFailure() {
        try {
            // Stops both the pending task and the timer thread; nothing refreshes again until
            // scheduleTimer runs.
            if (refreshTask != null) {
                refreshTask.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    synchronized public void refresh() {
        synchronized (trafficLayers) {
            // Removes the child layers from the map and stops the timer; the list keeps its
            // entries until clearTrafficLayers.
            for (VectorLayer vectorLayer : trafficLayers) {
                mapView.getLayers().remove(vectorLayer);
            }
            this.onFailure();
        }
    }

    public final Integer resolveColor(Integer colorCode, Integer defaultColorCode) {
        Integer result = colorCode;
        // A missing code takes the default, zero becomes 0xc03a2c, and any other code passes
        // through: null with default 7 gives 7, and 5 stays 5.
        if (result == null) {
            result = defaultColorCode;
        } else if (result == 0) {
            result = 0xc03a2c;
        }
        return result;
    }

    public final LineStyle getLineStyle(Integer colorCode, int colorsCount) {
        // Builds each colour's style once. Whatever alpha the code carries is replaced by 255, so
        // the lines always draw opaque.
        if (lineStyleCache.get(colorCode) == null) {
            Color baseColor = new Color(colorCode);
            LineStyleBuilder styleBuilder = new LineStyleBuilder();
            styleBuilder.setWidth(2);
            styleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
            styleBuilder.setLineEndType(LineEndType.LINE_END_TYPE_NONE);
            Color color = new Color(
                    baseColor.getR(),
                    baseColor.getG(),
                    baseColor.getB(),
                    (short) 255);
            styleBuilder.setColor(color);

            lineStyleCache.put(colorCode, styleBuilder.buildStyle());
        }

        return lineStyleCache.get(colorCode);
    }

    public final Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "getColors");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(context));
        return params;
    }

    public final void buildTrafficLayers(Map<Integer, Integer> colors, Integer defaultColor) {

        // A hidden layer builds nothing.
        if (!this.isVisible())
            return;
        try {
            // Only the caller that flips loading from false to true builds. The finally block
            // resets it, including after the early return below.
            if (loading.compareAndSet(false, true)) {
                SpatialResultSet spatialResultSet = null;
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(context));
                Statement statement = connection.createStatement();
                spatialResultSet = statement.executeQuery("SELECT data1,id,LEVEL FROM traffic").
                        unwrap(SpatialResultSet.class);
                Map<Integer, VectorElementVector> levelElementsMap = new HashMap<>();
                long startTime = System.currentTimeMillis();

                while (spatialResultSet.next()) {
                    // Rows whose geometry is neither a LineString nor a MultiLineString give null
                    // and are skipped.
                    MapPosVector pointVector = toMapPosVector(spatialResultSet.getGeometry("data1"));

                    if (pointVector == null)
                        continue;

                    int id = spatialResultSet.getInt("id");
                    // Colour is looked up by the row's id in the decoded colour map.
                    Integer color = resolveColor(colors.get(id), defaultColor);
                    int level = spatialResultSet.getInt("level");
                    // Lines are grouped by LEVEL, and each group becomes its own layer.
                    if (levelElementsMap.get(level) == null) {
                        levelElementsMap.put(level, new VectorElementVector());
                    }
                    VectorElementVector elements = levelElementsMap.get(level);
                    elements.add(new Line(pointVector, getLineStyle(color, 0)));
                }

                spatialResultSet.close();
                connection.close();
                // Old child layers are removed only after every row is read, so the previous
                // traffic stays on screen during the read.
                clearTrafficLayers();
                startTime = System.currentTimeMillis();
                for (Map.Entry<Integer, VectorElementVector> entry : levelElementsMap.entrySet()) {
                    LocalVectorDataSource dataSource =
                            new LocalVectorDataSource(MapView.webMercatorProjection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
                    dataSource.addAll(entry.getValue());
                    VectorLayer layer = new VectorLayer(dataSource);
                    // A group shows from its level up to zoom 21, so level 12 shows at zooms 12 to
                    // 21.
                    layer.setVisibleZoomRange(new MapRange(entry.getKey(), 21));
                    // If the layer is hidden mid-build the remaining levels are not added, while
                    // those already inserted stay in trafficLayers.
                    if (!this.isVisible()) {
                        return;
                    }
                    synchronized (trafficLayers) {

                        int index = 1;

                        // Insert position is the size of the current layer's maps list when the
                        // activity has one. Otherwise it is the first non-tile layer at index 1 or
                        // above, else 1; with layers [tile, tile, vector] the index is 2.
                        if (context instanceof MainActivity2 && ((MainActivity2) context).getCurrentLayer() != null)
                            index = ((MainActivity2) context).getCurrentLayer().maps.size();
                        else
                            for (int i = 1; i < mapView.getLayers().count(); i++) {
                                if (!(mapView.getLayers().get(i) instanceof TileLayer)) {
                                    index = i;
                                    break;
                                }
                            }
                        mapView.getHelper().insertLayer(index, layer);

                        trafficLayers.add(layer);
                    }
                }

            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On memory exhaustion the partly built traffic is removed from the map.
            clearTrafficLayers();
        } catch (java.sql.SQLException e1) {
            e1.printStackTrace();
        } finally {
            loading.set(false);
        }
    }

    public final synchronized void requestTraffic() {
        // Hidden layers never request.
        if (!this.isVisible())
            return;
        // Without a map or its layer list, the timer is stopped and this layer deleted for good.
        if (mapView == null || mapView.getLayers() == null) {
            if (refreshTimer != null) {
                refreshTimer.purge();
                refreshTimer.cancel();
            }

            this.delete();
            return;
        }
        // POSTs the form parameters; the response stream goes to onTrafficStream and failures to
        // onRequestError.
        ApiClient.request(
                ApiClient.HttpMethod.POST,
                "http://traffic.example/",
                buildRequestParams(),
                this::onTrafficStream,
                this::onRequestError);
    }

    public final void parseTrafficStream(InputStream inputStream) {
        if (!this.isVisible())
            return;
        BinaryMapReader mapReader = new BinaryMapReader(inputStream);
        try {
            // The decoded map gives segment id to colour code, and the reader's getVersion() value
            // is passed as the default colour.
            buildTrafficLayers(mapReader.readMap(), mapReader.getVersion());
            // Updated even when the build was skipped because another one was loading.
            lastRefreshTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final MapPosVector toMapPosVector(Geometry geometry) {
        if (geometry instanceof MultiLineString) {
            // Only the first part of a multi-line is used: a MultiLineString of three lines yields
            // the first line's points.
            return toMapPosVector(geometry.getGeometryN(0));
        } else if (geometry instanceof LineString) {
            Coordinate[] coordinates = ((LineString) geometry).getCoordinates();
            MapPosVector result = new MapPosVector();
            for (Coordinate coordinate : coordinates) {
                result.add(new MapPos(coordinate.x, coordinate.y));
            }
            return result;
        }

        // Any other geometry, or null, returns null.
        return null;
    }

    public final void clearTrafficLayers() {
        synchronized (trafficLayers) {
            for (VectorLayer vectorLayer : trafficLayers) {
                mapView.getLayers().remove(vectorLayer);
            }
            trafficLayers.clear();
        }
    }

    public final void scheduleRetry() {
        // 5-second first delay, then every refreshPeriod.
        this.scheduleTimer(5000);
    }

    public final synchronized void scheduleTimer(long delay) {
        try {
            // Any existing timer is cancelled and replaced, so only one timer drives refreshes.
            refreshTask = new RefreshTask();
            if (refreshTimer != null) {
                refreshTimer.purge();
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            // First run after delay, then repeated every refreshPeriod on the timer's own thread.
            refreshTimer.schedule(refreshTask, delay, refreshPeriod);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    synchronized public void setVisible(boolean visible) {
        synchronized (trafficLayers) {
            // Visibility is mirrored to every child layer while the list is locked.
            super.setVisible(visible);
            for (VectorLayer vectorLayer : trafficLayers) {
                vectorLayer.setVisible(visible);
            }
            // Any running timer is stopped. Showing the layer requests at once and the response
            // reschedules it, while hiding leaves no timer.
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (visible) {
                this.requestTraffic();
            }
        }
    }

    /**
     * Runs on the Timer thread and starts a request through triggerRefresh.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            triggerRefresh(TrafficLayer.this);
        }
    }
}
