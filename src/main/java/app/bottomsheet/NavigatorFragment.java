/*
 * Runs the turn-by-turn navigation screen over the map view owned by MainActivity2, while a
 * separate navigator service does the guidance and reports to this fragment through
 * navigatorBroadcast intents. initData either starts that service with the destination and route
 * from the fragment arguments, or restores a saved session from NavigatorDataSaverHandler. The
 * speed, distance, time and location setters write their values into that handler, and
 * refreshPanels reads them back. RouteTask parses the route JSON off the main thread and fills
 * routeDataSource with lines, markers and per-section LineData. ZoneLayerTask and BalloonLayerTask
 * add zone polygons and labelled balloons read from the spatial database. finishNavigation either
 * asks whether to keep the service running or, once stopped is set, removes every layer and
 * restores the map's normal state.
 */
package app.bottomsheet;

import app.ui.base.BaseFragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.crowdreport.CrowdReportBottomSheet;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapRange;
import com.rallevia.core.ScreenPos;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.graphics.Color;
import com.rallevia.layers.Layer;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.BalloonPopupMargins;
import com.rallevia.styles.BalloonPopupStyle;
import com.rallevia.styles.BalloonPopupStyleBuilder;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.styles.PointStyle;
import com.rallevia.styles.PointStyleBuilder;
import com.rallevia.vectorelements.BalloonPopup;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.Point;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import app.instruction.RouteSection2;
import app.layers.PolygonLayer;
import app.location.OdMatrixClient;
import app.map.geo.LocationTracker;
import app.map.geo.Screen;
import app.map.overlay.MarkerLayer;
import app.routing.RouteDetails;
import app.routing.RoutingUtils;
import app.util.AppUtils;
import app.util.InputDialog;
import app.util.NavigatorServiceUtils;
import app.util2.BitmapHelper;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.MapLayers;
import app.util2.NumberUtils;
import app.util2.Preferences;
import app.util2.StringUtils;
import app.util2.ViewAnimation;

import app.reportdata.CrowdReportArgs;
import ui.SoundSelectorDialogFragment;
import database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.LineData;

/**
 * Fields are public and shared between the main thread and the AsyncTask subclasses below. The
 * view fields are bound again whenever initViews(LayoutInflater, ...) inflates the layout.
 */
public class NavigatorFragment extends BaseFragment {

    public View topView;
    public View bottomView;
    public ImageView iconView;
    public TextView distanceText;
    public TextView distanceUnitText;
    public TextView nextPositionText;
    public ImageView listButton;
    public TextView timeText;
    public TextView remainingDistanceText;
    public TextView remainingTimeText;
    public ImageButton followButton;
    public ImageButton soundButton;
    public ImageButton settingButton;
    public ImageButton modeButton;
    public View speedView;
    public CircularProgressView speedProgress;
    public TextView speedText;
    public TextView floatMessageText;
    public TextView maxSpeedText;
    public ImageView speedCameraIcon;
    public TextView positionText;
    public TextView messageText;
    public View listView;
    public LinearLayout listLayout;

    public ImageView crowdReportButton;
    public View crowdReportMessageView;
    public TextView crowdReportMessageText;

    /**
     * Created once by initReceiver. It is registered in onStart and unregistered in onStop, so
     * broadcasts reach the fragment only while it is started.
     */
    public BroadcastReceiver receiver;
    /**
     * Cached marker image for the current day or night mode. toggleNightMode clears it so that
     * createMarkerStyle decodes the other variant.
     */
    public Bitmap markerBitmap;
    /**
     * Key of the base map layer that was active before navigation. initNavigatorState saves it and
     * finishNavigation puts it back.
     */
    public String mapKey;
    /**
     * soundActive mirrors navigatorHandler.isActiveSound(). followEnabled decides in
     * updateMapPosition whether the camera tracks the vehicle or only the marker moves.
     */
    public boolean soundActive, followEnabled;
    /**
     * Once true, finishNavigation tears the screen down instead of asking, and
     * allowsBackNavigation lets the back press through.
     */
    public boolean stopped = false;
    /**
     * Day or night flag, read from preferences in createView and flipped by the mode button. It is
     * also passed to RouteTask, where it chooses which line variants are drawn.
     */
    public boolean nightMode = true;
    /**
     * Last limit received by setMaxSpeed. setSpeed compares against it to show the limit badge and
     * the over-limit colour.
     */
    public int maxSpeed;
    /**
     * Holds the rotation, in degrees, that the current marker bitmap was built with.
     * applyMarkerStyle compares each new heading against it.
     */
    public float markerScale;
    /**
     * Camera tilt and zoom (next line) used when the camera follows the vehicle. setSpeed lowers
     * both as speed rises, from 45 and 19 when nearly stopped down to 35 and 16 above 100.
     */
    public float tilt = 45F;
    public float zoom = 19F;
    /**
     * navigatorHandler time of the route that was last drawn. refreshPanels redraws only when the
     * saved time differs from this value.
     */
    public long lastRouteTime = 0;

    /**
     * Timestamp of the previous setMapStatus broadcast. It marks the start of the interval that is
     * averaged into animationFactor.
     */
    public long lastTime;
    /**
     * Number of samples in the running average. It starts at 1 so that the initial animationFactor
     * of 2 counts as one sample.
     */
    public int updateCount;
    /**
     * Average whole seconds between map updates. updateMapPosition multiplies it by its own factor
     * to get the camera animation value, capped at 4.
     */
    public float animationFactor = 2.0F;

    /**
     * Zone polygon sources, set by ZoneLayerTask once they are on the map. Each stays null if
     * building its layer failed.
     */
    public PolygonLayer trafficZoneSource;
    public PolygonLayer oddEvenSource;
    /**
     * Balloon sources for the three zoom bands. They are created in BalloonLayerTask.onPreExecute
     * and filled on that task's worker thread.
     */
    public MarkerLayer balloonSmallSource;
    public MarkerLayer balloonMediumSource;
    public MarkerLayer balloonLargeSource;
    /**
     * One LineData per drawn route section, in section order. Each RouteTask rebuilds it, and
     * refreshLineList reads it.
     */
    public List<LineData> lineDataList;
    /**
     * Holds the route lines, destination flag, speed cameras and position marker.
     * RouteTask.onPreExecute replaces it with a new source each time a route is drawn.
     */
    public LocalVectorDataSource routeDataSource;
    /**
     * Most recent route task. startRouteTask cancels it before starting another one.
     */
    public RouteTask routeTask;
    /**
     * Current vehicle point in routeDataSource. updatePositionMarker replaces it, and
     * updateMapPosition and onMapMoved move it in place.
     */
    public Point positionMarker;
    /**
     * Holds the navigation state: position, headings, distances, speed, route, index and time. The
     * setters write to it, and load() refreshes its fields for refreshPanels and the restore
     * branch of initData.
     */
    public NavigatorDataSaverHandler navigatorHandler;

    /**
     * Index of the line whose successors fill the list. It stays -1 until refreshLineList first
     * syncs it with navigatorHandler.
     */
    public int currentLineIndex = -1;
    /**
     * Guards the stopNavigator broadcast. A stop that was already handled, here or by the Stop
     * button, does not run finishNavigation again.
     */
    public boolean stopRequested = false;

