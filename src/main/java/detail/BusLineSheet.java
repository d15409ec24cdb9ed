/*
 * A bottom sheet describing a live bus and the line it runs on. setBusLine or restoreArguments
 * store the bus id, line id, accessibility flag and map position, then loadBusLine queries
 * BUS_LINES by id from the spatial database. loadBusLine passes each returned row to showBusLine,
 * which fills the headers and icon and adds an action that draws the line's geometry on the map.
 * Dismissal clears the map's POI layer, and state 0 refocuses the map on the stored position.
 */
package detail;

import com.rallevia.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import database.DatabaseHelper;
import app.feature.BusLine;
import app.mapui.MapDetailSheet;
import app.util2.StringUtils;

public class BusLineSheet extends MapDetailSheet {
   public int busId;
   public long lineId;
   public MapPos position;
   public boolean accessibleOnly;

   public void setBusLine(int busId, long lineId, boolean accessibleOnly, MapPos position) {
      this.busId = busId;
      this.lineId = lineId;
      this.accessibleOnly = accessibleOnly;
      this.position = position;

      resetLayout();
      loadBusLine(lineId);
   }

   public int getBusId() {
      return busId;
   }

   public final void showBusLine(String lineNumber, String title, BusLine busLine) {
      // The query can return after the sheet is detached; in that case the sheet closes instead of
      // touching views.
      if (isNotAttached()) {
         closeBottomSheet();
         return;
      }
      // A row lacking a line number or title closes the sheet rather than showing a partial
      // header.
      if (lineNumber == null || title == null) {
         closeBottomSheet();
         return;
      }

      // The first header shows the stored busId, not the line number read from the row.
      setHeader1Colored("کد اتوبوس: " + busId, R.color.text, R.color.white);
      setHeader2Colored(title, R.color.theme_color, R.color.white);

      if (!accessibleOnly) {
         setIconDrawableColored(getResources().getDrawable(R.drawable.ic_bus_live), null, 1);
      } else {
         setIconDrawableColored(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled), null, 1);
      }

      hideLoading();

      unlockPanel();
      // The lambda captures this row's BusLine, so the action displays the geometry loaded with
      // it.
      showMoreAction("نمایش خط", R.drawable.ic_bus_line_32dp, () -> showItemOnMap(busLine));
   }

   private void showItemOnMap(BusLine busLine) {
      getFloatMapFragment().showSearchResult(busLine);
   }

   @Override
   public void onDismiss() {
      if (isAttached()) {
         getFloatMapFragment().clearPoiLayer();
      }
      super.onDismiss();
   }

   @Override
   public void onSheetStateChanged(int newState) {
      super.onSheetStateChanged(newState);
      // In state 0 the map refocuses on the bus position while keeping its current zoom.
      if (newState == 0) {
         ((MainActivity2) getActivity()).getMapView().setFocusAndZoom(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
      }
   }

   public final void loadBusLine(long lineId) {
      try {
         // The connection is wrapped so the result set can be unwrapped to SpatialResultSet below,
         // which provides getGeometry.
         Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getDatabase(getActivity()));
         PreparedStatement statement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
         statement.setLong(1, lineId);
         ResultSet resultSet = statement.executeQuery();
         SpatialResultSet result = resultSet.unwrap(SpatialResultSet.class);

         // Every returned row calls showBusLine; with no rows the sheet stays as it was before the
         // query.
         while (result.next()) {
            int id = StringUtils.toIntOrZero(String.valueOf(result.getInt("id")));
            String lineNumber = result.getString("LINE_NUMBER");
            // Numbers stored as decimals read back like "12.0", and removing ".0" gives "12".
            if (lineNumber != null) lineNumber = lineNumber.replace(".0", "");
            String title = result.getString("TITLE");
            // The fields not present in the row are passed as null or empty strings, and the type
            // is fixed to "bus".
            BusLine busLine = new BusLine(id, null, result.getGeometry("GEOMETRY"), "", "", "bus", "", lineNumber);
            showBusLine(lineNumber, title, busLine);
         }
         result.close();
         statement.close();
         connection.close();
      } catch (SQLException e) {
         // SQL failures are only printed, so the sheet keeps whatever content it had.
         e.printStackTrace();
      }
   }

   @Override
   public void restoreArguments() {
      super.restoreArguments();
      this.busId = getArguments().getInt("busId");
      this.lineId = getArguments().getLong("lineId");
      this.accessibleOnly = getArguments().getBoolean("is_accessibility");
      this.position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
      // Unlike setBusLine, this reload runs without resetLayout.
      loadBusLine(lineId);
   }
}
