/*
 * Shows one bus line in a map detail sheet: its stations in route order with the two closest to a
 * source point highlighted, live vehicle markers, and an action for another line that has the same
 * line number. loadBusLine or restoreArguments sets up a busLine placeholder and starts
 * BusLineLoadTask, which reads the line and its stations from the local spatial database and then
 * calls renderBusLine on the main thread. Both also start a 20-second timer that refetches vehicle
 * positions through GpsApi. renderBusLine builds one row per station and then starts
 * NearbyLinesTask. The timer and request subscriptions are shared fields that startRefreshTimer
 * and onDismiss cancel.
 */
package detail;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallevia.core.MapPos;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;

import app.feature.BusLine;
import app.feature.MapFeature;
import app.model2.MachineLocation;
import app.mapui.MapDetailSheet;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.BitmapHelper;
import app.util2.GeoUtils;
import app.util2.StringUtils;
import database.DatabaseHelper;
import rx.Subscription;
import gps.GpsApi;
import app.image.BitmapUtils2;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;

public class BusLineFragment extends MapDetailSheet {

    /**
     * Holds the line id and number before loading; BusLineLoadTask replaces it with the row read
     * from BUS_LINES and fills its stationItems.
     */
    public BottomSheetLayoutBusItem busLine;

    /**
     * Point the station distances are measured from; when it is null, renderBusLine skips the
     * nearest-station search.
     */
    public MapPos sourcePos;
    /**
     * Row views created by renderBusLine, one per station in route order; resetLayout empties it.
     */
    public List<View> stationViews;
    /**
     * Current GpsApi vehicle-location request; it is cancelled before each new one, so only one is
     * in flight.
     */
    public Subscription linesRequest;
    /**
     * Interval subscription that drives loadLines; it is cancelled on dismiss and whenever a new
     * timer starts.
     */
    public Subscription refreshTimer;
    /**
     * Vehicle marker styles built in restoreArguments: liveStyle for vehicles without the
     * accessibility flag, disabledLiveStyle for vehicles with it.
     */
    public MarkerStyle liveStyle;
    public MarkerStyle disabledLiveStyle;

    /**
     * Opens the station on the main map as a search result of type busstations, built from the
     * item's id and position; the clicked view is not used.
     */
    private void onStationClicked(BottomSheetLayoutBusStationItem busStationItem, View view) {
        MapFeature mapFeature = new MapFeature(busStationItem.id, busStationItem.pos, "", "", "busstations", "");
        ((MainActivity2) getActivity()).getMapFragment().showSearchResult(mapFeature);
    }

    /**
     * Replaces the map's markers with one clickable marker per vehicle, passing its machine id,
     * this line's id as text and its accessibility flag.
     */
    private void showAccessibilityMarkers(List<MachineLocation> machineLocationList) {
        // The result arrives asynchronously, so nothing is drawn once the sheet is detached from
        // its activity.
        if (isAttached()) {
            ((MainActivity2) getActivity()).getMapFragment().clearPois();

            // clearPois has already run, so each refresh replaces the previous positions instead
            // of piling up markers.
            for (MachineLocation m : machineLocationList) {

                if (!m.is_accessibility) {
                    ((MainActivity2) getActivity()).getMapFragment().addClickableMarker(new MapPos(m.x, m.y),
                            liveStyle, m.machineId, String.valueOf(busLine.id), m.is_accessibility);
                } else {
                    ((MainActivity2) getActivity()).getMapFragment().addClickableMarker(new MapPos(m.x, m.y),
                            disabledLiveStyle, m.machineId, String.valueOf(busLine.id), m.is_accessibility);
                }
            }
        }
    }