    /**
     * Inflates with atRoot false, which skips the font, colour, panel and listener steps that
     * re-inflation performs. routeDataSource exists from here on, and night mode defaults to true
     * when no preference is saved.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = initViews(inflater, null, false);
        routeDataSource = new LocalVectorDataSource(MapView.webMercatorProjection);
        navigatorHandler = new NavigatorDataSaverHandler(getContext());
        soundActive = navigatorHandler.isActiveSound();
        nightMode = Preferences.getInstance(getContext()).getBoolean(Screen.Navigator, "nightMode", true);
        lastTime = System.currentTimeMillis();
        updateCount = 1;
        return view;
    }

    /**
     * Back press is handled in order. An open line list is closed first. A running navigation
     * opens the stop dialog of finishNavigation. Only a stopped navigator returns true and lets
     * back navigation proceed.
     */
    @Override
    public boolean allowsBackNavigation() {
        if (listView.isShown()) {
            listView.setVisibility(View.GONE);
            listButton.setVisibility(View.VISIBLE);
            return false;
        } else if (!stopped) {
            finishNavigation();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Binds each button to its private handler. The map touch and move listeners are attached only
     * when getMap returns a map view.
     */
    @Override
    public void initListeners() {
        modeButton.setOnClickListener(this::toggleNightMode);

        followButton.setOnClickListener(this::onFollowClick);

        soundButton.setOnClickListener(this::openSupportSheet);

        settingButton.setOnClickListener(this::onSettingsClick);

        if (getMap() != null) {
            getMap().setOnTouchListener(this::onMapTouch);

            getMap().setOnMapMovedListener(this::onMapMoved);
        }

        topView.setOnClickListener(this::toggleListVisibility);

        crowdReportButton.setOnClickListener(this::onCrowdReportClick);
    }

    /**
     * Builds the two zone polygon layers off the main thread. Each layer is handed to
     * onProgressUpdate together with its zone name, and onProgressUpdate adds it to the map.
     */
    public class ZoneLayerTask extends AsyncTask<Void, Object, Void> {

        /**
         * Each zone has its own try block, so a failure while building traffic_zone still lets
         * odd_even be built and published.
         */
        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The anonymous subclasses override only getColor, so each zone layer reports its
                // own opaque ARGB colour.
                PolygonLayer polygonLayer = new PolygonLayer(getActivity(), "traffic_zone") {
                    @Override
                    public int getColor() {
                        return 0xFFFF7000;
                    }
                };
                // publishProgress carries the layer and a name as an Object pair. onProgressUpdate
                // switches on the name to store the layer in the matching field.
                publishProgress(polygonLayer, "traffic_zone");

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                PolygonLayer polygonLayer = new PolygonLayer(getActivity(), "odd_even") {
                    @Override
                    public int getColor() {
                        return 0xFF0000FF;
                    }
                };
                publishProgress(polygonLayer, "odd_even");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            // A zone whose PolygonLayer failed to build is never published, so its field stays
            // null. finishNavigation checks for null before using it. A zone that comes after the
            // navigator closed or finished is not put on the map.
            if (!isFragmentReady() || stopped)
                return;
            if (values[0] != null && values[1] != null) {
                getMap().getHelper().addLayer(new VectorLayer((PolygonLayer) values[0]));
                switch ((String) values[1]) {
                    case "traffic_zone":
                        trafficZoneSource = (PolygonLayer) values[0];
                        break;
                    case "odd_even":
                        oddEvenSource = (PolygonLayer) values[0];
                        break;
                }
            }
        }
    }

    /**
     * Reads zone polygons from the spatial database and places labelled balloon popups. Each
     * polygon gets one small-band balloon near its corner, plus medium- and large-band balloons
     * spaced along its outline.
     */
    public class BalloonLayerTask extends AsyncTask<String, Object, Void> {

        /**
         * ARGB fill colours for the traffic_zone and odd_even balloons.
         */
        public int trafficColor = 0xFFC2763C;
        public int oddEvenColor = 0xFF4555E8;

        /**
         * Style cache shared by every balloon of this task. It is created lazily and is touched
         * only from the worker thread in doInBackground.
         */
        public Map<String, BalloonPopupStyle> map;

        /**
         * Runs on the main thread before doInBackground, so all three sources exist before the
         * worker starts adding to them. Each run of the task replaces the fields with empty
         * sources.
         */
        @Override
        public void onPreExecute() {
            balloonSmallSource = new MarkerLayer(MapView.webMercatorProjection);
            balloonMediumSource = new MarkerLayer(MapView.webMercatorProjection);
            balloonLargeSource = new MarkerLayer(MapView.webMercatorProjection);
        }

        /**
         * The strings are zone table names, and one prepared statement is reused with a new
         * parameter for each zone. Any exception ends the whole loop, leaving the balloons that
         * were already added.
         */
        @Override
        public Void doInBackground(String... strings) {
            try {
                Connection connection = DatabaseHelper.getConnection(getActivity());
                Connection con = SFSUtilities.wrapConnection(connection);
                // Joins each polygon to its layer row and filters on that layer's table column.
                // The backticks quote the column because it is named table.
                PreparedStatement statement = con.prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");

                for (String zone : strings) {
                    statement.setString(1, zone);
                    ResultSet tmp = statement.executeQuery();
                    // unwrap exposes the H2GIS spatial result set, so the GEOMETRY column can be
                    // read as a JTS Geometry.
                    SpatialResultSet result = tmp.unwrap(SpatialResultSet.class);
                    while (result.next()) {
                        Geometry geometry = result.getGeometry("GEOMETRY");

                        // Only single Polygon geometries get balloons. Any other geometry type in
                        // the result is skipped.
                        if (geometry instanceof Polygon) {
                            Polygon polygon = (Polygon) geometry;
                            PolygonGeometry polygonGeometry = toPolygonGeometry(polygon);
                            LineString lineString = toLineString(polygon);

                            // The zone name chooses the colour and the label. Both zones use the
                            // same description text from R.string.tarh.
                            switch (zone) {
                                case "traffic_zone": {
                                    addPolygonPopup(polygonGeometry, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    addLinePopups(lineString, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    break;
                                }
                                case "odd_even": {
                                    addPolygonPopup(polygonGeometry, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    addLinePopups(lineString, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Each size of balloon gets its own zoom band: small up to 14, medium 14–17, large
            // 17–22. Empty sources add no layer, and none is added once the navigator closed or
            // finished.
            if (!isFragmentReady() || stopped)
                return;
            if (!balloonSmallSource.getAll().isEmpty()) {
                Layer layer = new VectorLayer(balloonSmallSource);
                layer.setVisibleZoomRange(new MapRange(0, 14));
                getMap().getHelper().addLayer(layer);
            }

            if (!balloonMediumSource.getAll().isEmpty()) {
                Layer layer = new VectorLayer(balloonMediumSource);
                layer.setVisibleZoomRange(new MapRange(14, 17));
                getMap().getHelper().addLayer(layer);
            }

            if (!balloonLargeSource.getAll().isEmpty()) {
                Layer layer = new VectorLayer(balloonLargeSource);
                layer.setVisibleZoomRange(new MapRange(17, 22));
                getMap().getHelper().addLayer(layer);
            }
        }

        /**
         * Builds a JTS line over the polygon's coordinates, so its length index runs along the
         * outline. For polygons with holes, JTS returns the hole coordinates after the shell's
         * coordinates in the same array.
         */
        public final LineString toLineString(Polygon polygon) {
            Coordinate[] coordinates = polygon.getCoordinates();
            return new GeometryFactory().createLineString(coordinates);
        }

        /**
         * Copies every coordinate, unchanged, into a MapPosVector as x and y map positions.
         */
        public final PolygonGeometry toPolygonGeometry(Polygon polygon) {
            MapPosVector mapPosVector = new MapPosVector();
            Coordinate[] coordinates = polygon.getCoordinates();
            for (Coordinate coordinate : coordinates) {
                MapPos pos = new MapPos(coordinate.x, coordinate.y);
                mapPosVector.add(pos);
            }
            return new PolygonGeometry(mapPosVector);
        }

        /**
         * Anchors the small-band balloon at the maximum corner of the bounds, pulled 800 units
         * inward on each axis. For example, a maximum corner of (5000000, 4300000) gives (4999200,
         * 4299200).
         */
        public final void addPolygonPopup(PolygonGeometry polygonGeometry, int color, String info, String desc) {
            MapPos pos = polygonGeometry.getBounds().getMax();
            pos = new MapPos(pos.getX() - 800, pos.getY() - 800);
            addBalloon(pos, balloonSmallSource, color, info, desc);
        }

        /**
         * Walks the outline by length index in steps of 1000 units, from 0 up to but not including
         * the end index. Each step adds a large-band balloon, and steps that are multiples of 5000
         * also add a medium-band one. For an outline 12300 units long, i takes 0, 1000 … 12000:
         * that gives 13 large balloons and 3 medium ones, at 0, 5000 and 10000.
         */
        public final void addLinePopups(LineString lineString, int color, String info, String desc) {
            LengthIndexedLine line = new LengthIndexedLine(lineString);
            int i = 0;
            while (i < line.getEndIndex()) {
                Coordinate coordinate = line.extractPoint(i);
                MapPos pos = new MapPos(coordinate.x, coordinate.y);
                addBalloon(pos, balloonLargeSource, color, info, desc);

                if (i % 5000 == 0)
                    addBalloon(pos, balloonMediumSource, color, info, desc);

                i = i + 1000;
            }
        }

        /**
         * Each balloon gets empty title and description strings. Its visible text comes only from
         * the images in the cached style.
         */
        public final void addBalloon(MapPos position, MarkerLayer layerSource, int color, String info, String desc) {
            BalloonPopupStyle style = getBalloonStyle(desc, info, color);
            layerSource.add(new BalloonPopup(position, style, "", ""));
        }

        /**
         * Returns one style per title pair and colour; it is built once and reused from map.
         * title1 becomes the right image and title2 the left one. addBalloon passes desc as title1
         * and info as title2.
         */
        public final BalloonPopupStyle getBalloonStyle(String title1, String title2, int color) {
            if (map == null)
                map = new HashMap<>();

            // The cache key is a hash of both titles followed by the colour's decimal text.
            String key = StringUtils.hash(title1 + title2 + color);
            if (map.get(key) != null)
                return map.get(key);

            // Each title is rendered white at 8 dp, converted to pixels, in the light typeface,
            // into a bitmap used as a side image of the balloon.
            int size = DimenUtils.dpToPx(getActivity(), 8F);
            Typeface fontFamily = FontManager.getInstance(getActivity()).getLightTypeface();
            int textColor = getResources().getColor(R.color.white);
            Bitmap rightText = BitmapHelper.createTextBitmap(title1, size, textColor, fontFamily);
            Bitmap leftText = BitmapHelper.createTextBitmap(title2, size, textColor, fontFamily);

            BalloonPopupStyleBuilder builder = new BalloonPopupStyleBuilder();
            // The body and both sides share the zone colour, outlined by a white stroke of width
            // 1.
            Color popupColor = new Color(color);
            builder.setColor(popupColor);
            builder.setStrokeColor(new Color(0xFFFFFFFF));
            builder.setStrokeWidth(1);

            builder.setCornerRadius(10);
            builder.setLeftColor(popupColor);
            builder.setRightColor(popupColor);
            builder.setCausesOverlap(true);
            builder.setTriangleHeight(3);
            builder.setTriangleWidth(4);

            builder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
            builder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));

            builder.setRightImage(BitmapHelper.toCartoBitmap(rightText));
            builder.setLeftImage(BitmapHelper.toCartoBitmap(leftText));

            BalloonPopupStyle style = builder.buildStyle();
            map.put(key, style);
            return style;
        }
    }

    /**
     * Rebuilds the layout in place for the new configuration. Views are removed from the existing
     * root and re-inflated into it with atRoot true, which binds every field again and reapplies
     * colours, panels and listeners. The focus offset is then recomputed for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getView() != null) {
            ((ViewGroup) getView()).removeAllViewsInLayout();
            initViews(LayoutInflater.from(getActivity()), (ViewGroup) getView(), true);
        }

        updateMapOffset();
    }

    /**
     * Applies the day or night palette to the bound views. It runs after each inflation at root
     * and from toggleNightMode.
     */
    @Override
    public void initViews() {
        // Set Colors
        if (nightMode) {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_night));

            bottomView.setBackgroundColor(getResources().getColor(R.color.navigator_dark_bg));
            timeText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingTimeText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingDistanceText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            settingButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position_dark), PorterDuff.Mode.SRC_ATOP);

            crowdReportMessageView.setBackgroundColor(getResources().getColor(R.color.navigator_header_bg));
            crowdReportMessageText.setTextColor(getResources().getColor(R.color.white));
        } else {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_day));

            bottomView.setBackgroundColor(getResources().getColor(R.color.white));
            timeText.setTextColor(getResources().getColor(R.color.navigator_time));
            remainingTimeText.setTextColor(getResources().getColor(R.color.navigator_detail));
            remainingDistanceText.setTextColor(getResources().getColor(R.color.navigator_detail));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            settingButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position), PorterDuff.Mode.SRC_ATOP);

            crowdReportMessageView.setBackgroundColor(getResources().getColor(R.color.white));
            crowdReportMessageText.setTextColor(getResources().getColor(R.color.navigator_header_bg));
        }

        floatMessageText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        iconView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        listButton.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        distanceText.setTextColor(getResources().getColor(R.color.white));
        distanceUnitText.setTextColor(getResources().getColor(R.color.white));
        speedCameraIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        // Index 2 of getCompoundDrawables is the end-side (right) drawable, tinted green in both
        // modes.
        crowdReportMessageText.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        // Hides the street-name label when it holds no text. INVISIBLE keeps its space reserved,
        // unlike GONE.
        if (!StringUtils.isNotEmpty(positionText.getText().toString())) {
            positionText.setVisibility(View.INVISIBLE);
        }

        if (soundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }

        ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtDp(96);

        // The map action buttons sit at 96 dp and move to 56 dp in landscape. refreshPanels
        // repeats the same placement.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtDp(56);
        }
    }

