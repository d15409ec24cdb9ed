/*
 * Shows a bus stop in a map bottom sheet. setStopId or restoreArguments records the stop id, shows
 * the loading state and starts LoadStationTask. That task reads the stop's position, title,
 * accessibility flag and linked lines from the local spatial database on a pool thread, then hands
 * the result to showStation on the main thread. showStation fills the headers, adds one row per
 * line to busViews and, when online, asks the API for live times. showStationLines matches the
 * returned bus codes to rows by line number, and bindBusTimes writes each time. The "pos" entry
 * that showStation stores in sheetArguments is what onSheetStateChanged later uses to recenter the
 * map.
 */
package detail;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevia.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTagItem;

import database.DatabaseHelper;
import app.feature.BusLine;
import app.mapui.MapDetailSheet;
import app.model2.BusRoute;
import app.model2.BusStop;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.util.AppUtils;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

public class BusStationFragment extends MapDetailSheet {

    /**
     * Id of the stop on show; it keys both the local query and the live API request, and is 0 when
     * the arguments carry no "sid".
     */
    public int stopId;
    /**
     * One row per line, each tagged with its BottomSheetLayoutBusItem so showStationLines can find
     * a row by line number; restoreArguments creates the list, and showStation must not run before
     * that.
     */
    public List<View> busViews;

    // This method handles what happens when the user clicks a single bus line in the list.
    private void onBusItemClicked(BottomSheetLayoutBusItem item, View view) {
        // It tells the MainActivity to show this bus line with its geometry on the map.
        ((MainActivity2) getActivity()).getMapFragment().showSearchResult(new BusLine((int) item.id, null, item.lineGeom, "", "", "bus", "", item.lineNumber));
    }

    // This method handles what happens when the user clicks the "Directions" button.
    private void openDirections(BottomSheetLayoutBusStationItem station) {
        // It opens routing with the station's position and title.
        ((MainActivity2) getActivity()).openRouting(null, null, station.pos, station.title, false, true, true);
    }

    /**
     * Posting to a new Handler runs the tag's action after the click returns, on the looper of the
     * creating thread; a tag with no action does nothing.
     */
    public static void onTagClicked(BottomSheetLayoutTagItem item, View view) {
        if (item.action != null) {
            new Handler().post(item.action);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAttached()) {
            getFloatMapFragment().hideGpsButton();
        }
    }

