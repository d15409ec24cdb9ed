package app.map;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.projections.Projection;

import org.zenvevex.carto.map.android.view.MapView;

import app.map.geo.ActivationMode;

/**
 * The city the app is built for: where the map opens, the area it covers, the map's copyright
 * line (empty: none shown) and how turn-by-turn navigation is provided (built in).
 */
public class MapCenter {

    /**
     * The city centre, in map (web mercator) coordinates.
     */
    public static final MapPos DEFAULT_POSITION = MapView.webMercatorProjection.fromWgs84(new MapPos(59.6062, 36.2970));

    /**
     * The covered area, from longitude 59.35 to 59.80 and latitude 36.15 to 36.45, in map
     * coordinates.
     */
    public static final PolygonGeometry map = area(59.35, 36.15, 59.80, 36.45);

    public static final String copyrightText = "";

    public static final ActivationMode activationMode = ActivationMode.internal;

    /**
     * Builds the coverage rectangle from two corners given as longitude then latitude. The four
     * projected points run counter-clockwise from the south-west corner. Web mercator turns
     * longitude into x and latitude into y independently, so the result stays an axis-aligned
     * rectangle in map coordinates.
     */
    private static PolygonGeometry area(double minLng, double minLat, double maxLng, double maxLat) {
        Projection projection = MapView.webMercatorProjection;
        MapPosVector corners = new MapPosVector();
        corners.add(projection.fromWgs84(new MapPos(minLng, minLat)));
        corners.add(projection.fromWgs84(new MapPos(maxLng, minLat)));
        corners.add(projection.fromWgs84(new MapPos(maxLng, maxLat)));
        corners.add(projection.fromWgs84(new MapPos(minLng, maxLat)));
        return new PolygonGeometry(corners);
    }
}
