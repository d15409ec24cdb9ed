/*
 * Shows a metro line as a translucent stroke in its stored color, with a marker for each station
 * on that line number and a separate gate layer that has an entrance popup. addToLayer draws the
 * line synchronously and then starts two background loaders. MetroStationLoader puts stations into
 * the caller's data source, and MetroGateLoader puts gates into a shared overlay named
 * __metro_gates__. The popup is a single hidden balloon: the gate overlay's accept moves and shows
 * it, and a map tap listener hides it again through hidePopup. The context must be a
 * MainActivity2, since the gate code casts it to reach the map view and the layer manager.
 */
package app.feature;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapRange;
import com.rallevia.core.Variant;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.graphics.Color;
import com.rallevia.styles.BalloonPopupMargins;
import com.rallevia.styles.BalloonPopupStyleBuilder;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.BalloonPopup;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import app.layers.BaseMapOverlay;
import app.layers.LayerManager;
import app.layers.MapLayerManager;
import app.map.overlay.MarkerLayer;
import app.util2.BitmapHelper;
import database.DatabaseHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class MetroLine extends BusLine
{

    /**
     * The color argument is kept in the inherited revision field, and lineName is null for metro
     * lines; the center still sets the position through BusLine.
     */
    public MetroLine(int id, Geometry center, Geometry lineString,String title,String desc, String tel,String code, int color)
    {
        super(id,center,lineString,title,desc,tel,code,null);
        this.revision = color;
    }
    @Override
    public void addToLayer(Context context,LocalVectorDataSource dataSource){

        // Keeps the low 24 RGB bits of the color and forces alpha to 0x70, about 44% opaque; for
        // example 0xFF3366CC becomes 0x703366CC.
        addLines(dataSource,revision&0xffffff|0x70000000);
        // Neither BusLine's nor LineFeature's addToLayer runs, so no bus station query happens;
        // the line itself goes in as the third parameter so the loader can read its line number.
        new MetroStationLoader().execute(context,dataSource,this);
        addMetroPopupAndGates(context);

    }

    public final void addMetroPopupAndGates(final Context context)
    {
        BalloonPopupStyleBuilder popupStyleBuilder = new BalloonPopupStyleBuilder();

        // White background
        Color color = new Color((int) 0xffffffff);

        popupStyleBuilder.setColor(color);
        popupStyleBuilder.setCornerRadius(5);
        popupStyleBuilder.setLeftColor(color);
        popupStyleBuilder.setRightColor(color);
        popupStyleBuilder.setCausesOverlap(true);
        popupStyleBuilder.setTriangleHeight(3);
        popupStyleBuilder.setTriangleWidth(4);
        popupStyleBuilder.setTitleFontSize(8);

        // Set margins via style builder
        BalloonPopupMargins margins = new BalloonPopupMargins(5, 3, 5, 3);
        popupStyleBuilder.setTitleMargins(margins);
        popupStyleBuilder.setLeftMargins(new BalloonPopupMargins(0, 0, 0, 0));
        popupStyleBuilder.setRightMargins(new BalloonPopupMargins(0, 0, 0, 0));
        popupStyleBuilder.setVerticalOffset(20);
        popupStyleBuilder.setHorizontalOffset(0);

        // Construct popup itself
        final BalloonPopup metroEntrancePopup = new BalloonPopup(new MapPos(0,0),
                popupStyleBuilder.buildStyle(), "ورودی مترو", "");
        metroEntrancePopup.setVisible(false);
        // Both tap arguments are passed through but ignored, so any tap on the map hides the
        // popup.
        MapView.TapListener tapListener = (p, v) -> hidePopup(metroEntrancePopup, p, v);
        MarkerLayer markerLayer = new BaseMapOverlay() {
            @Override
            public boolean accept(VectorElement vectorElement) {
                // Moves the popup to the center of the accepted element and shows it, then removes
                // and sets the same tapListener again on the activity's map view so the next tap
                // hides it.
                metroEntrancePopup.setPos(vectorElement.getGeometry().getCenterPos());
                metroEntrancePopup.setVisible(true);
                MapView v =
                        ((MainActivity2)context).getMapView();
                v.removeTapListener(tapListener);
                v.setOnTapListener(tapListener);
                return true;
            }
        };
        // Gates load on a background thread, so their markers may reach the layer before or after
        // the popup added on the next line.
        new MetroGateLoader().execute(context,markerLayer,this);
        markerLayer.add(metroEntrancePopup);
        LayerManager layerManager = MapLayerManager.getInstance(((MainActivity2)context)).getLayers();
        // Removing any layer with this name first leaves one gate layer under the name, with the
        // previous line's gates replaced by this line's.
        layerManager.removeLayer("__metro_gates__",false);
        layerManager.addVectorLayer(markerLayer,"__metro_gates__", false);
        // The gates and the popup show only at zoom levels 14 to 22.
        layerManager.getLayer("__metro_gates__").setVisibleZoomRange(new MapRange(14,22));

    }

    /**
     * Static, so it receives the MetroLine as params[2] and uses its getPointId() value as the
     * LINENUMBER filter.
     */
    public static class MetroStationLoader extends AsyncTask<Object, Void, Void>
    {
        @Override
        public Void doInBackground(Object... params)
        {
            Context context = (Context)params[0];
            LocalVectorDataSource vectorDataSource = (LocalVectorDataSource) params[1];
            MetroLine metroLine = (MetroLine) params[2];

            try {
                java.sql.PreparedStatement st = DatabaseHelper.getConnection(context).prepareStatement("SELECT ID, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                st.setInt(1, metroLine.getPointId());
                ResultSet rs = st.executeQuery();

                MarkerStyleBuilder markBuilder = new MarkerStyleBuilder();
                markBuilder.setSize(15);
                markBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_metro)));
                markBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markBuilder.buildStyle();
                while (rs.next()) {
                    MapPos pos = new MapPos(rs.getDouble("x"),
                            rs.getDouble("y"));
                    VectorElement marker = new Marker(pos, markerStyle);
                    // Station markers carry only an id metadata entry and no type tag, unlike bus
                    // station markers.
                    marker.setMetaDataElement("id", new Variant(String.valueOf(rs.getInt("ID"))));
                    vectorDataSource.add(marker);
                }
            } catch (SQLException e) {
                // On error the markers added so far remain, and rows after the failure are
                // skipped.
                e.printStackTrace();
            }
            // the return value is not used
            return null;
        }
    }
    public static class MetroGateLoader extends AsyncTask<Object, Void, Void>
    {
        @Override
        public Void doInBackground(Object... params)
        {
            Context context = (Context)params[0];
            MarkerLayer markerLayer = (MarkerLayer) params[1];
            int lineNumber = ((MetroLine) params[2]).getPointId();

            try {
                java.sql.PreparedStatement st = DatabaseHelper.getConnection(context).prepareStatement("SELECT GATES FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                st.setInt(1, lineNumber);
                ResultSet rs = st.executeQuery();

                MarkerStyleBuilder markBuilder = new MarkerStyleBuilder();
                markBuilder.setSize(10);
                markBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.subway_gate)));
                markBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markBuilder.buildStyle();
                while (rs.next()) {
                    // Each GATES value is a JSON array of objects whose geometry field holds WKT;
                    // only the first coordinate of each parsed geometry is used, giving one marker
                    // per gate.
                    JSONArray arr = new JSONArray(rs.getString("GATES"));
                    for(int i=0; i<arr.length(); i++) {
                        JSONObject obj= (JSONObject) arr.get(i);
                        Geometry geometry = (new WKTReader()).read(obj.getString("geometry"));
                        MapPos pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
                        Marker marker = new Marker(pos, markerStyle);
                        markerLayer.add(marker);
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable also covers JSON parsing, WKT parsing and cast failures, and
                // any one of them ends the loop for all remaining rows and gates.
                e.printStackTrace();
            }
            // the return value is not used
            return null;
        }
    }

    /**
     * Ignores the tap position and view; it only hides the popup and returns true.
     */
    public static boolean hidePopup(BalloonPopup popup, MapPos finalPos, MapView finalV)
    {
        popup.setVisible(false);
        return true;
    }
}