    @Override
    public void onSheetStateChanged(int state) {
        super.onSheetStateChanged(state);

        // State 0 focuses the map on the stop at its current zoom; state 1 centers it with an
        // offset of peekHeight minus 56 dp so it stays above the peeked sheet. Any other state
        // leaves the map alone, and so does a missing "pos" (showStation has not succeeded yet).
        if (state == 0) {
            if (sheetArguments.get("pos") != null) {
                ((MainActivity2) getActivity()).getMapView().setFocusAndZoom((MapPos) sheetArguments.get("pos"), ((MainActivity2) getActivity()).getMapView()
                        .getZoom(), 0.5F);
            }
        } else if (state == 1) {
            if (sheetArguments.get("pos") != null) {
                centerOnPos((MapPos) sheetArguments.get("pos"), DimenUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }

    /**
     * Builds one line row and tags it with its item, so clicks and later time updates can find the
     * item again. Tags fill slots tvTag1 to tvTag6 in list order, and only the first six are used:
     * with 8 tags, tags 0 to 5 are shown and 6 and 7 are dropped. A null tag leaves its slot as
     * the layout defines it.
     */
    public final View createBusItemView(BottomSheetLayoutBusItem item) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_line_item, null);
        view.setTag(item);
        FontManager.applyFontsToViews(getContext(), (ViewGroup) view);

        final ImageView iconView = view.findViewById(R.id.ivIcon);
        final TextView title = view.findViewById(R.id.tvTitle);
        final TextView distText = view.findViewById(R.id.tvDetail);

        final TextView t1 = view.findViewById(R.id.tvTag1);
        final TextView t2 = view.findViewById(R.id.tvTag2);
        final TextView t3 = view.findViewById(R.id.tvTag3);
        final TextView t4 = view.findViewById(R.id.tvTag4);
        final TextView t5 = view.findViewById(R.id.tvTag5);
        final TextView t6 = view.findViewById(R.id.tvTag6);

        final int color = getResources().getColor(R.color.cyan);

        // SRC_ATOP tints the drawn icon pixels cyan while keeping the icon's shape.
        iconView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        //tag create
        if (item.tagItems.size() > 0) {
            for (int i = 0; i < Math.min(item.tagItems.size(), 6); i++) {
                if (item.tagItems.get(i) != null) {
                    switch (i) {
                        case 0:
                            bindTag(t1, item.tagItems.get(i));
                            break;
                        case 1:
                            bindTag(t2, item.tagItems.get(i));
                            break;
                        case 2:
                            bindTag(t3, item.tagItems.get(i));
                            break;
                        case 3:
                            bindTag(t4, item.tagItems.get(i));
                            break;
                        case 4:
                            bindTag(t5, item.tagItems.get(i));
                            break;
                        case 5:
                            bindTag(t6, item.tagItems.get(i));
                            break;
                    }
                }
            }
        }

        title.setText("خط " + item.lineNumber);
        // item.detail is only the first text; bindBusTimes may later replace it with a live time.
        distText.setText(item.detail);

        view.setOnClickListener((v) -> onBusItemClicked(item, v));

        return view;
    }

    /**
     * The old layout is cleared before the new id is stored and loaded, so the next showStation
     * builds on an empty sheet.
     */
    public void setStopId(int stopId) {
        resetLayout();

        this.stopId = stopId;
        showLoading();
        loadStation();
    }

    public int callNumber() {
        return stopId;
    }

    // This method fills the sheet with the station's name, icon and the bus lines passing through it.
    public final void showStation(BottomSheetLayoutBusStationItem station) {
        // The async load can finish after the fragment is detached; the sheet is closed rather
        // than touching views.
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }

        // LoadStationTask returns an item with null title and pos when the id has no row, and
        // returns null on an SQLException; both cases close the sheet.
        if (station == null || station.title == null || station.pos == null) {
            closeBottomSheet();
            return;
        }

        // Stored so onSheetStateChanged can recenter on the stop later.
        sheetArguments.put("pos", station.pos);

        // Set the station name as the header.
        setHeader1Colored("ایستگاه " + station.title, R.color.theme_color, R.color.white);
        setHeader2Colored("خطوط:", R.color.cyan, R.color.white);

        // Choose between the "Accessible" icon or the "Normal" bus icon.
        if (station.isAccessibility) {
            setIconDrawableColored(getResources().getDrawable(R.drawable.ic_bus_for_disabled), null, 1.0f);
        } else {
            setIconDrawableColored(getResources().getDrawable(R.drawable.ic_bus), null, 1.0f);
        }

        // Create and add views for each bus line passing through this station.
        String linesList = "";

        // Each line row gets a fixed height of 64 dp, converted to pixels for this screen.
        int height = DimenUtils.dpToPx(getContext(), 64.0f);
        for (int i = 0; i < station.busItems.size(); i++) {
            View view = createBusItemView(station.busItems.get(i));
            busViews.add(view);
            addViewToBaseWithParams(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

            linesList += station.busItems.get(i).lineNumber;
            if (i < station.busItems.size() - 1) {
                linesList += " - ";
            }
        }

        setSubHeader2Colored(linesList, R.color.dark_gray, R.color.white);

        hideLoading();

        // Grows the peek area by 200 before reloadPeekSize applies it, so the new rows show when
        // the sheet is peeked.
        addPeekHeight(200);
        reloadPeekSize();

        showMoreAction("مسیریابی", R.drawable.ic_directions_white_18dp, () -> openDirections(station));

        // If we are online, we try to download real-time arrival times for this specific station.
        if (AppUtils.isPingOnline(getActivity())) {
            // The request is keyed by the field stopId and answers asynchronously, which is why
            // the callback checks isAlive before touching views.
            DatabaseHelper.getApi().getStation(stopId).enqueue(new Callback<BusStop>() {
                @Override
                public void onResponse(Call<BusStop> call, Response<BusStop> response) {
                    // Live times are applied only when the fragment is still attached and the
                    // response holds at least one bus; otherwise the rows keep their local detail
                    // text.
                    if (isAlive(BusStationFragment.this) && response != null && response.body() != null && response.body().busList != null && response
                            .body()
                            .busList
                            .size() > 0) {
                        showStationLines(response.body(), station.title);
                    }
                }

                @Override
                public void onFailure(Call<BusStop> call, Throwable t) {
                    // A failed request is only logged, and the sheet keeps its offline content.
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Sets the code sub-header, then compares every route with every row. A route whose code
     * matches no row's lineNumber is ignored. If two routes share a code, the later one's times
     * overwrite the earlier.
     */
    public final void showStationLines(BusStop station, String title) {
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }

        if (station.name == null) {
            // Falls back to the locally loaded title when the API response has no name.
            station.name = title;
        }
        setSubHeader1Colored("کد: " + station.code, R.color.dark_gray, R.color.white);

        for (int i = 0; i < station.busList.size(); i++) {
            for (int j = 0; j < busViews.size(); j++) {
                if (busViews.get(j).getTag() == null || !(busViews.get(j).getTag() instanceof BottomSheetLayoutBusItem) || !((BottomSheetLayoutBusItem) busViews
                        .get(
                                j)
                        .getTag()).lineNumber
                        .equals(station.busList.get(i).code)) {
                    continue;
                }
                bindBusTimes(busViews.get(j), station.busList.get(i));
            }
        }
    }

    public final void loadStation() {
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting in
        // the serial default queue; the task captures stopId as it is at this call.
        new LoadStationTask(stopId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void bindTag(TextView t1, BottomSheetLayoutTagItem item) {
        t1.setVisibility(View.VISIBLE);
        t1.setText(item.text);
        // mutate() gives this view its own background drawable state, so the tint does not spread
        // to other views that share the same drawable.
        t1.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);

        t1.setOnClickListener((v) -> onTagClicked(item, v));
    }

    // This method shows the departure or arrival time of a bus line in its list item.
    public final void bindBusTimes(View view, BusRoute arrivalItem) {
        // Departure wins over arrival when both are set; if neither is set, text stays null and
        // the row is left unchanged.
        final TextView distText = view.findViewById(R.id.tvDetail);

        String text = null;
        String prefix = null;
        if (StringUtils.isNotEmpty(arrivalItem.departure)) {
            text = StringUtils.formatTime(arrivalItem.departure);
            prefix = "زمان حرکت: ";
        } else if (StringUtils.isNotEmpty(arrivalItem.arrival)) {
            text = StringUtils.formatTime(arrivalItem.arrival);
            prefix = "زمان رسیدن: ";
        }


        if (StringUtils.isNotEmpty(text) && StringUtils.isNotEmpty(prefix)) {
            // Keyword checks run in order and the first match picks the style; only the green
            // branch keeps the prefix before the highlighted time.
            if (text.contains("ورود")) {
                distText.setText(Html.fromHtml(String.format("<font color='#FFFFFF'><b>%s</b></font>", text)));
                distText.getBackground().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
            } else if (text.contains("دقیقه") || "mashhad".toLowerCase().equals("tabriz")) {
                distText.setText(Html.fromHtml(String.format(prefix + "<font color='#03C36B'><b>%s</b></font>", text)));
            } else if (text.contains("تاخیر")) {
                distText.setText(Html.fromHtml(String.format("<font color='#F76767'><b>%s</b></font>", text)));
            } else if (text.contains("شروع")) {
                distText.setText(Html.fromHtml(String.format("<font color='#FB8C00'><b>%s</b></font>", text)));
            } else {
                // Text with none of the keywords is shown plainly after its prefix.
                distText.setText(prefix + text);
            }
        }
    }

    @Override
    public void restoreArguments() {
        super.restoreArguments();

        // Reads the id before loading, with 0 as the default; busViews is then created fresh so
        // showStation has an empty list to add rows to.
        stopId = getArguments().getInt("sid", 0);

        busViews = new ArrayList<>();

        showLoading();
        loadStation();
    }

    /**
     * Lets the anonymous Retrofit callback check whether the outer fragment is still attached.
     */
    public static boolean isAlive(BusStationFragment fragment) {
        return fragment.isAttached();
    }

    public static void deliverStationLines(BusStationFragment fragment, BusStop response, String title) {
        fragment.showStationLines(response, title);
    }

    public static void deliverStation(BusStationFragment fragment, BottomSheetLayoutBusStationItem bottomSheetLayoutBusStationItem) {
        fragment.showStation(bottomSheetLayoutBusStationItem);
    }

    /**
     * An inner class, so it can reach getActivity and showStation; it copies stationId at
     * construction, so a later change to stopId does not alter this query.
     */
    public class LoadStationTask extends AsyncTask<Void, Void, BottomSheetLayoutBusStationItem> {
        public int stationId;

        public LoadStationTask(int stationId) {
            this.stationId = stationId;
        }

        @Override
        public BottomSheetLayoutBusStationItem doInBackground(Void... voids) {

            try {
                // The wrapped connection lets query results be unwrapped to SpatialResultSet,
                // which can return the geometry column as a JTS Geometry.
                Connection conn = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement stm = conn.prepareStatement("SELECT * FROM BUS_STATIONS WHERE id = ?");
                stm.setInt(1, stationId);

                SpatialResultSet srs = stm.executeQuery().unwrap(SpatialResultSet.class);

                BottomSheetLayoutBusStationItem bottomSheetLayoutBusStationItem = new BottomSheetLayoutBusStationItem();
                bottomSheetLayoutBusStationItem.id = stationId;

                // Only the first matching row is read; its geometry's first coordinate gives x and
                // y for the map position.
                if (srs.next()) {
                    Geometry geom = srs.getGeometry("geometry");
                    bottomSheetLayoutBusStationItem.pos = new MapPos(geom.getCoordinate().x, geom.getCoordinate().y);
                    bottomSheetLayoutBusStationItem.title = srs.getString("TITLE");
                    bottomSheetLayoutBusStationItem.isAccessibility = srs.getBoolean("is_accessibility");

                    // The first result set is closed before srs is reused for the lines query.
                    srs.close();

                    // Lists every line linked to this stop through STATION_LINE; each result row
                    // is turned into a BottomSheetLayoutBusItem.
                    stm =
                            conn.prepareStatement("SELECT BUS_LINES.* FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ?");
                    stm.setInt(1, stationId);

                    srs = stm.executeQuery().unwrap(SpatialResultSet.class);

                    while (srs.next()) {
                        bottomSheetLayoutBusStationItem.busItems.add(new BottomSheetLayoutBusItem(srs));
                    }
                }

                srs.close();
                stm.close();
                conn.close();

                return bottomSheetLayoutBusStationItem;
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        public void onPostExecute(BottomSheetLayoutBusStationItem srs) {
            super.onPostExecute(srs);

            showStation(srs);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }
}
