/*
 * Provides a map view that builds its base layer from XML layout attributes and routes map events
 * to lists of app listeners. Outside the layout editor, the constructor clears the watermark and
 * calls init. init creates the LayerManager, whose layer-added callback attaches vector click
 * handling, then lets setMapGenerator read the tiles and center attributes, and finally installs
 * the map event listener. Map clicks flow through handleMapClick to handleClick, which hands taps
 * and long presses to the listener lists and zooms on dual or double clicks. Vector element clicks
 * first try a cluster zoom or a VectorElementFilter data source, and touch events are first
 * offered to data sources implementing MapTouchListener.
 */
package org.zenvevex.carto.map.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.rallevia.core.BinaryData;
import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.core.ScreenBounds;
import com.rallevia.core.ScreenPos;
import com.rallevia.core.StringMap;
import com.rallevia.core.StringVariantMap;
import com.rallevia.core.Variant;
import com.rallevia.datasources.CombinedTileDataSource;
import com.rallevia.datasources.HTTPTileDataSource;
import com.rallevia.datasources.MBTilesTileDataSource;
import com.rallevia.datasources.PersistentCacheTileDataSource;
import com.rallevia.datasources.VectorDataSource;
import com.rallevia.layers.Layer;
import com.rallevia.layers.LayerVector;
import com.rallevia.layers.TileLayer;
import com.rallevia.layers.VectorLayer;
import com.rallevia.layers.VectorTileLayer;
import com.rallevia.projections.EPSG3857;
import com.rallevia.projections.Projection;
import com.rallevia.styles.CompiledStyleSet;
import com.rallevia.ui.ClickType;
import com.rallevia.ui.VectorElementClickInfo;
import com.rallevia.utils.AssetUtils;
import com.rallevia.utils.ZippedAssetPackage;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectortiles.MBVectorTileDecoder;

