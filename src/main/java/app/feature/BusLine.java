/*
 * Represents a bus route as a line feature that also plots every station linked to the route as a
 * bus-icon marker when added to a map data source. The constructors hand the geometry and text
 * fields to LineFeature and can place the feature at the centroid of a separate center geometry.
 * addToLayer lets the superclass add the line first. It then starts BusStationLoader, which
 * queries the station tables on a background thread and adds markers to the same data source the
 * caller passed in.
 */
package app.feature;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Geometry;

import app.util2.BitmapHelper;
import database.DatabaseHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.traffic.mashhad.R;

public class BusLine extends LineFeature
{
    public String lineName=null;

    /**
     * When center is null the position is left as the superclass set it; otherwise the centroid of
     * center becomes the position, so a polygon center yields its middle point.
     */
    public BusLine(int id, Geometry center, Geometry lineString,String title,String desc, String tel,String code, String lineName)
    {
        super(id, lineString,title,desc,tel,code);
        if(center!=null)
            this.setPosition(new MapPos(center.getCentroid().getX(), center.getCentroid().getY()));
        this.lineName = lineName;

    }

    public BusLine(int id, Geometry center, Geometry lineString,String title,String desc, String tel,String code, String lineName, String refId)
    {
        super(id, lineString,title,desc,tel,code,refId);
        if(center!=null)
            this.setPosition(new MapPos(center.getCentroid().getX(), center.getCentroid().getY()));
        this.lineName = lineName;

    }


    @Override
    public void addToLayer(Context context,LocalVectorDataSource dataSource){
        super.addToLayer(context,dataSource);
        // The context and data source must be passed in this order, since doInBackground reads
        // them back as params[0] and params[1].
        new BusStationLoader().execute(context,dataSource);
    }

    public String getLineName()
    {
        return lineName;
    }

    /**
     * Non-static so it can read the enclosing line's getLongId() as the LINE_ID filter.
     */
    public class BusStationLoader extends AsyncTask<Object, Void, Void> {
        @Override
        public Void doInBackground(Object... params) {
            Context context = (Context)params[0];
            LocalVectorDataSource vectorDataSource = (LocalVectorDataSource) params[1];

            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                // Joins stations to the STATION_LINE link table so only stations attached to this
                // line come back, with each point geometry split into x and y.
                st = DatabaseHelper.getConnection(context).prepareStatement("SELECT s.ID as bid, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM BUS_STATIONS  s join STATION_LINE sl on (s.ID=sl.STATION_ID) WHERE sl.LINE_ID=?");
                st.setLong(1, getLongId());
                rs = st.executeQuery();

                MarkerStyleBuilder markBuilder = new MarkerStyleBuilder();
                markBuilder.setSize(7);
                markBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_bus)));
                // Markers stay drawn even where they overlap, so closely spaced stops all remain
                // visible.
                markBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markBuilder.buildStyle();
                while (rs.next()) {
                    MapPos pos = new MapPos(rs.getDouble("x"),
                            rs.getDouble("y"));
                    VectorElement marker = new Marker(pos, markerStyle);
                    marker.setMetaDataElement("type", new Variant("busstations"));
                    // The integer station ID is stored as a string metadata value, for example 42
                    // becomes "42".
                    marker.setMetaDataElement("id", new Variant("" + rs.getInt("bid")));
                    vectorDataSource.add(marker);
                }
            } catch (SQLException e) {
                // On an SQL error the markers already added stay in the data source and the
                // remaining rows are skipped.
                e.printStackTrace();
            } finally {
                // Each close has its own try, so a failure closing the result set still lets the
                // statement close.
                try { if (rs != null) rs.close(); } catch (SQLException e) { e.printStackTrace(); }
                try { if (st != null) st.close(); } catch (SQLException e) { e.printStackTrace(); }
            }
            // the return value is not used
            return null;
        }
    }
}