    /**
     * Fetches current vehicle positions for this line; the timer tick value i is ignored. Any
     * request still running is cancelled first, so a slow response cannot draw over a newer one.
     */
    private void loadLines(Long i) {
        if (linesRequest != null && !linesRequest.isUnsubscribed()) {
            linesRequest.unsubscribe();
        }
        GpsApi gpsApi = DatabaseHelper.getGpsApi();
        // The line number text must parse as a double, and the second argument is "true" for an
        // even line id and "false" for an odd one (id 42 sends "true"). The call runs on the io
        // scheduler and delivers markers on the main thread.
        linesRequest = gpsApi
                .getBusLocations(Double.valueOf(busLine.lineNumber),
                        busLine.id % 2 == 0 ? "true" : "false"
                )
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAccessibilityMarkers, throwable -> {
                    // Failures are only printed; the next timer tick calls loadLines again.
                    throwable.printStackTrace();
                });
    }


    /**
     * Stops the refresh timer and any pending request before the sheet goes away, so no later
     * result adds vehicle markers, then clears the floating map's POI layer if still attached.
     */
    @Override
    public void onDismiss() {
        if (refreshTimer != null && !refreshTimer.isUnsubscribed()) {
            refreshTimer.unsubscribe();
        }

        if (linesRequest != null && !linesRequest.isUnsubscribed()) {
            linesRequest.unsubscribe();
        }

        if (isAttached()) {
            getFloatMapFragment().clearPoiLayer();
        }
        super.onDismiss();
    }


    /**
     * Inflates one station row: rlDash gets 34 dp of extra padding above the first station and
     * below the last, the subtitle lists the station's lines, and a click opens the station on the
     * map.
     */
    public final View createStationView(BottomSheetLayoutBusStationItem busStationItem, boolean isFirst, boolean isLast, boolean nearest, boolean secondNearest) {
        LayoutInflater li = LayoutInflater.from(getContext());
        View v = li.inflate(R.layout.bsl_bus_station_item, null);
        RelativeLayout rlDash = (RelativeLayout) v.findViewById(R.id.rlDash);
        if (isFirst) {
            rlDash.setPadding(0, DimenUtils.dpToPx(getContext(), 34), 0, 0);
        }
        // When a station is both first and last, this call replaces the top padding set above,
        // because setPadding sets all four sides.
        if (isLast) {
            rlDash.setPadding(0, 0, 0, DimenUtils.dpToPx(getContext(), 34));
        }
        LinearLayout llBase = (LinearLayout) v.findViewById(R.id.llBase);
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        TextView tvSubTitle = v.findViewById(R.id.tvSubTitle);
        TextView tvDistance = v.findViewById(R.id.tvDistance);
        ImageButton ibLoadStation = v.findViewById(R.id.ibLoadStation);
        // Stores the load button as the row view's tag, so code holding only the row can reach the
        // button.
        v.setTag(ibLoadStation);
        tvTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        tvSubTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        tvDistance.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        ibLoadStation.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        tvTitle.setText(busStationItem.title);
        tvSubTitle.setText("خطوط: " + busStationItem.lines);
        // Only the two closest stations show a distance and get a colored background: green for
        // the nearest, blue for the second.
        if (nearest || secondNearest) {
            tvDistance.setVisibility(View.VISIBLE);
            // Without a source position there is nothing to measure from, so the distance view
            // made visible above is hidden again.
            if (sourcePos != null) {
                tvDistance.setText(app.util2.StringUtils.formatDistance((double) GeoUtils.haversineDistance(busStationItem.pos, sourcePos)));
            } else {
                tvDistance.setVisibility(View.GONE);
            }

            if (nearest) {
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            } else if (secondNearest) {
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));
            }
        }
        // The lambda captures this item, so each row opens its own station.
        v.setOnClickListener(view -> onStationClicked(busStationItem, view));
        return v;
    }

    /**
     * Shows a line without fragment arguments: it clears the current rows, starts the database
     * load from a fresh placeholder and restarts the vehicle refresh.
     */
    public void loadBusLine(final long id, final String lineNumber, MapPos sourcePos) {
        resetLayout();
        busLine = new BottomSheetLayoutBusItem();
        busLine.id = id;
        busLine.lineNumber = lineNumber;
        this.sourcePos = sourcePos;
        new BusLineLoadTask(busLine.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startRefreshTimer();
    }

    public long getBusLineId() {
        return busLine.id;
    }

    /**
     * Fills the sheet after BusLineLoadTask finishes; it needs lineNumber and detail to be set, so
     * a load that left detail null closes the sheet instead.
     */
    public final void renderBusLine() {
        // A result that arrives after the sheet has left its activity closes the sheet instead of
        // drawing.
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }
        if (busLine != null && busLine.lineNumber != null && busLine.detail != null) {
            if (StringUtils.isNotEmpty(busLine.lineNumber)) {
                setHeader1Colored("خط " + busLine.lineNumber, R.color.cyan, R.color.white);
            }
            if (StringUtils.isNotEmpty(busLine.detail)) {
                setHeader2Colored(busLine.detail, R.color.text, R.color.white);
            }
            // With two or more stations, the subtitle set from detail is replaced by the first and
            // last station titles, e.g. "A/B" for a route from A to B.
            if (busLine.stationItems.size() > 1) {
                setHeader2Colored(busLine.stationItems.get(0).title + "/" + busLine.stationItems.get(busLine.stationItems.size() - 1).title, R.color.text, R.color.white);
            }
            setIconDrawableTinted(getResources().getDrawable(R.drawable.ic_bus_line), R.color.cyan, R.color.white);
            stationViews = new ArrayList<>();

            // Station ids, not list indexes, of the closest and second-closest stations; both stay
            // 0 when there is no source position.
            int pivot = 0;
            int secondPivot = 0;


            if (sourcePos != null) {
                double distance = Double.MAX_VALUE;
                double secondDistance = Double.MAX_VALUE;
                // pivot ends as the closest station, secondPivot as the second-closest one
                for (BottomSheetLayoutBusStationItem busStationItem : busLine.stationItems) {
                    double tempDistance = GeoUtils.haversineDistance(busStationItem.pos, sourcePos);
                    // For distances 500, 300, 400, 100 in route order, pivot is the fourth station
                    // and secondPivot the second one; a station exactly at the source stays pivot.
                    if (tempDistance < distance) {
                        secondPivot = pivot;
                        secondDistance = distance;
                        pivot = busStationItem.id;
                        distance = tempDistance;
                    } else if (tempDistance < secondDistance) {
                        secondPivot = busStationItem.id;
                        secondDistance = tempDistance;
                    }
                }
            }
            // Every station row gets a fixed height of 80 dp.
            int height = DimenUtils.dpToPx(getContext(), 80);

            for (int i = 0; i < busLine.stationItems.size(); i++) {
                BottomSheetLayoutBusStationItem busStationItem = busLine.stationItems.get(i);
                // The first and last flags come from the position in route order, and the
                // highlight flags from matching the pivot ids.
                stationViews.add(addViewToBaseWithParams(createStationView(busStationItem, i == 0, i == busLine.stationItems.size() - 1, busStationItem.id == pivot, busStationItem.id == secondPivot),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)));
            }
            // Tag views are added after all station rows.
            for (int i = 0; i < busLine.tagItems.size(); i++) {
                addTagView(busLine.tagItems.get(i));
            }

            // Starts the search for another line with the same number; its result adds an action
            // button and draws that line.
            new NearbyLinesTask(busLine.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            addPeekHeight(200);
            reloadPeekSize();
        } else {
            closeBottomSheet();
        }
    }

    /**
     * Cancels any running timer and request, so repeated calls never leave two timers, then starts
     * an interval that emits at once and every 20 seconds after, with each tick calling loadLines.
     * Observable.interval runs on RxJava's computation scheduler by default, and loadLines moves
     * the network call to io.
     */
    public final void startRefreshTimer() {
        if (refreshTimer != null && !refreshTimer.isUnsubscribed()) {
            refreshTimer.unsubscribe();
        }

        if (linesRequest != null && !linesRequest.isUnsubscribed()) {
            linesRequest.unsubscribe();
        }
        refreshTimer = Observable.interval(0, 20, TimeUnit.SECONDS)
                .subscribe(this::loadLines);
    }


    /**
     * Rebuilds state from the fragment arguments: the line id from "bid" (default 0), the line
     * number from "ln" (default "0"), both vehicle marker styles and the source position. It then
     * starts the same load and refresh as loadBusLine.
     */
    @Override
    public void restoreArguments() {
        super.restoreArguments();
        busLine = new BottomSheetLayoutBusItem();
        busLine.id = getArguments().getLong("bid", 0);
        busLine.lineNumber = getArguments().getString("ln", "0");

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20f);
        markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapUtils2.drawableToBitmap(getResources().getDrawable(R.drawable.ic_bus_live))));
        // Vehicle markers stay visible even when they overlap other markers.
        markerStyleBuilder.setHideIfOverlapped(false);
        liveStyle = markerStyleBuilder.buildStyle();

        MarkerStyleBuilder disableMarkerStyleBuilder = new MarkerStyleBuilder();
        disableMarkerStyleBuilder.setSize(20f);
        disableMarkerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapUtils2.drawableToBitmap(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled))));
        disableMarkerStyleBuilder.setHideIfOverlapped(false);
        disabledLiveStyle = disableMarkerStyleBuilder.buildStyle();

        // A zero in either coordinate counts as no source, so a point with x = 0 and y = 5 is
        // dropped too.
        if (getArguments().getDouble("srx", 0) == 0
                || getArguments().getDouble("sry", 0) == 0) {
            sourcePos = null;
        } else {
            sourcePos = new MapPos(getArguments().getDouble("srx", 0), getArguments().getDouble("sry", 0));
        }
        new BusLineLoadTask(busLine.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startRefreshTimer();
    }

    /**
     * Reads one line and its ordered stations on the thread pool, showing the loading indicator
     * first and rendering afterwards on the main thread.
     */
    public class BusLineLoadTask extends AsyncTask<Void, Void, Void> {

        public long lineId;

        public BusLineLoadTask(long lineId) {
            this.lineId = lineId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                preparedStatement.setLong(1, lineId);
                SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                // busLine is replaced only when the id exists; otherwise the placeholder stays and
                // the stations below are added to it.
                if (rs.next()) {
                    busLine = new BottomSheetLayoutBusItem(rs);
                }
                // Stations are joined through STATION_LINE and sorted by its ORDER column, so
                // stationItems is in route order, which renderBusLine relies on for the first and
                // last rows and the header.
                PreparedStatement preparedStatement2 = connection.prepareStatement("SELECT BUS_STATIONS.* FROM BUS_STATIONS JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID WHERE STATION_LINE.LINE_ID = ? ORDER BY STATION_LINE.`ORDER` ASC");
                preparedStatement2.setLong(1, lineId);
                SpatialResultSet rs3 = preparedStatement2.executeQuery().unwrap(SpatialResultSet.class);
                while (rs3.next()) {
                    busLine.stationItems.add(new BottomSheetLayoutBusStationItem(rs3));
                }
                rs3.close();

                preparedStatement2.close();

                connection.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideLoading();
            renderBusLine();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

    }

    /**
     * Finds another BUS_LINES row with the same line number as lineId but a different id, and
     * offers it as an extra action on the sheet.
     */
    public class NearbyLinesTask extends AsyncTask<Void, Void, Boolean> {

        public long lineId;
        /**
         * Geometry of the found line, read from its geometry column.
         */
        public Geometry geometry;

        public NearbyLinesTask(long lineId) {
            this.lineId = lineId;
        }

        /**
         * Clears the map's markers and shows the found line as a search result, if the sheet is
         * still attached.
         */
        private void showResult(final BusLine busLine) {
            if (isAttached()) {
                ((MainActivity2) getActivity()).getMapFragment().clearPois();
                ((MainActivity2) getActivity()).getMapFragment().showSearchResult(busLine);
            }
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            boolean found = false;
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                // ?1 is an indexed parameter in H2, so the single setLong below fills both the
                // subquery's id and the excluded id. Only the first matching row is used.
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE LINE_NUMBER = (SELECT LINE_NUMBER FROM BUS_LINES WHERE ID = ?1) AND ID != ?1");
                preparedStatement.setLong(1, lineId);
                SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    // From here on, lineId holds the found line's id instead of the original one.
                    lineId = rs.getLong("ID");
                    geometry = rs.getGeometry("geometry");
                    found = true;
                }
                rs.close();
                preparedStatement.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return found;
        }

        @Override
        public void onPostExecute(Boolean found) {
            super.onPostExecute(found);
            // The action appears only while the sheet is attached and a row was found with a
            // positive id and a geometry.
            if (isAttached() && found && lineId > 0 && geometry != null) {
                // The found id is turned into text and back into an int for the BusLine's first
                // argument, while the displayed line number comes from this fragment's busLine.
                int lineNumber = StringUtils.toIntOrZero(String.valueOf(lineId));
                final BusLine busLine = new BusLine(lineNumber, null, geometry, "", "", "bus", "BUS", BusLineFragment.this.busLine.lineNumber);
                showMoreAction("مسیر برگشت", R.drawable.ic_supplement_line_white_18dp, () -> showResult(busLine));
                // The found line is also drawn on the floating map's POI layer when that layer
                // exists.
                if (getFloatMapFragment() != null && getFloatMapFragment().getPoiLayer() != null) {
                    busLine.addLinesWithDefaultColor(getFloatMapFragment().getPoiLayer());
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Also empties the station row list, so the next render starts from zero rows.
     */
    @Override
    public void resetLayout() {
        super.resetLayout();
        if (stationViews != null) {
            stationViews.clear();
        }
    }

}
