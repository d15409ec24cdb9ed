/*
 * Unzips the shipped database before each test and builds a PlaceSearcher on it. The test searches
 * a prefix typed with the Arabic kaf and compares the display titles of the results, in order.
 */
package app.search;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.feature.MapFeature;
import app.util2.FileUtils;

/**
 * Search: the index shipped with the database (built through PointIndexer) and unzipped as
 * SplashScreenActivity does it finds places by a Persian word as the user types it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearcherTest {

    private PlaceSearcher searcher;

    @Before
    public void unzipDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        searcher = new PlaceSearcher(context);
    }

    private static List<String> titles(List<MapFeature> features) {
        List<String> titles = new ArrayList<>();
        for (MapFeature feature : features) {
            // The test compares display titles, because those are what the user sees in the result
            // list.
            titles.add(feature.getDisplayTitle());
        }
        return titles;
    }

    @Test
    public void findsPlacesByAWordBeingTyped() throws Exception {
        // "کوهسن", the start of "کوهسنگی", typed with the Arabic kaf
        List<MapFeature> places = searcher.search("\u0643\u0648\u0647\u0633\u0646", 100, List.of(1));
        // The expected list is ordered, so this also fixes the order of the results. All three
        // titles spell the word with the Persian kaf, so the Arabic letter in the query has to
        // match it.
        assertEquals(List.of("مجتمع تجاری کوهسنگی", "پارک کوهسنگی", "مسیر دوچرخه کوهسنگی"), titles(places));
    }
}