    /**
     * Refreshes the panels and redraws the route if its saved time changed. If the navigator
     * service is no longer running, it then marks the session stopped and tears the screen down
     * without a dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshPanels(true);

        if (!NavigatorServiceUtils.isNavigatorRunning(getActivity())) {
            stopped = true;
            finishNavigation();
        }

    }

    /**
     * Registers for the navigatorBroadcast action each time the fragment starts. On Android 13 and
     * later the receiver is registered as not exported, so other apps' broadcasts do not reach it.
     * Registration failures are only logged.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            initReceiver();
            IntentFilter filter = new IntentFilter("navigatorBroadcast");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(receiver, filter);
            }
        } catch (Exception el) {
            el.printStackTrace();
        }
    }

    /**
     * Prepares the map and loads the zone layers first, then either starts a new session or
     * restores a saved one.
     */
    @Override
    public void initData() {
        initNavigatorState();
        loadMapLayers();

        AppUtils.requestLocationPermission(getActivity());

        setLocationText("");
        setDistance(0);
        initReceiver();

        // True only for a fresh start: the service is not running and the caller did not ask to
        // load an old session through LOAD_OLD.
        if (! (NavigatorServiceUtils.isNavigatorRunning(getActivity()) || getArguments().getBoolean("LOAD_OLD"))) {
            Intent intent = new Intent(getActivity(), NavigatorServiceUtils.getNavigatorServiceClass());
            double toX = getArguments().getDouble("TO_X");
            intent.putExtra("toX", toX);
            double toY = getArguments().getDouble("TO_Y");
            intent.putExtra("toY", toY);
            String to = getArguments().getString("TO");
            intent.putExtra("to", to);
            int index = getArguments().getInt("INDEX");
            intent.putExtra("index", index);
            String route = getArguments().getString("ROUTE");
            intent.putExtra("route", route);

            // A start point is sent only when FROM_X is positive. With 0, which is also the
            // default for a missing argument, no start point is sent and the handler's source is
            // left unchanged.
            if (getArguments().getDouble("FROM_X") > 0) {
                double fromX = getArguments().getDouble("FROM_X");
                intent.putExtra("fromX", fromX);

                double fromY = getArguments().getDouble("FROM_Y");
                intent.putExtra("fromY", fromY);

                navigatorHandler.setSrc(new MapPos(fromX, fromY));
            }

            // Zone table names and their display names are sent as parallel arrays, matched index
            // for index.
            String[] zones = new String[]{"traffic_zone", "odd_even"};
            intent.putExtra("zone", zones);

            String[] strings = new String[]{"طرح ترافیک", "طرح زوج و فرد"};
            intent.putExtra("zoneName", strings);


            // From Android 8 on, the service is started with startForegroundService; older
            // releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Objects.requireNonNull(getActivity()).startForegroundService(intent);
            } else {
                Objects.requireNonNull(getActivity()).startService(intent);
            }

            // When the arguments carry a route, its JSON and start time are saved. It is then
            // drawn with zoomToStart and adjustTilt both true, which places the marker, and the
            // camera if following, at the route's first line.
            if (StringUtils.isNotEmpty(route)) {
                navigatorHandler.setRoute(route);
                navigatorHandler.setTime(Calendar.getInstance().getTimeInMillis());
                startRouteTask(route, index, to, true, true);
            }

            // The destination and route index are saved for later restores, reroutes and the
            // day/night redraw.
            Preferences.getInstance(getContext()).putString(Screen.Navigator, "savedTo", to);
            navigatorHandler.setIndex(index);

        } else {
            // Restore path: it needs a saved route and an index of 0 or more. The route is redrawn
            // without moving the marker to the route start, and then the panels and camera come
            // from the saved handler state.
            String savedTo = Preferences.getInstance(getContext()).getString(Screen.Navigator, "savedTo", null);
            int savedIndex = navigatorHandler.getIndex();
            String savedRote = navigatorHandler.getRoute();

            if (StringUtils.isNotEmpty(savedRote) && savedIndex > -1) {
                startRouteTask(savedRote, savedIndex, savedTo, false, true);

                // Refreshes the handler fields that the following calls read.
                navigatorHandler.load();

                setNextLocationText(navigatorHandler.nextLocation);
                setIconResource(navigatorHandler.icon);
                updatePositionMarker(navigatorHandler.pos, navigatorHandler.markerDegree);
                updateMapPosition(navigatorHandler.pos, navigatorHandler.degree, navigatorHandler.markerDegree, 0f, false);
                refreshPanels(true);
            } else {
                // There is nothing to restore, so stopped is set and finishNavigation removes
                // everything instead of asking.
                stopped = true;
                finishNavigation();
            }
        }
    }

    /**
     * Unregisters to match onStart. An exception, such as one for a receiver that is not
     * registered, is only logged.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception el) {
            el.printStackTrace();
        }
    }

    /**
     * A MAP_MOVE intent turns off follow mode and returns false without reaching the base class.
     * Every other action goes to super.
     */
    @Override
    public boolean handleIntent(Intent intent, Runnable runnable) {
        switch (intent.getAction()) {
            case "MAP_MOVE":
                disableFollowMode();
                return false;
        }
        return super.handleIntent(intent, runnable);
    }

    /**
     * Only sets the flag. startFollowing switches the views itself.
     */
    private void enableFollowMode() {
        followEnabled = true;
    }

    /**
     * Does nothing if follow mode is already off. Otherwise it swaps the speed gauge for the
     * follow button.
     */
    public final void disableFollowMode() {
        if (followEnabled) {
            followEnabled = false;
            speedView.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the follow button for the speed gauge and animates the camera to the saved position
     * with start true, which moves the camera even while followEnabled is still false. The flag
     * itself turns on 1.5 s later; until then, updateMapPosition calls with start false move only
     * the marker.
     */
    public final void startFollowing() {
        new Handler().postDelayed(this::enableFollowMode, 1500L);

        speedView.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        updateMapPosition(navigatorHandler.getPos(), navigatorHandler.degree, navigatorHandler.markerDegree, 0.5F, true);
    }

    /**
     * Re-reads the sound flag from navigatorHandler and picks the matching speaker icon.
     */
    public void updateSoundIcon() {
        soundActive = navigatorHandler.isActiveSound();
        if (soundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }
    }

    /**
     * Inflates the navigator layout into root and binds every view field again. With a non-null
     * root, inflate attaches the layout and returns root, so the lookups search the whole root.
     * With atRoot true it also applies fonts, colours, panel values and listeners.
     */
    public final View initViews(LayoutInflater inflater, ViewGroup root, boolean atRoot) {
        View v = inflater.inflate(R.layout.float_navigator_frament_2, root);

        topView = v.findViewById(R.id.vTop);
        bottomView = v.findViewById(R.id.vBottom);
        iconView = v.findViewById(R.id.ivIcon);
        distanceText = v.findViewById(R.id.tvDistance);
        distanceUnitText = v.findViewById(R.id.tvDistanceUnit);
        nextPositionText = v.findViewById(R.id.tvNextPosition);
        listButton = v.findViewById(R.id.ivList);
        timeText = v.findViewById(R.id.tvTime);
        remainingDistanceText = v.findViewById(R.id.tvRemainingDistance);
        remainingTimeText = v.findViewById(R.id.tvRemainingTime);
        followButton = v.findViewById(R.id.ibFallow);
        soundButton = v.findViewById(R.id.ibSound);
        settingButton = v.findViewById(R.id.ibSetting);
        modeButton = v.findViewById(R.id.ibMode);
        speedView = v.findViewById(R.id.vSpeed);
        speedProgress = v.findViewById(R.id.cpvSpeed);
        speedText = v.findViewById(R.id.tvSpeed);
        maxSpeedText = v.findViewById(R.id.tvMaxSpeed);
        floatMessageText = v.findViewById(R.id.tvFloatMessage);
        speedCameraIcon = v.findViewById(R.id.ivSpeedCamera);
        positionText = v.findViewById(R.id.tvPosition);
        messageText = v.findViewById(R.id.tvMessage);
        listView = v.findViewById(R.id.vList);
        listLayout = v.findViewById(R.id.llMain);
        crowdReportButton = v.findViewById(R.id.crowdReportButton);
        crowdReportMessageView = v.findViewById(R.id.vCrowdReportMessage);
        crowdReportMessageText = v.findViewById(R.id.tvCrowdReportMessage);

        // Every inflation turns follow mode back on.
        followEnabled = true;

        if (atRoot) {
            FontManager.applyFontsToViews(getContext(), (ViewGroup) v);
            initViews();
            refreshPanels(true);
            initListeners();
        }

        return v;
    }

    /**
     * Treats the fragment's context as MainActivity2. The returned map view can be null, and
     * several callers check for that.
     */
    public final MapView getMap() {
        return ((MainActivity2) getContext()).getMapView();
    }

    /**
     * Builds a point style from the current mode's marker bitmap, rotated by rotation degrees, at
     * size 55. The bitmap is decoded once per mode, and the rotation is stored in markerScale for
     * the change check in applyMarkerStyle.
     */
    public final PointStyle createMarkerStyle(float rotation) {
        if (markerBitmap == null) {
            if (nightMode)
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_night);
            else markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_day);
        }

        markerScale = rotation;

        Bitmap rotatedMarkerBitmap = BitmapHelper.rotateBitmap(markerBitmap, rotation);
        PointStyleBuilder builder = new PointStyleBuilder();
        builder.setBitmap(BitmapHelper.toCartoBitmap(rotatedMarkerBitmap));
        builder.setSize(55f);
        return builder.buildStyle();
    }

    /**
     * Replaces the marker instead of moving it: the old point is removed and a new one with the
     * given heading is added. It is synchronized because RouteTask calls it from its worker thread
     * while the main thread may call it too. A null position only removes the marker.
     */
    public final void updatePositionMarker(MapPos mapPos, float rotation) {
        synchronized (this) {
            if (positionMarker != null && routeDataSource != null)
                routeDataSource.remove(positionMarker);

            if (getMap() != null && mapPos != null) {
                positionMarker = new Point(mapPos, createMarkerStyle(rotation));
                routeDataSource.add(positionMarker);
            }
        }
    }

    /**
     * Creates the receiver only once, so the registration in onStart and the unregistration in
     * onStop refer to the same instance. Each broadcast names its action in an extra. Broadcasts
     * that arrive while the fragment is not ready are dropped.
     */
    public final void initReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getExtras().getString("action");
                    if (StringUtils.isNotEmpty(action) && isFragmentReady()) {
                        switch (action) {
                            case "setSpeed":
                                setSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "reroute":
                                // A reroute draws the first alternative (index 0) of the new route
                                // to the saved destination, with zoomToStart and adjustTilt true.
                                startRouteTask(intent.getExtras().getString("route"), 0, Preferences.getInstance(getContext()).getString(Screen.Navigator, "savedTo", null), true, true);
                                break;
                            case "distance":
                                setDistance(intent.getExtras().getInt("distance"));
                                break;
                            case "remainingTime":
                                setRemainingTime(intent.getExtras().getLong("time"));
                                break;
                            case "remainingDistance":
                                setRemainingDistance(intent.getExtras().getDouble("distance"));
                                break;
                            case "maxSpeed":
                                setMaxSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "setIcon":
                                setIconResource(intent.getExtras().getInt("resId"));
                                break;
                            case "nextLocation":
                                setNextLocationText(intent.getExtras().getString("location"));
                                // A new next location can mean the current line changed, so the
                                // list is synced again.
                                refreshLineList();
                                break;
                            case "location":
                                setLocationText(intent.getExtras().getString("location"));
                                break;
                            case "showSpeedCameraIcon":
                                showSpeedCamera();
                                break;
                            case "showMessage":
                                showMessage(
                                        intent.getExtras().getString("message"),
                                        intent.getExtras().getInt("duration"),
                                        intent.getExtras().getInt("delay"));
                                break;
                            case "message":
                                showFloatMessage(
                                        intent.getExtras().getString("message"),
                                        intent.getExtras().getBoolean("transparent"));
                                break;
                            case "stopNavigator":
                                // stopRequested makes repeated stop broadcasts act only once.
                                // Setting stopped first makes finishNavigation tear down instead
                                // of asking.
                                if (!stopRequested) {
                                    stopRequested = true;
                                    stopped = true;
                                    finishNavigation();
                                }
                                break;
                            case "setMapStatus":
                                // running average of the whole seconds between map updates, used to scale the camera animation
                                float speedUpFactor = (System.currentTimeMillis() - lastTime) / 1000L;
                                // Example: with animationFactor 2 and updateCount 1, a 3 s gap
                                // gives (2×1+3)/2 = 2.5 and updateCount becomes 2. A following 1 s
                                // gap gives (2.5×2+1)/3 = 2.0.
                                animationFactor = (animationFactor * updateCount + speedUpFactor) / ++updateCount;
                                lastTime = System.currentTimeMillis();

                                // Map updates pass factor 2, so the value handed to the camera is
                                // min(2 × animationFactor, 4). For example, 1.5 gives 3 and 2.5
                                // gives 4.
                                updateMapPosition(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")), intent.getExtras().getFloat("degree"), intent.getExtras().getFloat("markerDegree"), 2F, false);
                                break;
                            case "setDegree":
                                applyMarkerStyle(intent.getExtras().getFloat("degree"));
                                break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Rebuilds the marker bitmap only when the heading moved more than 2 degrees from the one it
     * was built with. For example, 90 to 92 keeps the style, while 90 to 93 rebuilds it.
     */
    public final void applyMarkerStyle(float degree) {
        if (positionMarker != null) {
            if (Math.abs(markerScale - degree) > 2)
                positionMarker.setStyle(createMarkerStyle(degree));
        }
    }

    /**
     * Records degree in the handler. When following, or when forced by start, it animates the
     * camera to mapPos at the speed-based zoom, with rotation degree and the current tilt.
     * Otherwise it only moves the marker. The marker heading is updated in both cases.
     */
    public final void updateMapPosition(MapPos mapPos, float degree, float markerDegree, float animationChangeFactor, boolean start) {
        if (getMap() != null && mapPos != null) {
            navigatorHandler.setDegree(degree);

            if (followEnabled || start) {
                // The animation value is capped at 4. A factor of 0, as refreshPanels passes,
                // gives 0.
                float mul = Math.min(animationChangeFactor * animationFactor, 4);
                getMap().setFocusAndZoom(mapPos, zoom, mul);
                getMap().setMapRotation(degree, 1.5F);
                getMap().setTilt(tilt, 1.5F);
            } else {
                if (positionMarker != null) {
                    positionMarker.setPos(mapPos);
                }
            }

            applyMarkerStyle(markerDegree);

        }
    }

    public final void refreshLineList() {
        if (lineDataList == null || lineDataList.size() == 0)
            return;

        if (currentLineIndex != navigatorHandler.getCurrentLineNumber() || listLayout.getChildCount() == 0) {
            currentLineIndex = navigatorHandler.currentLineNumber;
            listLayout.removeAllViews();
            for (int i = currentLineIndex + 2; i < lineDataList.size(); i++) {
                LineData data = lineDataList.get(i);
                addLineRow(data, i == lineDataList.size() - 1);
            }
        }
    }

    /**
     * Pushes each saved value from navigatorHandler into the panels and positions the camera with
     * factor 0. With updateRoute true, the route is redrawn from the saved route, index and
     * destination only when the saved route time differs from lastRouteTime.
     */
    public final void refreshPanels(boolean updateRoute) {
        navigatorHandler.load();
        setNextLocationText(navigatorHandler.nextLocation);
        setIconResource(navigatorHandler.icon);
        setDistance(navigatorHandler.distance);
        setRemainingDistance(navigatorHandler.remainingDistance);
        setRemainingTime(navigatorHandler.remainingTime);
        setMaxSpeed(navigatorHandler.maxSpeed);
        setSpeed(navigatorHandler.speed);
        setLocationText(navigatorHandler.location);
        updateMapPosition(navigatorHandler.pos, navigatorHandler.degree, navigatorHandler.markerDegree, 0f, false);
        navigatorHandler.load();
        refreshLineList();

        if (updateRoute && lastRouteTime != navigatorHandler.time) {
            startRouteTask(navigatorHandler.getRoute(), navigatorHandler.getIndex(), Preferences.getInstance(getContext()).getString(Screen.Navigator, "savedTo", null), true, true);
        }

        ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtDp(96);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtDp(56);
        }
    }

    /**
     * Wraps an angle into the range greater than -180 and up to 180. For example, 370 gives 10,
     * -190 gives 170, 200 gives -160, 180 stays 180 and 360 gives 0.
     */
    public final float normalizeAngle(float ang) {
        if (ang > 0) {
            while (ang > 360) {
                ang -= 360;
            }
        } else {
            while (ang < 0) {
                ang += 360;
            }
        }

        if (ang > 180)
            ang -= 360;

        return ang;
    }

    /**
     * Takes the distance to the next manoeuvre in metres. At 1000 or more it shows kilometres
     * rounded to one decimal with the kilometre unit, so 1530 shows as 1.5; below 1000 it shows
     * metres. At zero or less it hides both texts and plays the icon animation.
     */
    public final void setDistance(int distance) {
        navigatorHandler.setDistance(distance);

        if (distance > 0) {
            if (distanceText.getVisibility() == View.GONE) {
                distanceText.setVisibility(View.VISIBLE);
                distanceUnitText.setVisibility(View.VISIBLE);
            }

            if (distance >= 1000) {
                distanceText.setText(String.valueOf(NumberUtils.roundTo((double) distance / 1000D, 1)));
                distanceUnitText.setText("کیلومتر");
            } else {
                distanceText.setText(String.valueOf(distance));
                distanceUnitText.setText("متر");
            }
        } else {
            animateIcon();
            distanceUnitText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the R.anim.navigator_icon animation on the manoeuvre icon.
     */
    public final void animateIcon() {
        ViewAnimation animation = new ViewAnimation(getActivity(), iconView, R.anim.navigator_icon);
        animation.playAnimation();
    }

    /**
     * Takes kilometres. Above 1, the double is printed as it is, for example 12.4. At 1 or less it
     * prints whole metres, truncated, so 0.7569 gives 756 and exactly 1 gives 1000.
     */
    public final void setRemainingDistance(double km) {
        navigatorHandler.setRemainingDistance(km);
        if (km > 1) {
            remainingDistanceText.setText(String.format("%s کیلومتر", km));
        } else {
            remainingDistanceText.setText(String.format("%d متر", (int) (km * 1000)));
        }
    }

    /**
     * Shows the remaining duration, and an arrival clock time equal to now plus seconds, read as
     * hour of day and minute.
     */
    public final void setRemainingTime(long seconds) {
        navigatorHandler.setRemainingTime(seconds);

        remainingTimeText.setText(StringUtils.formatDuration(seconds));

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) seconds);
        timeText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }

    /**
     * An empty string leaves the previous next-location label in place.
     */
    public final void setNextLocationText(String location) {
        if (StringUtils.isNotEmpty(location)) {
            nextPositionText.setText(location);
        }
    }

    /**
     * -1 means no icon and keeps the current one. A failing resource id is logged instead of
     * thrown.
     */
    public final void setIconResource(int resId) {
        if (resId != -1) {
            try {
                iconView.setImageResource(resId);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Records the text in the handler. An empty string hides the label but keeps its space.
     */
    public final void setLocationText(String location) {
        navigatorHandler.setLocation(location);

        if (StringUtils.isNotEmpty(location)) {
            positionText.setVisibility(View.VISIBLE);
            positionText.setText(location);
        } else {
            positionText.setVisibility(View.INVISIBLE);
        }
    }

    private void onFollowClick(View v) {
        startFollowing();
    }

    /**
     * Flips and saves the mode, recolours the views, drops the cached marker bitmap and switches
     * the base map to the dark or light navigator layer. If a destination, a route and an index of
     * 0 or more are saved, the route is redrawn without moving the marker or camera. The new mode
     * chooses which line variants RouteTask draws, and the marker is then rebuilt from saved
     * state.
     */
    private void toggleNightMode(View v) {
        nightMode = !nightMode;
        Preferences.getInstance(getContext()).putBoolean(Screen.Navigator, "nightMode", nightMode);
        initViews();
        markerBitmap = null;
        navigatorHandler.load();

        MapLayers.selectLayerByNameWithFlags(getActivity(), ((MainActivity2) getActivity()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);
        String savedTo = Preferences.getInstance(getContext()).getString(Screen.Navigator, "savedTo", null);
        int savedIndex = navigatorHandler.getIndex();
        String savedRote = navigatorHandler.getRoute();

        if (StringUtils.isNotEmpty(savedTo)
                && StringUtils.isNotEmpty(savedRote)
                && savedIndex > -1) {
            startRouteTask(savedRote, savedIndex, savedTo, false, false);
            navigatorHandler.load();
            updatePositionMarker(navigatorHandler.pos, navigatorHandler.markerDegree);
        }
    }

    /**
     * The sound button opens the sound selector sheet.
     */
    private void openSupportSheet(View v) {
        SoundSelectorDialogFragment supportSheet = new SoundSelectorDialogFragment();
        supportSheet.show(getActivity().getSupportFragmentManager(), supportSheet.getTag());
    }

    /**
     * Shows the settings layout in a dialog with no title and a transparent window background. The
     * dialog closes on back or on a touch outside it.
     */
    private void onSettingsClick(View v) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // requestFeature has to be called before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_navigator_settings);
        View baseView = dialog.findViewById(R.id.vBase);
        FontManager.applyFontsToViews(getActivity(), (ViewGroup) baseView);

        dialog.show();
    }

    /**
     * Any touch clears the map fragment's pending re-centre, and a finger-down also leaves follow
     * mode. Returning false lets the map still handle the gesture.
     */
    private boolean onMapTouch(View v, MotionEvent event) {
        if (isFragmentReady()) {
            ((MainActivity2) getActivity()).getMapFragment().clearCenterPending();
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                disableFollowMode();
        }

        return false;
    }

    /**
     * While following, it keeps the marker at the camera's focus point on every map move.
     */
    private void onMapMoved(MapView mapView) {
        if (followEnabled) {
            if (positionMarker != null)
                positionMarker.setPos(mapView.getFocusPos());
        }
    }

    /**
     * Tapping the header toggles the turn list. The list opens only if refreshLineList produced at
     * least one row; otherwise the list button stays visible.
     */
    private void toggleListVisibility(View v) {
        if (listView.isShown()) {
            listView.setVisibility(View.GONE);
            listButton.setVisibility(View.VISIBLE);
        } else {
            refreshLineList();

            listView.setVisibility(listLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            listButton.setVisibility(listLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Opens the crowd report sheet with the navigator's position, the tracker's last position, the
     * speed and the degree. Both positions are required; without them a toast reports that the
     * position was not found.
     */
    private void onCrowdReportClick(View v) {
        CrowdReportBottomSheet bottomSheetFragment = new CrowdReportBottomSheet();

        LocationTracker tracker = LocationTracker.getInstance(getContext(), MapView.webMercatorProjection);
        Bundle bundle = new Bundle();
        if (navigatorHandler.getPos() != null && tracker.getLastPosition() != null) {
            bundle.putBundle(
                    "SEND_DATA_BUNDLE_TAG",
                    CrowdReportArgs.create(navigatorHandler.getPos().getX(), navigatorHandler.getPos().getY(), tracker.getLastPosition().getX(), tracker.getLastPosition().getY(), navigatorHandler.getSpeed(), navigatorHandler.getDegree())
            );
            bottomSheetFragment.setArguments(bundle);

            bottomSheetFragment.show(getChildFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
        } else {
            Toast.makeText(getContext(), "موقعیت یافت نشد.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the camera icon and schedules its own hide 7 s later. When a second alert comes within
     * 7 s, the first scheduled hide still hides the icon.
     */
    public final void showSpeedCamera() {
        speedCameraIcon.setVisibility(View.VISIBLE);
        new Handler().postDelayed(this::hideSpeedCamera, 7000);
    }

    private void hideSpeedCamera() {
        speedCameraIcon.setVisibility(View.GONE);
    }

    /**
     * Sets the message text and animates it in with the given duration, to 48 dp in landscape or
     * 88 dp otherwise. When the show completes, it waits delay ms and then animates the message
     * out with the same duration.
     */
    public final void showMessage(String message, int duration, int delay) {
        messageText.setText(message);
        DimenUtils.showAnimated(
                messageText,
                duration,
                DimenUtils.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        48F : 88F),
                () -> new Handler().postDelayed(() -> hideMessage(duration), delay)
        );
    }

    private void hideMessage(int duration) {
        DimenUtils.hideAnimated(messageText, duration);
    }

    /**
     * An empty message hides the floating text. transparent shows it at 60% opacity.
     */
    public final void showFloatMessage(String message, boolean transparent) {
        if (StringUtils.isNotEmpty(message)) {
            floatMessageText.setVisibility(View.VISIBLE);
            floatMessageText.setText(message);
            floatMessageText.setAlpha(transparent ? 0.6F : 1F);
        } else {
            floatMessageText.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the crowd report confirmation in with duration 300 and size 64 dp, and hides it 1.5
     * s after the show finishes.
     */
    public void showCrowdReportMessage() {
        DimenUtils.showAnimated(
                crowdReportMessageView,
                300,
                DimenUtils.dpToPx(getActivity(), 64F),
                () -> new Handler().postDelayed(this::hideCrowdReportMessage, 1500L));
    }

    private void hideCrowdReportMessage() {
        DimenUtils.hideAnimated(crowdReportMessageView, 300);
    }

    /**
     * Records the speed and picks camera tilt and zoom by band: above 100 gives 35 and 16, 91–100
     * gives 35 and 16.5, 71–90 gives 35 and 17, 51–70 gives 37.5 and 17.5, 31–50 gives 40 and 18,
     * 11–30 gives 42.5 and 18.5, and anything else gives 45 and 19. The new values take effect at
     * the next updateMapPosition.
     */
    public final void setSpeed(int speed) {
        navigatorHandler.setSpeed(speed);
        if (speed > 100) {
            tilt = 35;
            zoom = 16;
        } else if (speed > 90) {
            tilt = 35;
            zoom = 16.5F;
        } else if (speed > 70) {
            tilt = 35;
            zoom = 17;
        } else if (speed > 50) {
            tilt = 37.5F;
            zoom = 17.5F;
        } else if (speed > 30) {
            tilt = 40;
            zoom = 18;
        } else if (speed > 10) {
            tilt = 42.5F;
            zoom = 18.5F;
        } else {
            tilt = 45;
            zoom = 19;
        }


        // Speeds from 1 to 9 show a below-ten label. Zero and negative values are printed as
        // numbers.
        if (speed < 10 && speed != 0) {
            speedText.setText("< ۱۰");
        } else {
            speedText.setText(String.valueOf(speed));
        }

        // Above the limit, the limit badge appears and the gauge switches to the over-limit
        // colour. At or under the limit the badge is hidden.
        maxSpeedText.setVisibility(speed > maxSpeed ? View.VISIBLE : View.GONE);
        speedProgress.setProgress(speed);

        if (speed > maxSpeed) {
            speedProgress.setColor(getResources().getColor(R.color.navigator_over_max_speed));
        } else {
            speedProgress.setColor(getResources().getColor(R.color.navigator_progress));
        }
    }

    /**
     * The gauge's maximum is the limit itself, so the gauge is full exactly at the limit.
     */
    public final void setMaxSpeed(int speed) {
        navigatorHandler.setMaxSpeed(speed);

        this.maxSpeed = speed;
        speedProgress.setMaxProgress(speed);
        maxSpeedText.setText(String.valueOf(speed));
    }

    /**
     * fitPosition and followLastLocation become the task's zoomToStart and adjustTilt. The current
     * nightMode is passed as its addAlternativeRoute flag.
     */
    public final void startRouteTask(String route, int index, String to, boolean fitPosition, boolean followLastLocation) {
        // Marks the saved route time as drawn, so refreshPanels does not redraw the same route.
        lastRouteTime = navigatorHandler.getTime();
        // A route task still drawing an earlier route is cancelled: it stops drawing and listing.
        if (routeTask != null)
            routeTask.cancel(false);
        routeTask = new RouteTask(route, index, to, fitPosition, followLastLocation, nightMode);
        routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With stopped false, it only shows the stop dialog, and both dialog buttons set stopped and
     * call back in. With stopped true, it deletes each zone, balloon and route source that exists.
     * Then, if the fragment is still ready, it restores the map's normal controls, offset, tilt,
     * rotation, window and base layer, and sends CLOSE_NAVIGATOR through the activity.
     */
    public final void finishNavigation() {
        if (stopped) {
            if (trafficZoneSource != null) {
                trafficZoneSource.removeAll(trafficZoneSource.getAll());
                trafficZoneSource.delete();
            }

            if (oddEvenSource != null) {
                oddEvenSource.removeAll(oddEvenSource.getAll());
                oddEvenSource.delete();
            }

            if (balloonSmallSource != null) {
                balloonSmallSource.removeAll(balloonSmallSource.getAll());
                balloonSmallSource.delete();
            }

            if (balloonLargeSource != null) {
                balloonLargeSource.removeAll(balloonLargeSource.getAll());
                balloonLargeSource.delete();
            }

            if (balloonMediumSource != null) {
                balloonMediumSource.removeAll(balloonMediumSource.getAll());
                balloonMediumSource.delete();
            }

            // routeDataSource is created in createView and only replaced afterwards, so unlike the
            // other sources it needs no null check.
            routeDataSource.removeAll(routeDataSource.getAll());
            routeDataSource.delete();

            if (isFragmentReady()) {
                try {
                    // Puts the focus point back at the centre, undoing updateMapOffset.
                    getMap().getOptions().setFocusPointOffset(new ScreenPos(0, 0));

                    ((MainActivity2) getActivity()).getMapFragment().showUserLayer();
                    ((MainActivity2) getActivity()).getMapFragment().showGpsButton();
                    ((MainActivity2) getActivity()).getMapFragment().updateZoomVisibility();
                    ((MainActivity2) getActivity()).getMapFragment().updateTiltVisibility();
                    ((MainActivity2) getActivity()).resetMapState();

                    ((MainActivity2) getActivity()).getMapFragment().getMap().setTilt(90, 0);
                    ((MainActivity2) getActivity()).getMapFragment().getMap().setMapRotation(0, 0);

                    DimenUtils.clearNavigatorWindow(getActivity().getWindow());

                    // Restores the base layer that initNavigatorState saved.
                    MapLayers.addLayerByNameWithFlags(getActivity(), ((MainActivity2) getActivity()).getMapView(), mapKey, true, false);

                    ((MainActivity2) getActivity()).dispatchIntentTo(NavigatorFragment.class.getName(), new Intent("CLOSE_NAVIGATOR"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Asks whether routing should stop. The background button closes the screen and leaves
            // the service running; the stop button also stops the service.
            InputDialog dialog = new InputDialog(
                    getActivity(),
                    null,
                    "آیا مسیریابی متوقف شود؟",
                    null,
                    null,
                    new InputDialog.DialogButton("مسیریابی در پس\u200cزمینه", R.color.theme_color, new InputDialog.DialogActionTask() {
                        @Override
                        public void run() {
                            // Background choice: records it in preferences and leaves the
                            // navigator service running.
                            Preferences.getInstance(NavigatorFragment.this.getContext()).putBoolean(Screen.Navigator, "navigatorRunInBackground", true);
                            getDialog().dismiss();
                            stopped = true;
                            finishNavigation();
                        }
                    }),
                    new InputDialog.DialogButton("توقف", new InputDialog.DialogActionTask() {
                        @Override
                        public void run() {
                            // Stop choice: stops the service, and sets stopRequested so a later
                            // stopNavigator broadcast does not finish the screen a second time.
                            Preferences.getInstance(NavigatorFragment.this.getContext()).putBoolean(Screen.Navigator, "navigatorRunInBackground", false);
                            NavigatorServiceUtils.stopNavigator(getActivity());
                            getDialog().dismiss();
                            stopped = true;
                            stopRequested = true;
                            finishNavigation();
                        }
                    }),
                    null
            );
        }
    }

    /**
     * Prepares the map for navigation. It replaces OdMatrixClient's shared request counter with a
     * new zero counter and applies the focus offset. It hides the user layer, GPS, zoom and tilt
     * controls and the update banner, then saves the current base layer key before adding the
     * navigator layer. Any failure is logged, and the remaining steps are skipped.
     */
    public final void initNavigatorState() {
        try {
            OdMatrixClient.requestCounter = new AtomicInteger(0);
            updateMapOffset();
            ((MainActivity2) getActivity()).getMapFragment().hideUserLayer();
            ((MainActivity2) getActivity()).getMapFragment().hideGpsButton();
            ((MainActivity2) getActivity()).getMapFragment().hideZoomControls();
            ((MainActivity2) getActivity()).getMapFragment().hideTiltControls();
            ((MainActivity2) getActivity()).hideUpdateBanner();

            DimenUtils.applyNavigatorWindow(getActivity().getWindow());

            mapKey = ((MainActivity2) getActivity()).getCurrentLayer().key;
            MapLayers.addLayerByNameWithFlags(getActivity(), ((MainActivity2) getActivity()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row to the turn list; lines with an empty name are skipped. The last row gets the
     * end icon instead of the line's own icon.
     */
    public final void addLineRow(LineData data, boolean last) {
        if (StringUtils.isNotEmpty(data.getLineName())) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.float_navigator_frament_row, null, false);
            FontManager.applyFontsToViews(getActivity(), (ViewGroup) view);

            // The colour is chosen from the child count before the row is added: the first row
            // uses row_a, the second row_b, and so on.
            view.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ? getResources().getColor(R.color.navigator_list_row_a) :
                    getResources().getColor(R.color.navigator_list_row_b));

            ImageView icon = view.findViewById(R.id.ivIcon);
            TextView distanceUnit = view.findViewById(R.id.tvDistanceUnit);
            TextView distanceText = view.findViewById(R.id.tvDistance);
            TextView titleText = view.findViewById(R.id.tvTitle);


            if (last) {
                icon.setImageResource(R.drawable.ic_end);
            } else {
                icon.setImageResource(data.getIconResId());
            }

            titleText.setText(data.getLineName());

            // The distance is rounded up to whole metres, then formatted by size band.
            int distanceNumber = (int) Math.ceil(data.getLineDistance());
            // At 1000 m or more it shows kilometres to one decimal and drops a trailing .0, so
            // 2000 shows as 2.
            if (distanceNumber >= 1000) {
                double value = NumberUtils.roundTo((double) distanceNumber / 1000D, 1);
                if (value - (int) value == 0) {
                    distanceText.setText(String.valueOf((int) value));
                } else {
                    distanceText.setText(String.valueOf(value));
                }
                distanceUnit.setText("کیلومتر");
            } else if (distanceNumber >= 100) {
                int roundRemind = distanceNumber % 100;
                int round0 = (int) (Math.round((double) distanceNumber / 100D) * 100);
                if (roundRemind >= 50 && roundRemind < 75) {
                    round0 -= 50;
                } else if (roundRemind < 50 && roundRemind > 25) {
                    round0 += 50;
                }

                distanceText.setText(String.valueOf(round0));
                distanceUnit.setText("متر");
            } else {
                // Under 100 m it rounds to the nearest 10, with halves going up, so 45 gives 50.
                distanceText.setText(String.valueOf(((int) (Math.round((double) distanceNumber / 10D) * 10))));
                distanceUnit.setText("متر");
            }

            listLayout.addView(view);
        }
    }

    /**
     * Starts the zone task and the balloon task in parallel on the shared thread pool.
     */
    public final void loadMapLayers() {
        new ZoneLayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new BalloonLayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "traffic_zone", "odd_even");
    }

    /**
     * Shifts the map's focus point vertically by half the screen height minus 165 dp, or 150 dp in
     * landscape. For example, a 2000 px tall screen at density 3 gives 1000 − 495 = 505, so the
     * offset is (0, −505).
     */
    public final void updateMapOffset() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float halfDisplay = displayMetrics.heightPixels / 2.0F;

        float value = DimenUtils.dpToPx(getActivity(),
                getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 165F : 150F);

        getMap().getOptions().setFocusPointOffset(new ScreenPos(0, -1 * (halfDisplay - value)));
    }

    /**
     * Draws one route alternative and builds its LineData list. onPreExecute clears the previous
     * drawing on the main thread. doInBackground parses the route and adds map elements, checking
     * for cancellation between sections. onPostExecute refreshes the panels and the list.
     */
    public class RouteTask extends AsyncTask<Void, LineData, Void> {
        public String route;
        public int routeIndex;
        public String destination;
        public boolean zoomToStart;
        public boolean useAlternative;
        public boolean adjustTilt;

        /**
         * The parameter order differs from the field order: the fifth argument fills adjustTilt
         * and the sixth fills useAlternative.
         */
        public RouteTask(String route, int index, String destination, boolean zoomToStart, boolean adjustTilt, boolean addAlternativeRoute) {
            this.route = route;
            this.routeIndex = index;
            this.destination = destination;
            this.zoomToStart = zoomToStart;
            this.useAlternative = addAlternativeRoute;
            this.adjustTilt = adjustTilt;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (lineDataList != null) {
                lineDataList.clear();
            }

            lineDataList = null;
            lineDataList = new ArrayList<>();

            // The previous route source is emptied and deleted, together with every marker it
            // held. A new source then goes onto the map as a new layer.
            routeDataSource.removeAll(routeDataSource.getAll());
            routeDataSource.delete();
            routeDataSource = new LocalVectorDataSource(MapView.webMercatorProjection);
            try {
                if (getMap() != null && getMap().getLayers() != null)
                    getMap().getHelper().addLayer(new VectorLayer(routeDataSource));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The list rows are cleared immediately. Because the child count is then zero, the
            // next refreshLineList rebuilds them.
            listLayout.removeAllViews();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (StringUtils.isNotEmpty(route)) {
                    // Parses the stored JSON as a car route. An empty route draws nothing.
                    RouteDetails routeDetails = RoutingUtils.parseRouteResponse(getActivity(), new JSONObject(route), RoutingUtils.RoutingType.ROUTING_TYPE_CAR);
                    if (routeDetails != null && routeDetails.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 0) {
                        List<List<RouteSection2>> routeInstructions = routeDetails.getRouteInstructions();

                        // Requires at least two sections in the chosen alternative. The first
                        // marker of the last section gets the destination flag style.
                        if (routeInstructions.get(routeIndex).size() > 1 && routeInstructions.get(routeIndex).get(routeInstructions.get(routeIndex).size() - 1).getMarkers() != null) {
                            MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
                            styleBuilder.setSize(16f);
                            styleBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navigator_destination_flag)));
                            com.rallevia.vectorelements.Marker marker = routeInstructions.get(routeIndex).get(routeInstructions.get(routeIndex).size() - 1).getMarkers().get(0);
                            marker.setStyle(styleBuilder.buildStyle());
                            routeDataSource.add(marker);
                        }

                        // First pass: adds each section's outer line, which is the outline line
                        // when useAlternative is true and the shadow line otherwise. Sections
                        // without an outline line are skipped.
                        for (int i = 0; i < routeInstructions.get(routeIndex).size() && !isCancelled(); i++) {
                            if (routeInstructions.get(routeIndex).get(i).getOutlineLine() != null) {
                                com.rallevia.vectorelements.Line line = useAlternative ? routeInstructions.get(routeIndex).get(i).getOutlineLine() : routeInstructions.get(routeIndex).get(i).getShadowLine();
                                routeDataSource.add(line);
                            }
                        }

                        // Second pass: adds the inner lines after all the outer ones. These are
                        // secondary lines when useAlternative is true and highlight lines
                        // otherwise.
                        for (int i = 0; i < routeInstructions.get(routeIndex).size() && !isCancelled(); i++) {
                            if (routeInstructions.get(routeIndex).get(i).getSecondaryLine() != null) {
                                com.rallevia.vectorelements.Line line = useAlternative ? routeInstructions.get(routeIndex).get(i).
                                        getSecondaryLine() : routeInstructions.get(routeIndex).get(i).getHighlightLine();
                                routeDataSource.add(line);

                                // Only lines with two or more points become LineData entries and
                                // get speed camera markers.
                                if (line.getPoses().size() > 1) {
                                    LineData data = new LineData(i, line, routeDetails.getRouteInstructions().get(routeIndex), destination);
                                    publishProgress(data);

                                    try {
                                        data.sortSpeedCameraByDistance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Adds one speed camera marker per position, each with its own
                                    // style of size 18.
                                    for (MapPos pos : data.getSpeedCamera()) {
                                        MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
                                        styleBuilder.setSize(18f);
                                        styleBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_speed_camera)));
                                        Marker speedCameraMarker = new Marker(pos, styleBuilder.buildStyle());
                                        routeDataSource.add(speedCameraMarker);
                                    }

                                    // Runs once per task, at the first qualifying line: the marker
                                    // moves to that line's first point with the line's initial
                                    // heading.
                                    if (zoomToStart) {
                                        zoomToStart = false;
                                        updatePositionMarker(data.getFirstPoint(), data.getLineFirstDegree());
                                    }

                                    if (adjustTilt) {
                                        adjustTilt = false;
                                        // The camera heading is 180 plus the negated and wrapped
                                        // tangent angle at the first point; a tangent of 30 gives
                                        // 180 − 30 = 150. updateMapPosition moves the camera only
                                        // when follow mode is on.
                                        float degree = normalizeAngle(-data.getTangentDegree(data.getFirstPoint()));
                                        updateMapPosition(data.getFirstPoint(), 180 + degree, data.getLineFirstDegree(), .2F, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        public void onProgressUpdate(LineData... values) {
            // Lines are appended in publish order, which is section order, on the main thread; a
            // cancelled task's lines belong to an earlier route.
            if (!isCancelled())
                lineDataList.add(values[0]);
        }

        /**
         * refreshPanels(false) refills the list from the new lineDataList without starting another
         * route task. The list background continues the alternating row colours after the last
         * row.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            if (isFragmentReady()) {
                refreshPanels(false);
                listView.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ? getResources().getColor(R.color.navigator_list_row_a) :
                        getResources().getColor(R.color.navigator_list_row_b));
            }
        }
    }

}
