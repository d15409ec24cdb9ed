/*
 * Turns an incoming link into up to two map points with optional titles and a mode, and turns
 * stored points back into share and directions URLs. parseIntent picks between a short-code link,
 * decoded with Open Location Code, and a coordinate URI handled by parseUri. Both paths store
 * WGS84 longitude and latitude and end in finishParsing. finishParsing projects the points to web
 * mercator, applies the direction-mode swap and then calls the listener. The URL builders and
 * isValidPosition expect points that are already projected, and isValidPosition also needs the
 * context that parseIntent sets.
 */
package app.map.geo;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;

import com.google.openlocationcode.OpenLocationCode;
import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;

import app.util.AppUtils;
import app.routing.RoutingUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.util2.StringUtils;

public class GeoIntentParser {
    /**
     * Assigned only by parseIntent; parseUri and isValidPosition read it, so an instance built
     * from points alone has none.
     */
    public Context context;

    /**
     * Value of the i query parameter, where 0 means absent. toShareUrl then leaves i out, while
     * toDirectionsUrl always writes it.
     */
    public int index = 0;

    /**
     * Start or single point: WGS84 x = longitude, y = latitude while parsing, and web mercator
     * after finishParsing.
     */
    public MapPos pointA;

    /**
     * Destination in direction mode, following the same coordinate rules as pointA.
     */
    public MapPos pointB;

    public String titleA;

    public String titleB;

    /**
     * location by default. parseUri switches to direction when saddr or daddr is present, and the
     * short-code branch picks location or point.
     */
    public Mode mode = Mode.location;

    public String message;

    /**
     * Called once at the end of finishParsing, after projection and the direction swap.
     */
    public Listener listener;

    public enum Mode {
        location,
        direction,
        point
    }

    /**
     * Points passed to these constructors are taken as web mercator, since the URL builders
     * convert them back with toWgs84.
     */
    public GeoIntentParser(MapPos pointA, int index) {
        this.pointA = pointA;
        this.index = index;
    }

    public GeoIntentParser(MapPos pointA) {
        this.pointA = pointA;
    }

    public GeoIntentParser(MapPos pointA, String titleA, MapPos pointB, String titleB, int index) {
        this.pointA = pointA;
        this.titleA = titleA;
        this.pointB = pointB;
        this.titleB = titleB;
        this.index = index;
    }

    /**
     * Builds a coordinate query URL with latitude first. %f under Locale.ENGLISH gives six
     * decimals and a dot, so WGS84 (59.6, 36.3) becomes q=36.300000,59.600000. Returns null
     * without pointA.
     */
    public String toShareUrl() {
        if (pointA != null) {
            MapPos posAWgs84 = MapView.webMercatorProjection.toWgs84(pointA);
            if (index != 0)
                return String.format(Locale.ENGLISH, "http://google.com//maps?i=%d&q=%f,%f", index, posAWgs84.getY(), posAWgs84.getX());
            else
                return String.format(Locale.ENGLISH, "http://google.com//maps?q=%f,%f", posAWgs84.getY(), posAWgs84.getX());
        }
        return null;
    }