import app.map.overlay.ClusterKeys;
import app.map.overlay.LayerAddedListener;
import app.map.overlay.LayerManager;
import app.map.overlay.MapTouchListener;
import app.map.overlay.VectorElementFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MapView extends com.rallevia.ui.MapView {
    public interface TapListener {
        public boolean onTap(MapPos mapPos, MapView mapView);
    }

    /**
     * Listeners are tried in the order they were added, and the first one returning true stops the
     * dispatch in notifyTap and notifyLongPress.
     */
    public ArrayList<TapListener> tapListeners = new ArrayList<TapListener>();
    public ArrayList<TapListener> longPressListeners = new ArrayList<TapListener>();

    public ArrayList<MapStableListener> mapStableListeners = new ArrayList<MapStableListener>();
    public ArrayList<MapMovedListener> mapMovedListeners = new ArrayList<MapMovedListener>();

    public LayerManager helper;

    public static final Projection webMercatorProjection = new EPSG3857();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            // skip map setup in the layout editor
            return;
        }

        getOptions().setWatermarkBitmap(null);

        init(context, attrs);

    }

    public interface MapMovedListener {
        void onMapMoved2(MapView mapView);
    }

    public interface MapStableListener {
        void onMapStable2(MapView mapView);
    }

    private void attachVectorClickListener(final Layer layer) {
        // The listener is attached only when a layer is added, so a layer that is hidden or not a
        // VectorLayer at that moment gets none from this code.
        if (layer == null || !layer.isVisible() || !(layer instanceof VectorLayer))
            return;

        ((com.rallevia.layers.VectorLayer)layer)
                .setVectorElementEventListener(new com.rallevia.layers.VectorElementEventListener() {
                    @Override
                    public boolean onVectorElementClicked(com.rallevia.ui.VectorElementClickInfo clickInfo) {
                        return onVectorElementClick(clickInfo);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private String getCacheDir() {
        // The external cache is used only when storage is mounted and the context actually returns
        // a directory; otherwise the internal cache directory is used.
        boolean canUseExt = isExternalStorageMounted() && getContext().getExternalCacheDir() != null;
        File file = canUseExt ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        return file.toString();
    }

    /**
     * initialize and configure a local map generator source,
     * this source is an MBTiles asset holding either vector tiles or raster tiles,
     * raster tiles being combined with a cached remote tile source
     * @throws IOException if the tiles asset can't be copied to the cache
     */
    private void setMapGenerator(AttributeSet attrs) throws IOException {
        //1- add custom mapTiles option
        String tiles = getAttributeValueOrString(attrs, "tiles");
        TileLayer mapLayer;

        if (tiles != null) {
            // The asset is copied into the cache first, and the MBTiles source is then built from
            // the returned file path.
            tiles = copyAssetToCache(tiles);
            MBTilesTileDataSource dataSource = new MBTilesTileDataSource(tiles);

            StringMap metaData = dataSource.getMetaData();
            // A missing "format" entry defaults to "png", which takes the raster branch below.
            String tileFormat = metaData.has_key("format") ? dataSource.getMetaData().get("format") : "png";
            // "pbf" tiles are vector tiles, decoded with the style set loaded from the ms.zip
            // asset.
            if ("pbf".equals(tileFormat)) {
                BinaryData assetData = AssetUtils.loadAsset("ms.zip");
                ZippedAssetPackage assetPackage = new ZippedAssetPackage(assetData);
                CompiledStyleSet compiledStyleSet = new CompiledStyleSet(assetPackage);
                MBVectorTileDecoder vt = new MBVectorTileDecoder(compiledStyleSet);
                mapLayer = new VectorTileLayer(dataSource, vt);
            } else {
                // The raster branch requires a numeric "maxzoom" entry. Without one, parseInt
                // throws NumberFormatException, which init does not catch.
                int maxZoom = Integer.parseInt(metaData.get("maxzoom"));
                // remote base map
                HTTPTileDataSource remote = new HTTPTileDataSource(maxZoom, 21, getAttributeValueOrString(attrs, "tileURL"));

                // persistent cache
                PersistentCacheTileDataSource cacheDataSource = new PersistentCacheTileDataSource(remote,
                        getCacheDir() + "/tiles.db");

                // combine local and remote data sources
                CombinedTileDataSource combinedDataSource = new CombinedTileDataSource(dataSource, cacheDataSource, maxZoom + 1);
                mapLayer = new com.rallevia.layers.RasterTileLayer(combinedDataSource);
            }
            // Adding the layer through the helper fires the layer-added callback set up in init.
            getHelper().addLayer(mapLayer);
        }
        Projection proj = new EPSG3857();
        // set start lat-lng
        String latitude = getAttributeValueOrString(attrs, "center_lat");
        String longitude = getAttributeValueOrString(attrs, "center_lng");
        // The center is set only when both attributes are present. The degrees are converted from
        // WGS84 to web Mercator, and MapPos takes longitude first.
        if (latitude != null && longitude != null) {
            float lat = Float.parseFloat(latitude);
            float lng = Float.parseFloat(longitude);
            System.out.printf("center: [%f %f]\n", lat, lng);
            MapPos focusPoint = proj.fromWgs84(new MapPos(lng, lat));
            this.setFocusPos(focusPoint, 0.1f);
        }
        // The zoom is set to 13 whether or not any attributes were given.
        this.setZoom(13, 0.0f);
    }

    public String copyAssetToCache(String assetName) throws IOException {
        String dest = getCacheDir() + "/" + assetName;

        // copy file to cache if it is not already copied
        InputStream in = getContext().getAssets().open(assetName);
        File tryFile = new File(dest);
        // A cached copy is reused when available() on the file and on the asset stream report the
        // same count, which serves here as a size check; otherwise the file is overwritten.
        if (tryFile.exists()) {
            InputStream dummy = new FileInputStream(tryFile);
            if (dummy.available() == in.available()) {
                dummy.close();
                in.close();
                return dest;
            }
            dummy.close();
        }

        OutputStream out = new FileOutputStream(dest);
        // A 128 KiB buffer; the loop copies until read returns -1 at the end of the asset.
        byte[] buffer = new byte[128 * 1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        out.flush();
        out.close();
        in.close();
        return dest;
    }

    public final String getAttributeValueOrString(AttributeSet set, String attr) {
        String name = null;
        // A value that references a resource yields a nonzero id and is resolved to its string;
        // otherwise the raw attribute text is returned, or null if the attribute is absent.
        int id = set.getAttributeResourceValue(null, attr, 0);
        if (id != 0) {
            name = getContext().getResources().getString(id);
        } else {
            name = set.getAttributeValue(null, attr);
        }
        return name;
    }

    public void init(Context context, AttributeSet attrs) {
        // Every layer added through the manager gets the vector click listener attached. The
        // manager is created first, as setMapGenerator adds its layer through getHelper().
        helper = new LayerManager(context, this , new LayerAddedListener() {
            @Override
            public void onLayerAdded(Layer layer) {
                attachVectorClickListener(layer);
            }
        });
        //1- create tiles generator source and configure it
        if (attrs != null) {
            // If copying the tiles asset fails, the exception is printed and the view carries on.
            // The center and zoom steps after the copy are then skipped as well, but the event
            // listener is still installed.
            try {
                this.setMapGenerator(attrs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //2- set map event listener
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;

        // Forwards clicks, map-stable and map-moved events to this view's handlers, which fan them
        // out to the listener lists.
        setMapEventListener(new com.rallevia.ui.MapEventListener() {
            public void onMapClicked(com.rallevia.ui.MapClickInfo mapClickInfo) {
                handleMapClick(mapClickInfo);
            }

            @Override
            public void onMapStable() {
                notifyMapStable();
            }

            @Override
            public void onMapMoved() {
                notifyMapMoved();
            }
        });
    }

    /**
     * Drops the view's listeners once its screen is gone, so that no callback reaches it.
     */
    public void delete() {
        setMapEventListener(null);
        tapListeners.clear();
        longPressListeners.clear();
        mapMovedListeners.clear();
        mapStableListeners.clear();
    }

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public LayerManager getHelper() {
        return helper;
    }

    /**
     * zoom to prefetched view bounds of clustered data or geometry.
     *
     * @return always true
     */
    public boolean zoomToElementBounds(VectorElement clicked) {
        // Clustered elements can carry prefetched bounds as MIN_KEY and MAX_KEY arrays of [lng,
        // lat, alt]. Any failure while reading them, such as a missing key or a short array, falls
        // back to the geometry's own bounds.
        MapBounds bounds;
        try {
            StringVariantMap metadata = clicked.getMetaData();
            Variant minMetaData = metadata.get(ClusterKeys.MIN_KEY);
            double minLng = minMetaData.getArrayElement(0).getDouble();
            double minLat = minMetaData.getArrayElement(1).getDouble();
            double minAlt = minMetaData.getArrayElement(2).getDouble();
            Variant maxMetaData = metadata.get(ClusterKeys.MAX_KEY);
            double maxLng = maxMetaData.getArrayElement(0).getDouble();
            double maxLat = maxMetaData.getArrayElement(1).getDouble();
            double maxAlt = maxMetaData.getArrayElement(2).getDouble();
            bounds = new MapBounds(new MapPos(minLng, minLat, minAlt),
                    new MapPos(maxLng, maxLat, maxAlt));
        } catch (Exception e) { // no prefetched bounds, use the geometry bounds
            bounds = clicked.getGeometry().getBounds();
        }
        // Fits the bounds into the central area with a margin of one eighth on each side. For
        // example, an 800x1200 view gives screen bounds from (100,150) to (700,1050), and the move
        // is animated over 0.5 s.
        int eightWidth = getWidth() / 8;
        int eightHeight = getHeight() / 8;
        moveToFitBounds(bounds, new ScreenBounds(
                        new ScreenPos(eightWidth, eightHeight),
                        new ScreenPos(getWidth() - eightWidth, getHeight() - eightHeight))
                , true, .5f);
        return true;
    }

    public boolean notifyLongPress(MapPos mapPos) {
        for (TapListener tapListener : longPressListeners) {
            if (tapListener.onTap(mapPos, this)) {
                return true;
            }
        }

        return false;
    }

    public boolean handleClick(ClickType type, MapPos clickPos) {
        // Single clicks and long presses return whether a listener consumed them. A dual click
        // zooms out 1.5 levels and a double click zooms in 1.5 levels at the click position, both
        // over 0.4 s, and both return false.
        switch (type) {
            case CLICK_TYPE_SINGLE:
                return notifyTap(clickPos);
            case CLICK_TYPE_LONG:
                return notifyLongPress(clickPos);
            case CLICK_TYPE_DUAL:
                zoom(-1.5f, 0.4f);
                break;
            case CLICK_TYPE_DOUBLE:
                zoom(1.5f, clickPos, 0.4f);
                break;
        }
        return false;
    }

    public boolean handleMapClick(final com.rallevia.ui.MapClickInfo mapClickInfo) {
        ClickType type = mapClickInfo.getClickType();
        MapPos clickPos = mapClickInfo.getClickPos();

        return handleClick(type, clickPos);
    }

    public void notifyMapMoved() {
        for (MapMovedListener mapMovedListener : mapMovedListeners) {
            mapMovedListener.onMapMoved2(this);
        }
    }

    public void notifyMapStable() {
        for (MapStableListener mapStableListener : mapStableListeners) {
            mapStableListener.onMapStable2(this);
        }
    }

    public boolean notifyTap(MapPos mapPos) {
        for (TapListener tapListener : tapListeners) {
            if (tapListener.onTap(mapPos, this)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Walks every layer in order. The first vector data source that implements
        // MapTouchListener and returns true consumes the event; otherwise the base view handles
        // it.
        LayerVector layerVector = getLayers().getAll();
        for (int i = 0; i < layerVector.size(); i++) {
            Layer layer = layerVector.get(i);
            if (layer instanceof VectorLayer) {
                VectorLayer vl = (VectorLayer) layer;
                VectorDataSource ds = vl.getDataSource();
                if (ds instanceof MapTouchListener) {
                    MapTouchListener touchListener = (MapTouchListener) ds;
                    if (touchListener.onTouch(event, this))
                        return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean onVectorElementClick(VectorElementClickInfo clickInfo) {
        // A clicked element whose IS_CLUSTERED metadata is true is zoomed to. Otherwise, a data
        // source implementing VectorElementFilter decides through accept whether the click counts
        // as handled.
        VectorElement clicked = clickInfo.getVectorElement();
        boolean handled = false;
        // first, zoom to cluster bounds if data set is clustered
        if (clicked != null && clickInfo.getVectorElement().getMetaData().has_key(ClusterKeys.IS_CLUSTERED)
                && clickInfo.getVectorElement().getMetaData()
                .get(ClusterKeys.IS_CLUSTERED).getBool()) {
            handled = zoomToElementBounds(clickInfo.getVectorElement());
        } else if (clickInfo.getLayer() instanceof VectorLayer) {
            VectorDataSource tmp = ((VectorLayer) clickInfo.getLayer()).getDataSource();
            if (tmp instanceof VectorElementFilter) {
                VectorElementFilter layer = (VectorElementFilter) tmp;
                handled = layer.accept(clickInfo.getVectorElement());
            }
        }
        // otherwise handle it as a plain map click
        if (handled)
            return true;
        else
            return handleClick(clickInfo.getClickType(), clickInfo.getClickPos());
    }

    public boolean removeTapListener(TapListener tapListener) {
        // Returns false whether or not the listener was in the list.
        tapListeners.remove(tapListener);
        return false;
    }

    public void setFocusAndZoom(MapPos pos, float zoom, float duration) {
        // Focus and zoom each get half the duration, and the zoom is applied as a delta from the
        // current level. For example, going from 10 to a target of 13 calls zoom(3, duration/2).
        setFocusPos(pos, duration * .5f);
        zoom(zoom - getZoom(), duration * .5f);
    }

    public void setOnLongPressListener(TapListener tapListener) {
        // Each setOn... method appends to its list rather than replacing, so calling it again adds
        // another listener.
        longPressListeners.add(tapListener);
    }

    public void setOnMapMovedListener(MapMovedListener mapMovedListener) {
        mapMovedListeners.add(mapMovedListener);
    }

    public void setOnMapStableListener(MapStableListener mapStableListener) {
        mapStableListeners.add(mapStableListener);
    }

    public void setOnTapListener(TapListener tapListener) {
        tapListeners.add(tapListener);
    }
}
