/*
 * Builds map layers from configured layer items and puts them on a map view, keeping two static
 * caches: built layers per map entry, and style decoders per style asset. The by-name entry points
 * look up a LayerItem through the application object, optionally set view options, and then call
 * applyLayerItem. applyLayerItem asks getOrCreateLayer for each map entry's layer. That method
 * dispatches on the entry type to a factory that joins a tile data source, a cache and a decoder
 * from getOrCreateDecoder. Offline factories first need their asset copied into the cache
 * directory by copyMapAssetToCache. preloadLayers empties both caches and then refills the decoder
 * cache on background threads.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.rallevia.components.PanningMode;
import com.rallevia.core.BinaryData;
import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapPosVectorVector;
import com.rallevia.core.MapRange;
import com.rallevia.core.MapTile;
import com.rallevia.core.MapVec;
import com.rallevia.core.ScreenPos;
import com.rallevia.core.ScreenPosVector;
import com.rallevia.datasources.BitmapOverlayRasterTileDataSource;
import com.rallevia.datasources.CacheTileDataSource;
import com.rallevia.datasources.CombinedTileDataSource;
import com.rallevia.datasources.MBTilesTileDataSource;
import com.rallevia.datasources.MemoryCacheTileDataSource;
import com.rallevia.datasources.PersistentCacheTileDataSource;
import com.rallevia.datasources.components.TileData;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.graphics.Bitmap;
import com.rallevia.graphics.Color;
import com.rallevia.layers.Layer;
import com.rallevia.layers.RasterTileLayer;
import com.rallevia.layers.TileLayer;
import com.rallevia.layers.VectorTileRenderOrder;
import com.rallevia.styles.CompiledStyleSet;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.PolygonStyle;
import com.rallevia.styles.PolygonStyleBuilder;
import com.rallevia.utils.AssetUtils;
import com.rallevia.utils.ZippedAssetPackage;
import com.rallevia.vectortiles.MBVectorTileDecoder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import com.rallevia.datasources.HTTPTileDataSource;
import app.data.StyledVectorTileLayer;

import app.layers.MapLayerManager;

import app.map.MapCenter;
import app.map.geo.Screen;

import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.MapItem;
import org.zenvevex.neshan.model.core.MapItemStyle;

public class MapLayers {


    /**
     * Built layers keyed by map entry, so reuse depends on LayerMapItem's equals and hashCode;
     * only clearCaches and preloadLayers empty it.
     */
    public static HashMap<LayerMapItem, Layer> layerCache = new HashMap<>();
    /**
     * Decoders keyed by style asset name, so entries sharing a style share one decoder, carrying
     * the style parameters of whichever entry created it first.
     */
    public static HashMap<String, MBVectorTileDecoder> decoderCache = new HashMap<>();


    /**
     * Name lookup followed by addLayer; no check is made here on what the lookup returns.
     */
    public static void addLayerByName(Activity activity, MapView mapView, String layerName) {
        LayerItem item = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);

        addLayer(activity, mapView, item);

    }

    public static void addLayerByNameWithFlags(Activity activity, MapView mapView, String layerName, boolean hideTiles, boolean showTiles) {
        LayerItem item = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);

        addLayerWithFlags(activity, mapView, item, hideTiles, showTiles);
    }

    /**
     * Applies view options first, then replaces the added layers with this item's layers, makes it
     * the current layer, leaves tile visibility alone and inserts rather than appends.
     */
    public static void addLayer(Activity activity, MapView mapView, LayerItem item) {

        configureMapOptions(activity, mapView, item);
        applyLayerItem(activity, mapView, item, true, true, false, false, false);

    }

    public static void addLayerWithFlags(Activity activity, MapView mapView, LayerItem item, boolean hideTiles, boolean showTiles) {
        configureMapOptions(activity, mapView, item);
        applyLayerItem(activity, mapView, item, true, true, hideTiles, showTiles, false);
    }

    /**
     * Recursively flattens collections such as MultiLineString, so one with two lines yields two
     * LineGeometry objects; points and polygons contribute nothing and give an empty list.
     */
    public static List<LineGeometry> toLineGeometries(Geometry geo) {
        LineGeometry lineGeometry;
        List<LineGeometry> linesGeo = new ArrayList<>();

        // GeometryCollection is the supertype of the multi-geometries, so this branch also covers
        // MultiLineString and nested collections.
        if (geo instanceof GeometryCollection) {
            for (int i = 0; i < geo.getNumGeometries(); i++) {
                linesGeo.addAll(toLineGeometries(geo.getGeometryN(i)));
            }

        } else if (geo instanceof LineString) {
            Coordinate[] cc = ((LineString) geo).getCoordinates();
            MapPosVector positions = new MapPosVector();
            for (Coordinate coordinate : cc) {
                positions.add(new MapPos(coordinate.x, coordinate.y));
            }
            lineGeometry = new LineGeometry(positions);
            linesGeo.add(lineGeometry);

        }
        return linesGeo;
    }

    /**
     * Same recursive flattening as toLineGeometries, but keeps only polygons; a MultiPolygon of
     * three polygons gives three PolygonGeometry objects, and other geometry types give none.
     */
    public static List<PolygonGeometry> toPolygonGeometries(Geometry geo) {

        PolygonGeometry polygonGeometry;
        List<PolygonGeometry> polygonGeo = new ArrayList<>();

        if (geo instanceof GeometryCollection) {
            for (int i = 0; i < geo.getNumGeometries(); i++) {
                polygonGeo.addAll(toPolygonGeometries(geo.getGeometryN(i)));
            }

        } else if (geo instanceof Polygon) {
            // The shell is the outer ring and every interior ring is a separate hole.
            Coordinate[] cc = ((Polygon) geo).getExteriorRing().getCoordinates();
            MapPosVector positions = new MapPosVector();
            for (Coordinate coordinate : cc) {
                positions.add(new MapPos(coordinate.x, coordinate.y));
            }
            MapPosVectorVector holes = new MapPosVectorVector();
            // Holes are added in interior-ring index order, so the hole at index i of the vector
            // matches interior ring i.
            for (int i = 0; i < ((Polygon) geo).getNumInteriorRing(); i++) {
                MapPosVector hole = new MapPosVector();
                for (Coordinate coordinate : ((Polygon) geo).getInteriorRingN(i).getCoordinates()) {
                    hole.add(new MapPos(coordinate.x, coordinate.y));
                }
                holes.add(hole);
            }
            polygonGeometry = new PolygonGeometry(positions, holes);
            polygonGeo.add(polygonGeometry);

        }
        return polygonGeo;
    }


    /**
     * Only acts for MainActivity2, where it marks every map key of the item visible in the layer
     * manager; for other activities it does nothing.
     */
    public static void enableLayerMaps(Activity activity, MapView mapView, String layerName) {
        LayerItem item = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);

        if (activity instanceof MainActivity2) {

            for (LayerMapItem layerMapItem : item.maps) {
                MapLayerManager.getInstance(((MainActivity2) activity)).getLayers().setVisible(layerMapItem.key, true);
            }
        }
    }

    /**
     * Synchronized on the class, the same lock getOrCreateDecoder holds, so clearing the decoder
     * cache never interleaves with a decoder being built.
     */
    public static synchronized void clearCaches() {
        if (layerCache != null && layerCache.size() != 0) {
            layerCache.clear();
        }

        if (decoderCache != null && decoderCache.size() != 0) {
            decoderCache.clear();
        }
    }

    /**
     * All flags false except addAll: keeps the other layers and the current layer, and appends
     * each of the item's layers through the manager's addLayer with a false last flag; outside
     * MainActivity2 the layers are inserted into the view at their list index.
     */
    public static void hideLayerByName(Activity activity, MapView mapView, String layerName) {

        LayerItem layerItem = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);
        applyLayerItem(activity, mapView, layerItem, false, false, false, false, true);
    }

    /**
     * Takes off the map the layers that hideLayerByName put on it for this layer item.
     */
    public static void removeLayerByName(Activity activity, MapView mapView, String layerName) {
        // Removes by map key with a false flag, and only when the activity is MainActivity2; other
        // activities are left unchanged.
        LayerItem layerItem = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);
        if (activity instanceof MainActivity2) {
            for (LayerMapItem map : layerItem.maps) {
                MapLayerManager.getInstance((MainActivity2) activity).getLayers().removeLayer(map.key, false);
            }
        }
    }

    /**
     * Clears both caches first, so any layer requested afterwards is rebuilt from scratch, then
     * builds every referenced decoder ahead of use.
     */
    public static void preloadLayers(List<LayerItem> layers) {

        clearCaches();

        ExecutorService executor = Executors.newCachedThreadPool();

        for (LayerItem layerItem :
                layers) {
            for (LayerMapItem mapItem :
                    layerItem.maps) {
                // Entries lacking a key or style name are skipped, since the decoder cache is
                // keyed by style name.
                if (mapItem != null && mapItem.key != null && mapItem.styleName != null) {
                    Thread t = new Thread(() -> preloadDecoder(mapItem));
                    // Only entries whose style name is "ms.zip" (case-insensitive) go to the pool;
                    // the Thread is used there as a plain Runnable. All others run on their own
                    // threads, which the wait below does not cover. Because getOrCreateDecoder is
                    // synchronized, decoders are built one at a time whatever thread runs them.
                    if (mapItem.styleName.toLowerCase().equals("ms.zip")) {
                        executor.execute(t);
                    } else t.start();
                }
            }

        }


        // shutdown stops new tasks and awaitTermination waits at most 20 seconds for the pooled
        // ones, so returning does not guarantee that every decoder exists.
        executor.shutdown();
        try {
            executor.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets camera, zoom, tilt, lighting and watermark options on the view for a layer item; the
     * item keyed "single" skips everything and leaves the options as they were.
     */
    public static void configureMapOptions(Activity activity, MapView mapView, LayerItem layerItem) {

        if (layerItem.key.equals("single"))
            return;

        // map config
        mapView.getOptions().setKineticRotation(true);

        // Pan bounds come from AppUtils, so panning is limited to that area whatever layer is
        // shown.
        mapView.getOptions().setPanBounds(AppUtils.getMapBounds(activity));
        // This range is replaced further down; it is the one in force when setZoom applies the
        // item's start zoom.
        mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));

        // enable the camera to be rotated
        mapView.getOptions().setRotatable(true);

        // Tilt is limited to 40–90 degrees.
        mapView.getOptions().setTiltRange(new MapRange(40, 90));

        // change vertical FOV
        mapView.getOptions().setFieldOfViewY(55);

        mapView.getOptions().setPanningMode(PanningMode.PANNING_MODE_STICKY_FINAL);

        mapView.getOptions().setMainLightDirection(new MapVec(0.5, -0.5, 0.7));

        mapView.getOptions().setTileThreadPoolSize(4);

        // Duration 0 moves the camera to the default centre and start zoom immediately, without
        // animation.
        mapView.setFocusPos(MapCenter.DEFAULT_POSITION, 0);
        mapView.setZoom(layerItem.startZoom, 0);

        // Over-zoom is used only when it is set (non-zero), differs from maxZoom, and the user
        // setting allows it. Example: min 5, max 17, over 19 with the setting on gives 5..19; with
        // over 0 or the setting off it gives 5..17.
        if (layerItem.overZoom == 0 || layerItem.overZoom == layerItem.maxZoom || !SettingsActivity.isMapOverZoomEnabled(activity))
            mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));
        else mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.overZoom));


        // water mark
        android.graphics.Bitmap wm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.water_mark_zenvevex);
        // The Android resource bitmap must be converted to the map SDK's Bitmap type before the
        // view can use it.
        mapView.getOptions().setWatermarkBitmap(BitmapHelper.toCartoBitmap(wm));
        mapView.getOptions().setWatermarkPadding(new ScreenPos(0, 48));
        mapView.getOptions().setWatermarkScale(0.5f);

    }

    /**
     * Parses the raw map listing and copies each asset; the first item that throws stops the loop,
     * so later items are not copied.
     */
    public static void copyAllMapAssets(Context context) throws IOException {

        String mapText = StringUtils.readRawResource(context, R.raw.map);
        List<MapItem> itemList = MapItem.parsJsonArray(mapText);
        for (MapItem item : itemList) {
            copyMapAssetToCache(context, item);
        }
    }


    /**
     * Copies the asset of the given map item to the cache dir when it is missing or outdated
     * and returns its path. Throws IOException if the asset does not exist.
     *
     * @param context   the context which you want to get asset
     * @param assetName map item describing the asset
     * @return NonNull path of file in cache dir
     */

    public static String copyMapAssetToCache(Context context, MapItem assetName) throws IOException {
        String outPath = context.getCacheDir() + "/" + assetName.name;
        // Only the root of the assets directory is listed, so an asset name containing a
        // subdirectory never matches and throws.
        List<String> assetList = Arrays.asList(context.getResources().getAssets().list(""));

        if (!assetList.contains(assetName.name))
            throw new IOException("16842755 File not find in assets directory.");

        File file = new File(outPath);
        InputStream is = context.getAssets().open(assetName.name);

        // Recopies when the cached file is missing, when the item's version is above the stored
        // one (0 if never stored), or when checkByte is set and the two streams report different
        // available() sizes. Example: version 3 with stored 2 recopies; version 2 with stored 2
        // skips unless the size check triggers.
        if (!file.exists() || assetName.version > Preferences.getInstance(context).getInt(Screen.Map, StringUtils.toPrefKey(assetName.name), 0) || (assetName.checkByte && new FileInputStream(file).available() != is.available())) {
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fos = new FileOutputStream(outPath);
            // Copies in 128 KB chunks, so large assets are never held in memory whole.
            byte[] buffer = new byte[1024 * 128];

            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

            fos.flush();
            fos.close();
            is.close();

            // The version is stored only after the write completes, so a copy that throws leaves
            // the old version in place.
            Preferences.getInstance(context).putInt(Screen.Map, StringUtils.toPrefKey(assetName.name), assetName.version);
        }
        return outPath;
    }

    /**
     * Buffers in the same units as pos, with no projection, so radius must be in map coordinate
     * units; the result is the closed ring of a polygon approximating the circle.
     */
    public static MapPos[] bufferPoint(MapPos pos, float radius) {
        GeometryFactory factory = new GeometryFactory();
        Point point = factory.createPoint(new Coordinate(pos.getX(), pos.getY()));
        Geometry buffer = point.buffer(radius);

        return toMapPosArray(buffer);
    }

    /**
     * Builds a polygon whose outline and fill are made from one colour: the two masks keep the RGB
     * bits and cap the alpha.
     */
    public static com.rallevia.vectorelements.Polygon createStyledPolygon(int color, float width, MapPos... vertexes) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        // ANDing the alpha byte with 0x80 gives 0x80 when the source alpha is 0x80 or more, else
        // 0; so 0xFFFF0000 gives outline 0x80FF0000, and 0x7FFF0000 gives a fully transparent
        // outline.
        lineStyleBuilder.setColor(new Color(color & 0x80ffffff));
        lineStyleBuilder.setWidth(width);
        LineStyle lineStyle = lineStyleBuilder.buildStyle();

        // Create polygon style
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setLineStyle(lineStyle);
        // The fill alpha is the source alpha ANDed with 0x30, so an opaque colour 0xFFFF0000 gives
        // fill 0x30FF0000.
        polygonStyleBuilder.setColor(new Color(color & 0x30ffffff));
        PolygonStyle polygonStyle = polygonStyleBuilder.buildStyle();


        MapPosVector positions = new MapPosVector();
        for (MapPos pos : vertexes) {
            positions.add(pos);
        }


        // Vertices are used in the order given and no holes are added.
        PolygonGeometry polygonGeometry = new PolygonGeometry(positions);
        com.rallevia.vectorelements.Polygon polygon = new com.rallevia.vectorelements.Polygon(polygonGeometry, polygonStyle);

        return polygon;
    }

    /**
     * Same as createStyledPolygon with a fixed outline width of 1.2.
     */
    public static com.rallevia.vectorelements.Polygon createPolygon(int color, MapPos... vertexes) {
        float width = 1.2f;
        return createStyledPolygon(color, width, vertexes);
    }

    /**
     * Exact double comparison with no tolerance, so positions differing by rounding are treated as
     * different.
     */
    public static boolean samePosition(MapPos pos1, MapPos pos2) {
        return pos1.getX() == pos2.getX()
                && pos1.getY() == pos2.getY();
    }

    /**
     * Builds a styled vector layer over HTTP tiles whose URL carries extra x/y query values and
     * whose payload is XOR-transformed before decoding; the tiles are held in a 1 MB memory cache.
     */
    public static Layer createVector3DLayer(final LayerMapItem item) {
        class Vector3DTileDataSource extends HTTPTileDataSource {

            public Vector3DTileDataSource(int minZoom, int maxZoom, String baseURL) {
                super(minZoom, maxZoom, baseURL);
            }

            /**
             * Applied cyclically over the payload: byte i is XORed with k[i % k.length].
             */
            public byte[] k = "3976228535".getBytes();

            @Override
            public String buildTileURL(String baseURL, MapTile tile) {

                // Both values are computed from the tile index. Example x=1, y=2, z=3: shiftedX=8,
                // x=((2<<2)+8)*3=48, y=((2<<4)-8)*2=48. At zoom 0 the only tile is 0/0, so both
                // values are 0.
                String url = super.buildTileURL(baseURL, tile);
                long x = tile.getX();
                long y = tile.getY();
                long z = tile.getZoom();
                long shiftedX = x << z;

                return url + "?x=" + (((y << (z - 1)) + shiftedX) * z) + "&y=" + (((y << (z + 1)) - shiftedX) * (z - 1));
            }

            @Override
            public TileData loadTile(MapTile tile) {
                // XOR is its own inverse, so the same pass restores bytes that were XORed with
                // this key; a null load passes through as null.
                TileData tileData = super.loadTile(tile);
                if (tileData == null) return null;
                // tile bytes are XORed with the key
                byte[] data = tileData.getData().getData();
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ k[i % k.length]);
                }

                // The new TileData is built from the bytes alone, so no other state of the loaded
                // tile is carried over.
                return new TileData(new BinaryData((data)));
            }
        }

        // maxZoom + 1 is used both for the source and for the visible range, so the layer requests
        // and shows one level beyond the item's maxZoom.
        Vector3DTileDataSource remoteDataSource = new Vector3DTileDataSource(item.minZoom, item.maxZoom + 1, item.url);
        CacheTileDataSource dataSource = new MemoryCacheTileDataSource(remoteDataSource);
        dataSource.setCapacity(1 * 1024 * 1024);

        StyledVectorTileLayer tileLayer = new StyledVectorTileLayer(dataSource, getOrCreateDecoder(item));

        tileLayer.setTileCacheCapacity(1 * 1024 * 1024);

        // Drops whatever the new layer holds in its tile caches, including preloaded tiles (true),
        // before the layer is first used.
        tileLayer.clearTileCaches(true);
        tileLayer.setVisibleZoomRange(new MapRange(item.minZoom, item.maxZoom + 1));

        return tileLayer;
    }

    /**
     * Wraps a single bitmap as a raster layer, placing it by matching screenPoints in the bitmap
     * to bitmapCoords on the map in web-Mercator projection.
     */
    public static Layer createBitmapOverlayLayer(int minZoom, int maxZoom, Bitmap bitmap, MapPosVector bitmapCoords, ScreenPosVector screenPoints) {
        BitmapOverlayRasterTileDataSource remoteDataSource = new BitmapOverlayRasterTileDataSource(minZoom, maxZoom, bitmap, MapView.webMercatorProjection,
                bitmapCoords, screenPoints);

        RasterTileLayer tileLayer = new RasterTileLayer(remoteDataSource);
        tileLayer.setVisibleZoomRange(new MapRange(minZoom, maxZoom));
        return tileLayer;
    }

    /**
     * Returns the cached layer for an entry, or builds one by type and caches it; the entry keyed
     * "mapDataTraffic" is rebuilt on every call.
     */
    public static Layer getOrCreateLayer(Context context, final LayerMapItem item) {
        Layer layer = null;

        if (layerCache.containsKey(item) && !item.key.equals("mapDataTraffic"))
            layer = layerCache.get(item);
        else {

            // A type with no case, or a factory that throws, leaves layer null. That null is still
            // cached, so later calls return null from the cache until the caches are cleared.
            try {
                switch (item.type) {

                    case offlineVector:
                        layer = createOfflineVectorLayer(context, item);
                        break;

                    case onlineVector:
                        layer = createOnlineVectorLayer(context, item);
                        break;

                    case onlineVector3D:
                        layer = createVector3DLayer(item);
                        break;

                    case onlineVectorTraffic:
                        layer = createTrafficLayer(item);
                        break;

                    case onlineRaster:
                        layer = createOnlineRasterLayer(context, item);
                        break;

                    case offlineRaster:
                        layer = createOfflineRasterLayer(context, item);
                        break;

                    case onlineVectorBaseMap:
                        layer = createBaseMapLayer(item);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Style parameters are reset by entry key only on a fresh build, not when the layer
            // comes from the cache.
            if (layer instanceof StyledVectorTileLayer) {
                ((StyledVectorTileLayer) layer).resetStyleParameter(item.key);
            }

            layerCache.put(item, layer);

        }

        return layer;
    }

    /**
     * Loads the zipped style named by the entry from assets, compiles it and applies the entry's
     * style parameters once.
     */
    public static synchronized MBVectorTileDecoder getOrCreateDecoder(LayerMapItem item) {

        MBVectorTileDecoder decoder = null;

        // Caching by style name means a second entry with the same style gets the first entry's
        // parameters, not its own.
        if (decoderCache.containsKey(item.styleName))
            decoder = decoderCache.get(item.styleName);
        else {
            // Any failure leaves decoder null and caches nothing, so the next call tries again;
            // callers then receive a null decoder.
            try {
                BinaryData binaryData = AssetUtils.loadAsset(item.styleName);
                CompiledStyleSet compiledStyleSet = new CompiledStyleSet(new ZippedAssetPackage(binaryData));
                decoder = new MBVectorTileDecoder(compiledStyleSet);

                if (item.style != null && item.style.size() > 0) {
                    for (MapItemStyle parameter : item.style) {
                        decoder.setStyleParameter(parameter.name, parameter.value);
                    }
                }
                decoderCache.put(item.styleName, decoder);
            } catch (Throwable ex) {
                new StringBuilder().append("getMBVectorTileDecoder: an error occurred while trying to load style file from assets :: ").append(item.styleName).append(". maybe u forgot to put that file in the assets folder !");
            }
        }

        return decoder;
    }

    /**
     * Reads and parses the raw map listing again on each call and returns the first item whose
     * name matches exactly, or null.
     */
    public static MapItem findMapItemByName(Context context, String name) {
        String json = StringUtils.readRawResource(context, R.raw.map);
        List<MapItem> itemList = MapItem.parsJsonArray(json);
        for (MapItem item : itemList) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Takes all coordinates in the geometry's own order; for a polygon this includes the hole
     * rings after the shell.
     */
    public static MapPos[] toMapPosArray(Geometry geometry) {
        List<MapPos> mapPoses = new ArrayList<>();
        for (Coordinate coordinate : geometry.getCoordinates()) {
            mapPoses.add(new MapPos(coordinate.x, coordinate.y));
        }

        return mapPoses.toArray(new MapPos[0]);
    }


    /**
     * Serves tiles from a bundled MBTiles file up to its stored maxzoom, and higher zooms from
     * HTTP with a persistent disk cache.
     */
    public static Layer createOfflineRasterLayer(Context context, LayerMapItem item) throws IOException {

        MapItem offilneMapFile = findMapItemByName(context, item.fileName);
        String offlineMapPath = copyMapAssetToCache(context, offilneMapFile);

        MBTilesTileDataSource localDataSource = new MBTilesTileDataSource(offlineMapPath);
        // A missing or non-numeric maxzoom makes parseInt throw, which getOrCreateLayer catches.
        int maxZoom = Integer.parseInt(localDataSource.getMetaData().get("maxzoom"));

        HTTPTileDataSource remoteDataSource = new HTTPTileDataSource(maxZoom, item.overZoom, item.url);
        CacheTileDataSource dataSource = new PersistentCacheTileDataSource(remoteDataSource,
                context.getCacheDir() + "/" + item.database);
        // The switch level is maxZoom + 1: with maxzoom 14, zooms up to 14 come from the file and
        // 15 and above from the network, up to item.overZoom.
        CombinedTileDataSource combinedDataSource = new CombinedTileDataSource(localDataSource, dataSource, maxZoom + 1);
        RasterTileLayer tileLayer = new RasterTileLayer(combinedDataSource);
        tileLayer.setVisibleZoomRange(new MapRange(item.minZoom, item.maxZoom + 1));

        return tileLayer;
    }

    /**
     * Copies the bundled vector MBTiles to the cache directory and reads it through a source that
     * XOR-transforms each tile before decoding.
     */
    public static Layer createOfflineVectorLayer(Context context, LayerMapItem item) throws IOException {

        MapItem offilneMapFile = findMapItemByName(context, item.fileName);
        String offlineMapPath = copyMapAssetToCache(context, offilneMapFile);

        class OfflineMBVectorTileDataSource extends MBTilesTileDataSource {

            public String name = "org" + '.' + "zenvevex" + '.' + "map" + '.' + "traffic" + '.' + "mashhad";
            public byte[] k = name.getBytes();

            public OfflineMBVectorTileDataSource(String path) throws IOException {
                super(path);
            }

            @Override
            public TileData loadTile(MapTile tile) {
                TileData tileData = super.loadTile(tile);
                if (tileData == null) return null;
                // Replace-with-parent tiles carry no payload of their own, so they are returned
                // unchanged.
                if (tileData.isReplaceWithParent()) return tileData;
                // tile bytes are XORed with the key
                byte[] data = tileData.getData().getData();
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ k[i % k.length]);
                }

                return new TileData(new BinaryData((data)));
            }
        }

        MBTilesTileDataSource localDataSource = new OfflineMBVectorTileDataSource(offlineMapPath);

        StyledVectorTileLayer tileLayer = new StyledVectorTileLayer(localDataSource, getOrCreateDecoder(item));
        // Labels are drawn after all other vector content; priority 900 sits below the base map's
        // 1000.
        tileLayer.setLabelRenderOrder(VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST);
        tileLayer.setVisibleZoomRange(new MapRange(item.minZoom, item.maxZoom + 1));
        tileLayer.setUpdatePriority(900);


        return tileLayer;
    }

    /**
     * HTTP raster tiles behind a 50 MB persistent cache in the cache directory; unlike the other
     * factories it sets no visible zoom range.
     */
    public static Layer createOnlineRasterLayer(Context context, LayerMapItem item) {
        Layer layer;

        String path = context.getCacheDir() + "/" + item.database;
        HTTPTileDataSource remoteDataSource = new HTTPTileDataSource(item.minZoom, item.maxZoom, item.url);
        CacheTileDataSource dataSource = new PersistentCacheTileDataSource(remoteDataSource, path);
        dataSource.setCapacity(50 * 1024 * 1024);
        layer = new RasterTileLayer(dataSource);

        return layer;
    }

    /**
     * Builds the base map as a styled vector layer over HTTP, using the same URL query scheme and
     * XOR step as createVector3DLayer but with its own key.
     */
    public static Layer createBaseMapLayer(final LayerMapItem item) {
        class BaseMapTileDataSource extends HTTPTileDataSource {

            /**
             * The source argument is accepted but not used.
             */
            public BaseMapTileDataSource(int minZoom, int maxZoom, String baseURL, String source) {
                // The map SDK's HTTP tile source takes no source tag.
                super(minZoom, maxZoom, baseURL);
            }

            public byte[] k = "eoQF9k7pZ79mntdT4njahddVZmhcfuHLXKsFhUdGsrZv9".getBytes();

            @Override
            public String buildTileURL(String baseURL, MapTile tile) {

                String url = super.buildTileURL(baseURL, tile);
                long x = tile.getX();
                long y = tile.getY();
                long z = tile.getZoom();
                long shiftedX = x << z;

                return url + "?x=" + (((y << (z - 1)) + shiftedX) * z) + "&y=" + (((y << (z + 1)) - shiftedX) * (z - 1));
            }

            @Override
            public TileData loadTile(MapTile tile) {
                TileData tileData = super.loadTile(tile);
                if (tileData == null) return null;
                // tile bytes are XORed with the key
                byte[] data = tileData.getData().getData();
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ k[i % k.length]);
                }

                return new TileData(new BinaryData((data)));
            }
        }


        BaseMapTileDataSource remoteDataSource = new BaseMapTileDataSource(item.minZoom, item.maxZoom, item.url, "dngWfFuG2Cm");
        CacheTileDataSource dataSource = new MemoryCacheTileDataSource(remoteDataSource);
        dataSource.setCapacity(20 * 1024 * 1024);

        StyledVectorTileLayer tileLayer = new StyledVectorTileLayer(remoteDataSource, getOrCreateDecoder(item));
        tileLayer.setTileCacheCapacity(20 * 1024 * 1024);
        tileLayer.clearTileCaches(true);
        tileLayer.setLabelRenderOrder(VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST);
        // Priority 1000 is the highest set in this class, above offline vector layers at 900.
        tileLayer.setUpdatePriority(1000);

        return tileLayer;
    }

    /**
     * Uses a persistent cache file when the entry names a database, otherwise a memory cache; both
     * are limited to 1 MB.
     */
    public static Layer createOnlineVectorLayer(Context context, LayerMapItem item) {
        String path = null;
        if (StringUtils.isNotEmpty(item.database)) {
            path = context.getCacheDir() + "/" + item.database;
        }


        HTTPTileDataSource remoteDataSource = new HTTPTileDataSource(item.minZoom, item.maxZoom + 1, item.url) {
            @Override
            public TileData loadTile(MapTile tile) {
                TileData td = super.loadTile(tile);
                if (td == null) return null;
                // Each tile gets a maximum age of 120 000 ms (two minutes) before it counts as
                // stale.
                td.setMaxAge(120 * 1000L);
                return td;
            }
        };

        CacheTileDataSource dataSource;
        if (StringUtils.isNotEmpty(path)) {
            dataSource = new PersistentCacheTileDataSource(remoteDataSource, path);
        } else {
            dataSource = new MemoryCacheTileDataSource(remoteDataSource);
        }
        dataSource.setCapacity(1 * 1024 * 1024);

        StyledVectorTileLayer tileLayer = new StyledVectorTileLayer(dataSource, getOrCreateDecoder(item));
        tileLayer.setVisibleZoomRange(new MapRange(item.minZoom, item.maxZoom + 1));

        return tileLayer;
    }


    /**
     * Traffic layer with the same URL query and XOR scheme as the base map but its own key,
     * marking each tile stale after two minutes.
     */
    public static Layer createTrafficLayer(final LayerMapItem item) {
        class TrafficTileDataSource extends HTTPTileDataSource {

            public TrafficTileDataSource(int minZoom, int maxZoom, String baseURL, String source) {
                // The map SDK's HTTP tile source takes no source tag.
                super(minZoom, maxZoom, baseURL);
            }

            public byte[] k = "e63pBQJA5GfWNGnR4ZogRdhcf8PDPomZewmKTkg2dDHtaG".getBytes();

            @Override
            public String buildTileURL(String baseURL, MapTile tile) {

                String url = super.buildTileURL(baseURL, tile);
                long x = tile.getX();
                long y = tile.getY();
                long z = tile.getZoom();
                long shiftedX = x << z;

                return url + "?x=" + (((y << (z - 1)) + shiftedX) * z) + "&y=" + (((y << (z + 1)) - shiftedX) * (z - 1));
            }

            @Override
            public TileData loadTile(MapTile tile) {
                TileData tileData = super.loadTile(tile);
                if (tileData == null) return null;
                // tile bytes are XORed with the key
                byte[] data = tileData.getData().getData();
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ k[i % k.length]);
                }

                TileData td = new TileData(new BinaryData((data)));
                td.setMaxAge(120 * 1000L);
                return td;
            }
        }


        String url = item.url;
        try {
            // A non-blank configured traffic URL replaces the entry's URL; any error reading the
            // configuration keeps item.url.
            if (NeshanApplication.baseUrlConfigs.getTrafficBaseUrl().trim().length() != 0)
                url = NeshanApplication.baseUrlConfigs.getTrafficBaseUrl();
        } catch (Throwable e) {
        }


        TrafficTileDataSource remoteDataSource = new TrafficTileDataSource(item.minZoom, item.maxZoom + 1, url, "dngWfFuG2Cm");
        CacheTileDataSource dataSource = new MemoryCacheTileDataSource(remoteDataSource);

        // The 10 MB memory cache pairs with the two-minute maximum age on each tile.
        dataSource.setCapacity(10 * 1024 * 1024);

        StyledVectorTileLayer tileLayer = new StyledVectorTileLayer(dataSource, getOrCreateDecoder(item));
        tileLayer.setVisibleZoomRange(new MapRange(item.minZoom, item.maxZoom + 1));

        return tileLayer;
    }

    /**
     * The decoder is discarded; the call only fills the decoder cache for later factories.
     */
    public static void preloadDecoder(LayerMapItem item) {
        getOrCreateDecoder(item);
    }

    /**
     * Same as addLayer but leaves the view options untouched.
     */
    public static void selectLayerByName(Activity activity, MapView mapView, String layerName) {
        LayerItem item = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);

        applyLayerItem(activity, mapView, item, true, true, false, false, false);

    }

    public static void selectLayerByNameWithFlags(Activity activity, MapView mapView, String layerName, boolean hideTiles, boolean showTiles) {
        LayerItem item = ((NeshanApplication) activity.getApplication()).findLayerItem(layerName);

        applyLayerItem(activity, mapView, item, true, true, hideTiles, showTiles, false);
    }

    /**
     * Applies an item's layers to the map. removeAllOthers clears previously added layers, and
     * setAsCurrentLayer records the item. hideTiles and showTiles change every TileLayer already
     * on the view. addAll chooses appending over replacing by index.
     */
    public static void applyLayerItem(Activity activity, MapView mapView, LayerItem item,
                                      boolean removeAllOthers, boolean setAsCurrentLayer, boolean hideTiles, boolean showTiles, boolean addAll) {

        if (activity instanceof MainActivity2) {

            if (removeAllOthers)
                ((MainActivity2) activity).getMapFragment().clearAddedLayers();

            if (setAsCurrentLayer) {
                ((MainActivity2) activity).setCurrentLayer(item);
            }


            if (hideTiles) {
                for (int i = 0; i < mapView.getLayers().count(); i++) {
                    if (mapView.getLayers().get(i) instanceof TileLayer)
                        mapView.getLayers().get(i).setVisible(false);
                }
            }

            // Runs after hiding, so with both flags set, tile layers end up visible.
            if (showTiles) {
                for (int i = 0; i < mapView.getLayers().count(); i++) {
                    if (mapView.getLayers().get(i) instanceof TileLayer)
                        mapView.getLayers().get(i).setVisible(true);
                }
            }

        }

        List<LayerMapItem> maps = item.maps;
        // The index i is the draw position, so maps keep their list order on the map; a null layer
        // is skipped but still uses up its index.
        for (int i = 0; i < maps.size(); i++) {
            LayerMapItem map = maps.get(i);
            Layer layer = getOrCreateLayer(activity, map);

            if (layer != null)
                if (activity instanceof MainActivity2) {
                    // Append mode adds the layer without removing an existing layer of the same
                    // key.
                    if (addAll)
                        MapLayerManager.getInstance(((MainActivity2) activity)).getLayers().addLayer(layer, map.key, false);
                    else {
                        ((MainActivity2) activity).getMapFragment().getLayerManager().removeLayer(map.key, true);
                        // Insert mode first removes any layer with the same key, so it is not
                        // added twice. It then places the new layer at index i and records the key
                        // with the map fragment.
                        MapLayerManager.getInstance(((MainActivity2) activity)).getLayers().addLayerAt(i, layer, map.key, true);
                        ((MainActivity2) activity).getMapFragment().addLayerId(map.key);
                    }
                } else {
                    // Without MainActivity2, there is no key-based removal or tracking; the layer
                    // is only inserted into the view at index i.
                    mapView.getHelper().insertLayer(i, layer);
                }
        }
    }

}
