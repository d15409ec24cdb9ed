/*
 * Shows a metro line in a map detail sheet. loadLine or restoreArguments starts MetroLineLoader,
 * which reads the line's row from METRO_LINES on a pool thread and then calls updateHeader on the
 * UI thread. updateHeader fills the header only when origin and destination are both non-empty,
 * and otherwise closes the sheet. After filling the header it starts MetroStationsLoader, which
 * streams the line's stations in station_order into line.stationItems and adds one view per
 * station once all rows have arrived. Both loaders share the outer line field, so stations are
 * appended to whichever item the line loader left there.
 */
package detail;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;

import database.DatabaseHelper;
import app.mapui.MapDetailSheet;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

public class MetroLineBottomSheet extends MapDetailSheet {

    /**
     * Starts as a placeholder holding only the number, and the line loader swaps in the item built
     * from the database row; the station loader appends to its stationItems and reads its color.
     */
    public BottomSheetLayoutMetroItem line;

    public void loadLine(int lineNumber)
    {
        // Clears the previous sheet content first; the placeholder gives navigateToPoi a line
        // number before the query finishes.
        resetLayout();
        this.line = new BottomSheetLayoutMetroItem();
        line.lineNumber = lineNumber;
        new MetroLineLoader(line.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Void[0]);
    }

    public int navigateToPoi() {
        return line.lineNumber;
    }

    public final void updateHeader()
    {
        // The loader may finish after the fragment has detached, so the sheet is closed instead of
        // touching resources.
        if(isNotAttached()) {
            closeBottomSheet();
            return;
        }
        if(line != null && StringUtils.isNotEmpty(line.origin) && StringUtils.isNotEmpty(line.destination))
        {
            setHeader1Colored(line.title , R.color.theme_color,R.color.white);
            setHeader2Colored(line.origin +" - "+line.destination,R.color.text,R.color.white);
            setIconDrawableColored(getResources().getDrawable(R.drawable.ic_metro),null,1);
            // Stations are queried only after a valid header, so no station list is built for a
            // sheet that is about to close.
            new MetroStationsLoader(line.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Void[0]);
        }
        else closeBottomSheet();
    }

    @Override
    public void restoreArguments() {
        super.restoreArguments();
        // The restore path takes the number from the saved arguments and sets no placeholder, so
        // line can still be null here; updateHeader's null check then closes the sheet.
        new MetroLineLoader(getArguments().getInt("lineNumber")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[0]);
    }

    public class MetroLineLoader extends AsyncTask<Void, Void, Void> {
        public int lineNumber;

        public MetroLineLoader(int lineNumber)
        {
            this.lineNumber = lineNumber;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {


            try {
                // The connection is wrapped so the result can be unwrapped as a SpatialResultSet
                // for the item constructors; on SQLException line keeps its previous value and
                // updateHeader decides whether to close.
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM METRO_LINES WHERE LINENUMBER = ?");
                preparedStatement.setInt(1,lineNumber);
                SpatialResultSet spatialResultSet = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                // Only the first matching row is used; with no row, line stays the placeholder,
                // whose empty origin makes updateHeader close the sheet.
                if(spatialResultSet.next()) line = new BottomSheetLayoutMetroItem(spatialResultSet);
                spatialResultSet.close();
                preparedStatement.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // Runs on the UI thread, so the header can be set directly from the fetched item.
            hideLoading();
            updateHeader();
        }
    }

    private void onStationClick(BottomSheetLayoutMetroStationItem stationItem,View view)
    {
        ((MainActivity2) getActivity()).showMetroStationDetail(stationItem.id);
    }

    
    public final View createStationView(final BottomSheetLayoutMetroStationItem stationItem, boolean isFirst , boolean isLast,String color)
    {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_metro_station_item,null);
        RelativeLayout vIcon = view.findViewById(R.id.vIcon);
        // Both flags add 36 dp (18*2). For a line with a single station both are true, and the
        // second setPadding replaces the first, leaving only the bottom padding.
        if(isFirst) vIcon.setPadding(0,DimenUtils.dpToPx(getContext(),18*2),0,0);

        if(isLast) vIcon.setPadding(0,0,0,DimenUtils.dpToPx(getContext(),18*2));

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvTitleEn = view.findViewById(R.id.tvSubTitle);
        View vLineColor = view.findViewById(R.id.vLineColor);

        // color is the line's color string, parsed by Color.parseColor (for example "#RRGGBB") to
        // paint the line strip.
        vLineColor.setBackgroundColor(Color.parseColor(color));
        tvTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        tvTitleEn.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

        tvTitle.setText(stationItem.title);
        // The English subtitle is shown only when present; otherwise it keeps the layout's own
        // visibility.
        if(StringUtils.isNotEmpty(stationItem.titleEn))
        {
            tvTitleEn.setVisibility(View.VISIBLE);
            tvTitleEn.setText(stationItem.titleEn);
        }
        // A tap opens the station's detail sheet through the hosting activity, which must be a
        // MainActivity2.
        view.setOnClickListener(v -> onStationClick(stationItem,v));
        return view;
    }

    public class MetroStationsLoader extends AsyncTask<Void, BottomSheetLayoutMetroStationItem, Void> {
        public int lineNumber;

        public MetroStationsLoader(int lineNumber) {
            this.lineNumber = lineNumber;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {

           try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                // The ORDER BY fixes the sequence that decides which stations count as first and
                // last.
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE LINENUMBER = ? ORDER BY station_order ASC");
                preparedStatement.setInt(1,lineNumber);
                SpatialResultSet spatialResultSet = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                while(spatialResultSet.next()) publishProgress(new BottomSheetLayoutMetroStationItem(spatialResultSet));
               spatialResultSet.close();
               preparedStatement.close();
               connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        public void onProgressUpdate(BottomSheetLayoutMetroStationItem... values) {
            super.onProgressUpdate(values);
            if(values[0] != null)
            {
                 // Runs on the UI thread, so the list is changed only there; no views are made per
                 // item because the last flag needs the final size.
                 line.stationItems.add(values[0]);
            }

        }

        @Override
        public void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // For example, with 3 stations, i = 0 gets the top padding and i = 2 the bottom
            // padding.
            int size = line.stationItems.size();
            for (int i = 0; i < size; i++) {
                BottomSheetLayoutMetroStationItem stationItem = line.stationItems.get(i);
                // first and last stations get extra padding on the line icon
                addViewToBase(createStationView(stationItem,i == 0,i == size-1,line.color));
            }
            // The panel is unlocked only after every station view has been added, even if the
            // query failed and none were added.
            unlockPanel();
        }
    }

}
