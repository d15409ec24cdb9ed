/*
 * Shows places and transit around a map position, or results for a search keyword, in a tabbed
 * pager of NearbyFragment2 pages. initViews reads the arguments, builds the tabs and starts
 * PlaceLoader on a background thread. Each loader posts its list to ResultHandler, which calls
 * dispatchAllResults or dispatchResults on the thread that created the handler. The first list
 * (what 0) fills the DISTANCE and CATEGORY pages and only then starts SearchLoader and/or
 * TransitLoader, whose lists (what 1 and 2) go to the remaining pages. The flags set once in
 * initViews decide both which pages exist and which loaders run, and the adapter's index fields
 * tie each message type to a page.
 */
package app.bottomsheet;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallevia.core.MapPos;
import com.google.android.material.tabs.TabLayout;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.lucene.queryParser.ParseException;
import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.map.tools.GeoType;

import app.ui.base.BaseFragment;
import database.DatabaseHelper;
import app.feature.BusLine;
import app.feature.LineFeature;
import app.feature.MapFeature;
import app.feature.MetroLine;
import app.search.PlaceSearcher;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.GeoUtils;
import app.util2.StringUtils;

/**
 * Pages are filled from background loader threads, so the pager keeps every page alive and a page
 * that is off screen can still receive its list.
 */
public class NearbyFragment extends BaseFragment {

    // views
    public TextView backText;
    // tabs
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * Built in initViews only after the flags are set, because its constructor reads noKeyword and
     * searching to choose the pages.
     */
    public NearbyTabAdapter pagerAdapter;

    /**
     * Map position from the x and y arguments, used as the query point in SRID 3857 coordinates;
     * it stays null unless both arguments are present.
     */
    public MapPos center;
    public String searchKey = null;
    /**
     * True when a non-empty key was passed. keywordOnly is set by the same test, so the two agree,
     * and noKeyword is their opposite.
     */
    public boolean searching = false;
    public boolean noKeyword = false;
    public boolean keywordOnly = false;
    /**
     * Created in initViews, so loader messages are handled on the thread that ran it.
     */
    public ResultHandler handler;


    /**
     * Hands control back to the parent screen through refreshParentActivity; the clicked view is
     * not used.
     */
    private void onBackClicked(View v) {
        refreshParentActivity();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container here.
        View view = inflater.inflate(R.layout.float_nearby_fragment, null);
        backText = view.findViewById(R.id.tvBack);
        tabLayout = view.findViewById(R.id.tlMain);
        viewPager = view.findViewById(R.id.vpMain);
        return view;
    }


