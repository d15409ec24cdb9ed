/*
 * Shows one metro station. loadStation or restoreArguments reads the station row by id
 * synchronously on the calling thread. getPoi then fills the header, the frequent items and the
 * peek height, and fetchArrivals requests arrival times for both directions through the retrofit
 * API, one request after the other. Each response or failure adds one arrival row.
 * onSheetStateChanged moves the map to the station's position according to the sheet state.
 */
package detail;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import database.DatabaseHelper;
import app.mapui.MapDetailSheet;
import app.model2.TimeInfo;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

public class MetroStationBottomSheet extends MapDetailSheet {

    public BottomSheetLayoutMetroStationItem station;
    /**
     * Makes sure the ADD_PEEK_INDEX intent is sent once per instance, even though getPoi can run
     * again after a restore.
     */
    public boolean peekPending = true;

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        if(station != null && station.pos != null)
        {
            // State 0 refocuses on the station at the current zoom; state 1 centers it with an
            // offset of peekHeight minus 56, converted to pixels.
            if(newState == 0)
            {
                ((MainActivity2) getActivity()).getMapView().setFocusAndZoom(station.pos,
                    ((MainActivity2) getActivity()).getMapView().getZoom(),0.5f);
            }
            else if(newState == 1)
            {
                centerOnPos(station.pos,DimenUtils.dpToPx(getContext(),peekHeight - 56),true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isAttached()) getFloatMapFragment().hideGpsButton();
    }

    public final void addArrivalView(String time,boolean direction)
    {
        // Arrival callbacks can arrive after the fragment has detached; in that case no row is
        // added.
        if(isAttached())
        {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_metro_station_arrive_item,null);
            FontManager.applyFontsToViews(getActivity(),(ViewGroup)view);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            TextView tvTime = view.findViewById(R.id.tvTime);
            if(station.lineNumber == 1)
            {
                if(direction) tvTitle.setText("\u0648\u06a9\u06cc\u0644\u200c\u0622\u0628\u0627\u062f/\u0641\u0631\u0648\u062f\u06af\u0627\u0647");
                else tvTitle.setText("\u0641\u0631\u0648\u062f\u06af\u0627\u0647/\u0648\u06a9\u06cc\u0644\u200c\u0622\u0628\u0627\u062f");
            }
            else
            {
                if(direction) tvTitle.setText("شریعتی/طبرسی");
                else tvTitle.setText("طبرسی/شریعتی");
            }
            // "-1" is what fetchArrivals passes for a missing body or a failure; "0" and any other
            // value get their own text, for example "5" shown in Persian digits with a minutes
            // label.
            if(time.equals("-1")) tvTime.setText("نامشخص");
            else if(time.equals("0")) tvTime.setText("تا لحظاتی دیگر");
            else tvTime.setText(String.format("%s دقیقه", StringUtils.toPersianDigits(time)));

            tvTime.getBackground().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            addViewToBase(view);
        }
    }

    public void loadStation(int id)
    {
        resetLayout();
        loadStationById(id);

    }

    public final void loadStationById(int id)
    {

        // Runs the query synchronously on the caller's thread.
        try {
            Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE ID = ?");
            preparedStatement.setInt(1,id);
            // If several rows match, the last one wins; if none match, station keeps its previous
            // value.
            SpatialResultSet spatialResultSet = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
            while(spatialResultSet.next()) station = new BottomSheetLayoutMetroStationItem(spatialResultSet);
            spatialResultSet.close();
            preparedStatement.close();
            connection.close();
            // Header and arrivals run only after a successful query; on SQLException neither runs
            // and the sheet stays as resetLayout left it.
            getPoi();
            fetchArrivals(id,true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // the first direction's result triggers the request for the opposite direction
    public final void fetchArrivals(int id , boolean direction)
    {
        // Retrofit delivers these callbacks on the main thread, so the second request's result
        // comes after this callback, and the true-direction row is added first.
        DatabaseHelper.getApi().getMetroArrival(id,direction).enqueue(new Callback<TimeInfo>() {
            @Override
            public void onResponse(Call<TimeInfo> call, Response<TimeInfo> response) {
                // Only the true direction chains the false one, so each load makes exactly two
                // requests.
                if(direction) fetchArrivals(id,!direction);
                if(response.body() != null) addArrivalView(response.body().time,direction);
                else addArrivalView("-1",direction);
            }

            @Override
            public void onFailure(Call<TimeInfo> call, Throwable t) {
                addArrivalView("-1",direction);
                if(direction) fetchArrivals(id,!direction);
                t.printStackTrace();
            }
        });
    }

    public int getStationId() {
        return station.id;
    }

    public final void getPoi()
    {
        if(isNotAttached()) {
            closeBottomSheet();
            return;
        }
        // A missing title or a line number below 1 means the row was not usable, so the sheet
        // closes.
        if(station != null && station.title != null && station.lineNumber >= 1)
        {
             hideLoading();
             setHeader1Colored("ایستگاه "+station.title , R.color.theme_color,R.color.white);
             setHeader2Colored("خط: "+ station.lineNumber,R.color.text,R.color.white);
             setIconDrawableColored(getResources().getDrawable(R.drawable.ic_metro),null,1);
             // These values feed the timing and price frequent items set just below.
             sheetArguments.put("title", station.title);
             sheetArguments.put("timeList", station.timing);
             sheetArguments.put("priceList", station.price);
             setFrequentItems(Arrays.asList(frequentItems.get("metro_timing"), frequentItems.get("metro_price")));
             addPeekHeight(200);
             if(peekPending)
             {
                 peekPending = false;
                 Intent intent = new Intent("ADD_PEEK_INDEX");
                 intent.putExtra("peek",peekHeight);
                 ((MainActivity2) getActivity()).dispatchIntent(intent);
             }
             hideLoading();
             reloadPeekSize();
        }
        else closeBottomSheet();
    }
    @Override
    public void restoreArguments() {
        super.restoreArguments();
        // Restores from the saved stationId without calling resetLayout.
        loadStationById(getArguments().getInt("stationId"));
    }
}