    /**
     * Needs both points. Each non-empty title is appended in parentheses after its own
     * coordinates, and the four branches cover every title combination, so null comes back only
     * when a point is missing.
     */
    public String toDirectionsUrl() {
        if (pointA != null && pointB != null) {
            Projection webMercator = MapView.webMercatorProjection;
            MapPos posAWgs84 = webMercator.toWgs84(pointA);
            MapPos posBWgs84 = webMercator.toWgs84(pointB);
            if (StringUtils.isNotEmpty(titleA) && StringUtils.isNotEmpty(titleB)) {
                return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" + "saddr=%f,%f(%s)&daddr=%f,%f(%s)&i=%d", posAWgs84.getY(), posAWgs84.getX(), titleA, posBWgs84.getY(), posBWgs84.getX(), titleB, index);
            } else if (StringUtils.isNotEmpty(titleA) && !StringUtils.isNotEmpty(titleB)) {
                return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" + "saddr=%f,%f(%s)&daddr=%f,%f&i=%d", posAWgs84.getY(), posAWgs84.getX(), titleA, posBWgs84.getY(), posBWgs84.getX(), index);
            } else if (!StringUtils.isNotEmpty(titleA) && StringUtils.isNotEmpty(titleB)) {
                return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" + "saddr=%f,%f&daddr=%f,%f(%s)&i=%d", posAWgs84.getY(), posAWgs84.getX(), posBWgs84.getY(), posBWgs84.getX(), titleB, index);
            } else if (!StringUtils.isNotEmpty(titleA) && !StringUtils.isNotEmpty(titleB)) {
                return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" + "saddr=%f,%f&daddr=%f,%f&i=%d", posAWgs84.getY(), posAWgs84.getX(), posBWgs84.getY(), posBWgs84.getX(), index);
            }
        }
        return null;
    }

    /**
     * Projects each point from WGS84 to web mercator in place, so it must run once per parse; a
     * second call would project values that are already projected.
     */
    public final void finishParsing() {
        if (pointA != null) {
            pointA = MapView.webMercatorProjection.fromWgs84(pointA);
        }
        if (pointB != null) {
            pointB = MapView.webMercatorProjection.fromWgs84(pointB);
        }
        // A direction with only one point uses it as the destination
        if (mode == Mode.direction) {
            if (pointB == null && pointA != null) {
                pointB = new MapPos(pointA.getX(), pointA.getY());
                titleB = titleA;
                pointA = null;
                titleA = null;
            }
        }
        // The listener runs last, so it sees final projected points and the settled mode.
        if (listener != null) {
            listener.onParsed(this);
        }
    }

    public interface Listener {
        void onParsed(GeoIntentParser parser);
    }

    /**
     * The listener is stored before parsing because finishParsing notifies it, so onParsed fires
     * before this constructor returns.
     */
    public GeoIntentParser(Context context, Intent intent, Listener listener) {
        this.listener = listener;
        parseIntent(context, intent);
    }

    public final void parseIntent(Context context, Intent intent) {
        this.context = context;
        // getData is dereferenced directly, so the intent must carry a data URI.
        String data = intent.getData().toString();
        // Links containing the link domain string from resources take the short-code path; all
        // others go through parseUri.
        if (data.contains(context.getResources().getString(R.string.telegram_link_domain))) {
            // The last character selects the code prefix, the seven before it hold the rest of the code
            int index = Integer.parseInt(data.substring(data.length() - 1));
            // Digits from 1 upward address the prefix array from index 0. A non-digit last
            // character throws NumberFormatException out of parseIntent.
            index -= 1;
            TypedArray prefixes = context.getResources().obtainTypedArray(R.array.olc_prefixes);
            String prefix = prefixes.getString(index);
            prefixes.recycle();
            String code = data.substring(data.length() - 8, data.length() - 1);
            code = PlusCode.expand(code);
            code = prefix + code;
            code = code.toUpperCase();
            // Inserts the '+' separator after the eighth character, where a full Open Location
            // Code carries it, so a ten-character result becomes eight characters, '+', and the
            // last two.
            code = code.substring(0, 8) + "+" + code.substring(8);
            OpenLocationCode.CodeArea codeArea = OpenLocationCode.decode(code);
            // The centre of the decoded area, stored as x = longitude, y = latitude until
            // finishParsing projects it.
            pointA = new MapPos(codeArea.getCenterLongitude(), codeArea.getCenterLatitude());
            // A /MAP segment anywhere in the link selects location mode, and any other link
            // selects point mode. This branch leaves index and the routing preference untouched.
            if (data.contains("/MAP")) {
                mode = Mode.location;
            } else {
                mode = Mode.point;
            }
            finishParsing();
        } else {
            parseUri(intent.getData());
        }
    }