    @Override
    public void initData() {
        backText.setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    public void initViews() {

        // Both coordinates are needed; with only one of them, center stays null.
        if (getArguments().containsKey("x") && getArguments().containsKey("y")) {
            center = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        }
        if (getArguments().containsKey("key")) {
            searchKey = getArguments().getString("key");
        }
        if (StringUtils.isNotEmpty(searchKey)) {
            searching = true;
            // search_title is a format string that takes the key and becomes the header text in
            // keyword mode.
            backText.setText(String.format(getString(R.string.search_title), searchKey));
        }
        if (StringUtils.isNotEmpty(searchKey)) {
            keywordOnly = true;
        }
        if (!StringUtils.isNotEmpty(searchKey)) {
            noKeyword = true;
        }

        pagerAdapter = new NearbyTabAdapter(getChildFragmentManager(), StringUtils.isNotEmpty(searchKey));

        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, for example 4 in search mode, so no page is destroyed
        // while its list is still on the way.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);

        // getBoolean gives false when the key is absent, so by default the last page, CATEGORY, is
        // selected. Only a true publicTransport argument leaves the first page selected.
        if (!getArguments().getBoolean("publicTransport")) {
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
        }

        Typeface typeface = FontManager.getInstance(getContext()).getLightTypeface();
        DimenUtils.setTabTypeface(tabLayout, typeface);


        // The handler must exist before the loader starts, because the loader thread posts through
        // it.
        handler = new ResultHandler(this);
        // Only PlaceLoader starts here. The other loaders start from dispatchAllResults once its
        // list arrives, so their lists always come after the what 0 list.
        new PlaceLoader(center, searchKey).start();
    }

    @Override
    public void initListeners() {
    }


    /**
     * Routes a what 1 or what 2 list to a single page. In search mode, type 1 (SearchLoader) goes
     * to index publicTab, which holds ROAD, and type 2 (TransitLoader) goes to roadTab, which
     * holds PUBLIC_TRANSPORT; other types are dropped. Without a keyword, every list goes to
     * primaryTab, index 0, the PUBLIC_TRANSPORT page.
     */
    public final void dispatchResults(List<MapFeature> places, int type) {

        if (searching) {
            if (type == 1) {
                ((NearbyFragment2) pagerAdapter.getItem(pagerAdapter.publicTab)).showResults(places, searchKey);
            } else if (type == 2) {
                ((NearbyFragment2) pagerAdapter.getItem(pagerAdapter.roadTab)).showResults(places, searchKey);
            }
        } else {
            ((NearbyFragment2) pagerAdapter.getItem(pagerAdapter.primaryTab)).showResults(places, searchKey);
        }
    }

    /**
     * Handles the what 0 list. The same list goes to secondaryTab and distanceTab, which hold the
     * DISTANCE and CATEGORY pages, and then the follow-up loaders start: SearchLoader and
     * TransitLoader with a keyword, only TransitLoader without one.
     */
    public final void dispatchAllResults(List<MapFeature> places) {
        ((NearbyFragment2) pagerAdapter.getItem(pagerAdapter.secondaryTab)).showResults(places, searchKey);
        ((NearbyFragment2) pagerAdapter.getItem(pagerAdapter.distanceTab)).showResults(places, searchKey);

        if (searching) {
            new SearchLoader(searchKey).start();
            new TransitLoader(center).start();
        } else if (noKeyword) {
            new TransitLoader(center).start();
        } else if (keywordOnly) {
            new SearchLoader(searchKey).start();
        }
    }

    /**
     * Loads the first list. With no query it reads nearby points from the database; with a query
     * it takes layer 1 search hits, sorted by distance when a center exists. The result is posted
     * as what 0.
     */
    public class PlaceLoader extends Thread {

        public MapPos center;
        public String query;

        public PlaceLoader(MapPos center, String query) {
            this.center = center;
            this.query = query;
        }

        @Override
        public void run() {
            // Any failure is printed and no message is sent, so the DISTANCE and CATEGORY pages
            // stay empty and the follow-up loaders never start.
            try {
                List<MapFeature> results = new ArrayList<>();

                if (!StringUtils.isNotEmpty(query)) {
                    // The wrapped connection lets result sets be unwrapped to SpatialResultSet,
                    // which gives access to geometry.
                    Connection conn = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));

                    // ?1 is the same WKT point in all four places. Rows are non-trap points whose
                    // layer table name lacks busstation, which is what the negative-lookahead
                    // regex matches. The && operator compares bounding boxes, so points inside the
                    // envelope of a 500-unit buffer pass, nearest first. Missing address or title
                    // metadata gives nulls through the LEFT JOINs.
                    PreparedStatement st = conn.prepareStatement("SELECT titles.value AS name, " +
                            "       LOWER(ST_GEOMETRYTYPE(GEOMETRY)) AS geo_type, " +
                            "       GEOMETRY AS geom, " +
                            "       st_x(ST_CENTROID(GEOMETRY)) AS x, " +
                            "       st_y(ST_CENTROID(GEOMETRY)) AS y, " +
                            "       address.value AS description, " +
                            "       points.*, " +
                            "       layers.`table` AS type, " +
                            "       layers.style AS style, " +
                            "       st_distance(geometry,st_geomfromtext(?1,3857)) AS distance, " +
                            "       layers.id AS layer_id " +
                            "FROM points " +
                            "     JOIN layers ON layers.id = points.layer_id " +
                            "     LEFT JOIN (SELECT point_id, value " +
                            "                FROM metadata AS mtv " +
                            "                     JOIN metadata_dic AS mtvd ON  mtv.dic_id = mtvd.id AND mtvd.fieldName = 'address' " +
                            "               ) AS address ON  address.point_id = points.id " +
                            "     LEFT JOIN (SELECT point_id, value " +
                            "                FROM metadata AS mtv " +
                            "                     JOIN  metadata_dic AS mtvd ON mtv.dic_id = mtvd.id AND mtvd.fieldName = 'title' " +
                            "               ) AS titles ON titles.point_id = points.id " +
                            "WHERE  LOWER(ST_GEOMETRYTYPE(GEOMETRY)) = 'point' " +
                            " AND LOWER(layers.`table`) REGEXP '^((?!busstation).)*$' " +
                            " AND ST_BUFFER(st_geomfromtext(?1,3857),500) && geometry " +
                            " AND points.is_trap = 0 " +
                            " ORDER BY st_distance(geometry,st_geomfromtext(?1,3857))");

                    // Locale.US keeps the decimal separator a dot in the WKT, for example
                    // 6650000.5 prints as 6650000.500000 in any device locale. A null center fails
                    // here and ends the run through the catch.
                    st.setString(1, String.format(Locale.US, "POINT (%f %f 0)", center.getX(), center.getY()));

                    SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);

                    while (rs.next()) {
                        MapPos position = new MapPos(rs.getDouble("X"), rs.getDouble("Y"));
                        String name = rs.getString("name");
                        // A missing title leaves name null. The display name becomes empty, while
                        // the constructor's last argument still gets the raw column value.
                        if (name == null) {
                            name = "";
                        }
                        // The WHERE clause keeps only points, so geoType stays Point for these
                        // rows.
                        String geoTypeString = rs.getString("geo_type");
                        GeoType geoType = GeoType.Point;
                        if (geoTypeString.contains("line")) {
                            geoType = GeoType.Line;
                        } else if (geoTypeString.contains("polygon")) {
                            geoType = GeoType.Polygon;
                        }
                        // id comes from points.*, and getGeometry() with no argument reads the
                        // first geometry column.
                        MapFeature place = new MapFeature(rs.getInt("id"), position, geoType, rs.getGeometry(), rs.getString("style"),
                                name, rs.getString("description"), rs.getString("type"), rs.getString("name"));
                        place.setDistance(rs.getDouble("distance"));
                        place.setScore(0);
                        place.setLayerId(rs.getInt("layer_id"));
                        // The is_transparent column of points sets the emphasized flag.
                        place.setEmphasized(rs.getBoolean("is_transparent"));
                        results.add(place);
                    }
                    rs.close();
                    st.close();
                } else {

                    List<Integer> layerIds = new ArrayList<>();
                    layerIds.add(1);

                    PlaceSearcher placeSearcher = new PlaceSearcher(getContext());
                    List<MapFeature> places = placeSearcher.search(query, layerIds);

                    if (center != null) {

                        // The TreeMap keyed by distance yields places nearest first. Two places at
                        // exactly the same distance share a key, so only the later one is kept.
                        TreeMap<Double, MapFeature> placesWithDistance = new TreeMap<>();
                        for (MapFeature place : places) {
                            double distance = GeoUtils.haversineDistance(center, place.getPosition());
                            place.setDistance(distance);
                            placesWithDistance.put(place.getDistance(), place);
                        }
                        results.addAll(placesWithDistance.values());
                    } else {
                        // Without a center, no distance is set and the searcher's order is kept.
                        results.addAll(places);
                    }
                }
                // what 0 makes ResultHandler call dispatchAllResults; this thread does not touch
                // the list after handing it over.
                handler.obtainMessage(0, results).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads transit items near point and posts them as what 2. With no keyword it reads taxi, bus
     * and metro rows from the database; with one it searches layers 2 and 3. The test uses the
     * fragment's searchKey, not a field of this loader.
     */
    public class TransitLoader extends Thread {

        public MapPos point;

        public TransitLoader(MapPos point) {
            this.point = point;
        }

        @Override
        public void run() {
            // An exception in any query, including a color string Color.parseColor cannot read,
            // ends the run with no message, and the items already collected are discarded.
            try {
                List<MapFeature> busses = new ArrayList<>();

                if (!StringUtils.isNotEmpty(searchKey)) {


                    Connection conn = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));

                    // Taxi rows pass the bounding-box test and then an exact distance below 500,
                    // nearest first.
                    PreparedStatement st = conn.prepareStatement("SELECT *,\n" +
                            "ST_Distance(geometry,ST_GeomFromText(?1,3857)) as DISTANCE\n" +
                            "FROM TAXI\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && geometry and ST_Distance(geometry,ST_GeomFromText(?1,3857)) < 500\n" +
                            "ORDER BY ST_Distance(geometry,ST_GeomFromText(?1,3857))");

                    st.setString(1, String.format(Locale.US, "POINT (%f %f 0)", point.getX(), point.getY()));
                    SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        String title = String.format("%s - %s :: %s", rs.getString("START"), rs.getString("END"), rs.getString("TID"));
                        Geometry geometry = rs.getGeometry("geometry");
                        String course = rs.getString("COURSE");
                        MapFeature taxi = new LineFeature(id, geometry, title, course, "taxi", "TAXI");
                        taxi.setDistance(rs.getDouble("DISTANCE"));
                        busses.add(taxi);
                    }
                    rs.close();
                    st.close();

                    // One row per station and line pair, so a station served by three lines gives
                    // three items. Only the envelope test filters here, with no exact distance
                    // limit.
                    st = conn.prepareStatement("SELECT\n" +
                            "BUS_STATIONS.ID as BSID,\n" +
                            "BUS_STATIONS.GEOMETRY as STATIONS_GEOMETRY ,\n" +
                            "BUS_STATIONS.TITLE as STATIONS_TITLE,\n" +
                            "BUS_LINES.ID as BLID,\n" +
                            "BUS_LINES.LINE_NUMBER,\n" +
                            "BUS_LINES.TITLE as LINE_TITLE,\n" +
                            "BUS_LINES.GEOMETRY as LINE_GEOMETRY,\n" +
                            "STATION_LINE.`ORDER` as STATIONS_ORDER,\n" +
                            "ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857)) AS DISTANCE\n" +
                            "FROM BUS_STATIONS JOIN STATION_LINE ON (BUS_STATIONS.ID=STATION_LINE.STATION_ID)JOIN BUS_LINES ON (BUS_LINES.ID=STATION_LINE.LINE_ID)\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && BUS_STATIONS.GEOMETRY \n" +
                            "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857))");

                    // This point has no Z value, unlike the one used for places and taxis.
                    st.setString(1, String.format(Locale.US, "POINT (%f %f)", point.getX(), point.getY()));
                    rs = st.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {
                        String lineId = rs.getString("BLID");
                        // A line id that is not a number gives id 0.
                        int id = StringUtils.toIntOrZero(lineId);
                        // Strips the .0 from numbers stored as decimals, for example 12.0 becomes
                        // 12.
                        String number = rs.getString("LINE_NUMBER").replace(".0", "");
                        String title = String.format(Locale.US, "%s %s : %s", "خط", number, rs.getString("LINE_TITLE"));
                        String order = String.format(Locale.US, "%s %s", "ایستگاه", rs.getString("STATIONS_TITLE"));
                        Geometry station = rs.getGeometry("STATIONS_GEOMETRY");
                        Geometry subName = rs.getGeometry("LINE_GEOMETRY");
                        // Each BusLine carries both the station point and the whole line geometry.
                        MapFeature bus = new BusLine(id, station, subName, title, order, "bus", "BUS", number);
                        bus.setDistance(rs.getDouble("DISTANCE"));
                        busses.add(bus);
                    }
                    rs.close();
                    st.close();

                    // Metro stations use a wider 800-unit buffer. The distance column is unnamed
                    // and never read, so metro items get no distance.
                    st = conn.prepareStatement("SELECT\n" +
                            "  ML.LINENUMBER,ML.ORIGIN,ML.DESTINATION,Ml.GEOMETRY as line, ml.COLOR ,ml.TITLE,\n" +
                            "  MS.TITLE as station ,Ms.GEOMETRY as point,\n" +
                            "  ST_DISTANCE(MS.GEOMETRY,ST_GEOMFROMTEXT(?1,3857))\n" +
                            "FROM METRO_STATIONS ms\n" +
                            "JOIN METRO_LINES ml on(ms.LINENUMBER=ml.LINENUMBER)\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),800) && MS.GEOMETRY \n" +
                            "ORDER by ST_DISTANCE(MS.GEOMETRY,ST_GEOMFROMTEXT(?1,3857))");

                    st.setString(1, String.format(Locale.US, "POINT (%f %f)", point.getX(), point.getY()));
                    rs = st.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {

                        // LINENUMBER serves as the item id, so stations on the same line share one
                        // id.
                        int id = rs.getInt("LINENUMBER");
                        String title = String.format(Locale.US, "%s %s-%s", rs.getString("title"), rs.getString("origin"), rs.getString("DESTINATION"));
                        String order = "ایستگاه " + rs.getString("station");
                        Geometry station = rs.getGeometry("point");
                        Geometry geometry = rs.getGeometry("line");
                        String colorString = rs.getString("color");
                        int color = Color.parseColor(colorString);
                        MapFeature metro = new MetroLine(id, station, geometry, title, order, "metro", "METRO", color);
                        busses.add(metro);
                    }
                    rs.close();
                    st.close();

                } else {

                    // With a keyword, transit comes from search hits in layers 2 and 3 instead of
                    // the database.
                    List<Integer> layerIds = new ArrayList<>();
                    layerIds.add(2);
                    layerIds.add(3);

                    PlaceSearcher placeSearcher = new PlaceSearcher(getContext());
                    List<MapFeature> places = placeSearcher.search(searchKey, layerIds);

                    busses.addAll(places);
                }

                handler.obtainMessage(2, busses).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches layer 0 for the query and posts the hits as what 1.
     */
    public class SearchLoader extends Thread {

        public String query;

        public SearchLoader(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            try {

                List<MapFeature> maps = new ArrayList<>();
                // IOException and ParseException from the searcher are caught here, so an empty
                // list is still posted. Other exceptions reach the outer catch, and then no
                // message is sent.
                try {

                    List<Integer> layerIds = new ArrayList<>();
                    layerIds.add(0);

                    PlaceSearcher placeSearcher = new PlaceSearcher(getContext());
                    List<MapFeature> places = placeSearcher.search(query, layerIds);
                    maps.addAll(places);

                } catch (IOException | ParseException e) {
                    e.printStackTrace();
                }

                handler.obtainMessage(1, maps).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the page list once from the fragment's flags and records which index holds which
     * page. Without a keyword the pages are PUBLIC_TRANSPORT, DISTANCE, CATEGORY; with one they
     * are PUBLIC_TRANSPORT, ROAD, DISTANCE, CATEGORY.
     */
    public class NearbyTabAdapter extends FragmentStatePagerAdapter {

        /**
         * -1 marks a page that does not exist in the current mode; dispatchResults reads only the
         * indices its own mode sets.
         */
        public int primaryTab = -1;
        public int secondaryTab = 0;
        public int distanceTab = 1;
        public int roadTab = -1;
        public int publicTab = -1;
        /**
         * fragments and titles grow in step, so one index gives both a page and its tab title.
         */
        public List<Fragment> fragments = new ArrayList<>();
        public List<String> titles = new ArrayList<>();

        public NearbyTabAdapter(androidx.fragment.app.FragmentManager fm, boolean hasKeyword) {
            super(fm);
            // Tabs are fixed by default; search mode switches them to scrollable because it has
            // four tabs.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            if (noKeyword) {
                fragments.add(NearbyFragment2.newInstance("PUBLIC_TRANSPORT"));
                titles.add("حمل و نقل همگانی");

                primaryTab = 0;
                secondaryTab = 1;
                distanceTab = 2;
            } else if (searching) {
                fragments.add(NearbyFragment2.newInstance("PUBLIC_TRANSPORT"));
                titles.add("حمل و نقل همگانی");


                fragments.add(NearbyFragment2.newInstance("ROAD"));
                titles.add("معابر و محلات");


                // Index 1 holds ROAD and index 0 holds PUBLIC_TRANSPORT, so dispatchResults sends
                // search hits to ROAD and transit to PUBLIC_TRANSPORT.
                publicTab = 1;
                roadTab = 0;
                secondaryTab = 2;
                distanceTab = 3;
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else if (StringUtils.isNotEmpty(searchKey)) {
                fragments.add(NearbyFragment2.newInstance("ROAD"));
                titles.add("معابر و محلات");

                primaryTab = 0;
                secondaryTab = 1;
                distanceTab = 2;
            }

            // DISTANCE and CATEGORY are the last two pages in every mode, which matches the
            // secondaryTab and distanceTab values set above.
            fragments.add(NearbyFragment2.newInstance("DISTANCE"));
            titles.add("براساس فاصله");

            fragments.add(NearbyFragment2.newInstance("CATEGORY"));
            titles.add("براساس دسته‌بندی");
        }

        @Override
        public int getCount() {
            // The count follows titles, which always has the same size as fragments.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than a new one, so the dispatch methods and the
            // pager refer to the same fragments.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the pager shows the restored page, not the one getItem made, so the
            // list follows it and results reach the page on screen.
            Object item = super.instantiateItem(container, position);
            fragments.set(position, (Fragment) item);
            return item;
        }
    }

    // what: 0 = nearby places, 1 = search results, 2 = transit results
    public static class ResultHandler extends Handler {

        /**
         * Held weakly so a message still in the queue does not keep a destroyed fragment in
         * memory.
         */
        public WeakReference<NearbyFragment> activity;


        public ResultHandler(NearbyFragment activity) {
            this.activity = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            NearbyFragment activity = this.activity.get();
            // Lists that arrive after the fragment is gone or detached are dropped, as is a
            // message with no list.
            if (activity != null && activity.isAdded() && msg.obj != null) {
                if (msg.what == 0) {
                    activity.dispatchAllResults((List<MapFeature>) msg.obj);
                } else if (msg.what == 1 || msg.what == 2) {
                    activity.dispatchResults((List<MapFeature>) msg.obj, msg.what);
                }
            }
        }
    }


}
