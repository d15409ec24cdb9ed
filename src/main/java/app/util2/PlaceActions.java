/*
 * Builds the share text once in toShareText and hands it to one of two AppUtils sharing helpers;
 * no state is kept between shares.
 */
package app.util2;

import android.app.Activity;

import com.rallevia.core.MapPos;

import app.feature.MapFeature;
import app.map.geo.GeoIntentParser;
import app.util.AppUtils;

/**
 * Shares a place of a detail sheet as text: its title and a map link to its position. The link of
 * a feature carries the feature's server id, so the app opens it again as that place
 * (GeoIntentParser reads it back).
 */
public class PlaceActions {

    public static void share(Activity activity, MapPos pos, MapFeature poi, String title, boolean positionOnly) {
        AppUtils.shareText(activity, toShareText(pos, poi, title, positionOnly));
    }

    public static void shareViaTelegram(Activity activity, MapPos pos, MapFeature poi, String title, boolean positionOnly) {
        AppUtils.shareWithTelegram(activity, toShareText(pos, poi, title, positionOnly));
    }

    public static String toShareText(MapPos pos, MapFeature poi, String title, boolean positionOnly) {
        // When positionOnly is set, the second argument is 0 and poi is never read, so poi may be
        // null; otherwise it must not be null.
        String link = new GeoIntentParser(pos, positionOnly ? 0 : poi.getRank()).toShareUrl();
        // A blank title gives only the link; the title "Park" gives "Park", a line break and then
        // the link.
        return StringUtils.isNotEmpty(title) ? title + "\n" + link : link;
    }
}