    /**
     * Reads q, saddr, daddr and i. Later sections overwrite earlier ones, so saddr replaces a
     * point A taken from q, and only daddr fills point B.
     */
    public final void parseUri(Uri uri) {
        // A geo: link (geo:lat,lng?q=...) is an opaque Uri, which has no query parameters.
        if (uri.isOpaque()) uri = Uri.parse(uri.getScheme() + "://" + uri.getEncodedSchemeSpecificPart());
        String q = uri.getQueryParameter("q");
        String saddr = uri.getQueryParameter("saddr");
        String daddr = uri.getQueryParameter("daddr");
        uri.getQueryParameter("dirflg");


        try {
            // A missing i hands null to parseInt, and a non-number fails too; both land in the
            // catch and reset index to 0.
            index = Integer.parseInt(uri.getQueryParameter("i"));
        } catch (Exception ex) {
            index = 0;
        }
        // Matches a latitude and a longitude with exactly two integer digits each, then an
        // optional space and a parenthesised title. For 36.29,59.61 (Home), group 1 is 36.29,
        // group 2 is 59.61 and group 4 is Home. Values with one or three integer digits do not
        // match.
        Pattern r = Pattern.compile("(\\d{2}\\.\\d+),(\\d{2}\\.\\d+)[ ]?(\\((.+)\\))*");
        // With none of the three parameters present, the whole URI text is searched instead, which
        // covers forms such as geo:36.29,59.61.
        if (!StringUtils.isNotEmpty(q) && !StringUtils.isNotEmpty(saddr) && !StringUtils.isNotEmpty(daddr)) {
            Matcher m = r.matcher(uri.toString());
            if (m.find()) {
                if (m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                    // Group 2 is the longitude and becomes x; group 1 is the latitude and becomes
                    // y.
                    pointA = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
                }
            }
            if (m.find()) {
                if (m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                    titleA = m.group(m.groupCount());
                }
            }
        }
        if (StringUtils.isNotEmpty(q)) {
            Matcher m = r.matcher(q);
            if (m.find()) {
                if (m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                    pointA = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
                }
            }
            if (m.find()) {
                if (m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                    titleA = m.group(m.groupCount());
                }
            }
        }

        // saddr forces direction mode and overrides any point A taken from q.
        if (StringUtils.isNotEmpty(saddr)) {
            mode = Mode.direction;
            Matcher m = r.matcher(saddr);
            if (m.find()) {
                if (m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                    pointA = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
                }
            }
            if (m.find()) {
                if (m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                    titleA = m.group(m.groupCount());
                }
            }
        }
        // For saddr=36.2,59.6&daddr=36.3,59.7 this gives A at (59.6, 36.2) and B at (59.7, 36.3)
        // before projection.
        if (StringUtils.isNotEmpty(daddr)) {
            mode = Mode.direction;
            Matcher m = r.matcher(daddr);
            if (m.find()) {
                if (m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                    pointB = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
                }
            }
            if (m.find()) {
                if (m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                    titleB = m.group(m.groupCount());
                }
            }
        }
        // Every coordinate URI resets the stored routing type to car in a private preferences file
        // before the listener runs.
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit()
                .putString("routing_type_2", RoutingUtils.RoutingType.ROUTING_TYPE_CAR.name()).apply();
        finishParsing();
    }

    public boolean isPointBValid() {
        return isValidPosition(pointB);
    }

    public boolean isPointAValid() {
        return isValidPosition(pointA);
    }

    /**
     * Returns false for null or for a point outside the map bounds of context. It needs context
     * from parseIntent and the projected points, so call it after finishParsing.
     */
    public final boolean isValidPosition(MapPos mapPos) {
        return mapPos != null && AppUtils.getMapBounds(context).contains(mapPos);
    }

    @Override
    public String toString() {
        // Debug text; the listener is printed under the label findLocation.
        return "GeoParser{" + "findLocation=" + listener + ", mode=" + mode + ", mapPosA=" + pointA + ", titleA='" + titleA + '\'' + ", mapPosB=" + pointB + ", titleB='" + titleB + '\'' + ", i=" + index + ", message='" + message + '\'' + '}';
    }
}
