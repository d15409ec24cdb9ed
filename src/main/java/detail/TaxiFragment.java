/*
 * Shows one taxi line in a map detail sheet. loadTaxi or restoreArguments starts TaxiLoadTask,
 * which reads the TAXI row by id off the main thread. copyAddress then fills the headers and
 * starts NearbyTaxiTask. That task looks for another TAXI row with the same tid and a different
 * id, offers it as an extra action and draws its line on the floating map's POI layer. The taxi
 * field carries the state between these steps.
 */
package detail;

import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTaxiItem;

import app.feature.LineFeature;
import app.mapui.MapDetailSheet;
import app.util2.StringUtils;
import database.DatabaseHelper;

public class TaxiFragment extends MapDetailSheet {

    /**
     * Holds only the id until TaxiLoadTask replaces it with the loaded row.
     */
    public BottomSheetLayoutTaxiItem taxi;

    /**
     * After the base dismiss, clears the floating map's POI layer, where NearbyTaxiTask draws, if
     * still attached.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();
        if (isAttached()) {
            getFloatMapFragment().clearPoiLayer();
        }
    }

    /**
     * Clears the sheet, starts from a placeholder holding only the id and loads the rest in the
     * background.
     */
    public void loadTaxi(int id) {
        resetLayout();
        taxi = new BottomSheetLayoutTaxiItem();
        taxi.id = id;
        new TaxiLoadTask(taxi.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int callNumber() {
        return taxi.id;
    }

    /**
     * Renders the loaded taxi after TaxiLoadTask finishes; it closes the sheet when detached or
     * when start or end is empty.
     */
    public final void copyAddress() {
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }
        if (taxi != null && StringUtils.isNotEmpty(taxi.start) && StringUtils.isNotEmpty(taxi.end)) {
            // Removing ".0" from the text shows a whole line number such as 12.0 as "12".
            setHeader1Colored("خط " + String.valueOf(taxi.lineNumber).replace(".0", ""), R.color.theme_color, R.color.white);
            setHeader2Colored(taxi.start + " - " + taxi.end, R.color.text, R.color.white);
            // Puts spaces around each dash in the course, e.g. "A-B-C" becomes "A - B - C".
            setHeader3Colored(taxi.course.replace("-", " - "), R.color.deep_gray, R.color.white);
            setIconDrawableColored(getResources().getDrawable(R.drawable.ic_taxi), null, 1f);
            // The search for another row matches this line number against tid and excludes this
            // taxi's own id.
            new NearbyTaxiTask(taxi.id, taxi.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            closeBottomSheet();
        }
    }

    /**
     * Reads the id from the "tid" argument and starts the same load as loadTaxi.
     */
    @Override
    public void restoreArguments() {
        super.restoreArguments();
        taxi = new BottomSheetLayoutTaxiItem();
        taxi.id = getArguments().getInt("tid");
        new TaxiLoadTask(taxi.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class TaxiLoadTask extends AsyncTask<Void, Void, Void> {

        public int taxiId;

        public TaxiLoadTask(int taxiId) {
            this.taxiId = taxiId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM TAXI WHERE id = ?");
                preparedStatement.setInt(1, taxiId);
                SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                // If no row has this id, taxi keeps the id-only placeholder, and copyAddress
                // decides from its unset start and end.
                if (rs.next()) {
                    taxi = new BottomSheetLayoutTaxiItem(rs);
                }
                rs.close();
                preparedStatement.close();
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
            copyAddress();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

    }

    /**
     * Searches for another TAXI row with the same tid and a different id; only the first match is
     * used.
     */
    public class NearbyTaxiTask extends AsyncTask<Void, Void, Boolean> {

        public float taxiCode;
        public int foundId, excludeId;
        public Geometry geometry;

        public NearbyTaxiTask(int excludeId, float taxiCode) {
            this.excludeId = excludeId;
            this.taxiCode = taxiCode;
        }

        private void showTaxiResult(final LineFeature lineFeature) {
            if (isAttached()) {
                ((MainActivity2) getActivity()).getMapFragment().showSearchResult(lineFeature);
            }
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            boolean found = false;
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM TAXI WHERE tid = ? and id != ?");
                // taxiCode is bound as a float for the comparison with tid.
                preparedStatement.setFloat(1, taxiCode);
                preparedStatement.setInt(2, excludeId);
                SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    foundId = rs.getInt("id");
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
            // A found row becomes a LineFeature that is drawn on the POI layer and opened through
            // an extra action; the panel is unlocked whether or not a row was found.
            if (found && geometry != null) {
                final LineFeature lineFeature = new LineFeature(foundId, geometry, "", "", "taxi", "TAXI");
                showMoreAction("مسیر برگشت", R.drawable.ic_supplement_line_white_24dp, () -> showTaxiResult(lineFeature));
                lineFeature.addLinesWithDefaultColor(getFloatMapFragment().getPoiLayer());
            }
            unlockPanel();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

    }

}
