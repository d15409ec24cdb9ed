/*
 * Represents one metro station, built from a spatial result set row, from a database lookup by
 * position or by id, or from an Android Parcel. The three database paths all end in
 * readSpatialResultSet, which fills every field and turns any failure into SQLException. The two
 * lookup constructors open their own connection through DatabaseHelper, run one query on
 * METRO_STATIONS, read the first row and then close result set, statement and connection in that
 * order. writeToParcel and the Parcel constructor must keep the same field order for an object to
 * survive a round trip.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rallevia.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;

import database.DatabaseHelper;

public class BottomSheetLayoutMetroStationItem implements Parcelable {
    public int id;
    public MapPos pos;
    public String title;
    public String titleEn;
    public int lineNumber;
    public String tag;
    public String timing;
    public String price;

    /**
     * Leaves every field at its default with pos null, and writeToParcel reads pos, so pos must be
     * set before such an object is parceled.
     */
    public BottomSheetLayoutMetroStationItem() {
    }

    /**
     * Any failure, including no row, a missing column or null geometry, is thrown to the caller as
     * an SQLException, so no station is made without its position.
     */
    private void readSpatialResultSet(SpatialResultSet rs) throws SQLException {
        try {
            id = rs.getInt("ID");
            title = rs.getString("TITLE");
            lineNumber = rs.getInt("LINENUMBER");
            Geometry geometry = rs.getGeometry("GEOMETRY");
            // The x and y of the first coordinate become the position; for a point geometry that
            // is the point itself.
            pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
            titleEn = rs.getString("TITLE_EN");
            tag = rs.getString("TAG");
            timing = rs.getString("TIMING");
            price = rs.getString("PRICE");
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written as id, title, titleEn, lineNumber, x, y, tag, timing, price; the Parcel
        // constructor reads in this same order, so changing one side alone scrambles the fields.
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(titleEn);
        parcel.writeInt(lineNumber);
        parcel.writeDouble(pos.getX());
        parcel.writeDouble(pos.getY());
        parcel.writeString(tag);
        parcel.writeString(timing);
        parcel.writeString(price);
    }

    /**
     * Required by Parcelable so Android can rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<BottomSheetLayoutMetroStationItem> CREATOR = new Creator<BottomSheetLayoutMetroStationItem>() {
        @Override
        public BottomSheetLayoutMetroStationItem createFromParcel(Parcel parcel) {
            return new BottomSheetLayoutMetroStationItem(parcel);
        }

        @Override
        public BottomSheetLayoutMetroStationItem[] newArray(int i) {
            return new BottomSheetLayoutMetroStationItem[i];
        }
    };

    @Override
    public String toString() {
        return "BottomSheetLayoutMetroStationItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", titleEn='" + titleEn + '\'' +
                ", lineNumber=" + lineNumber +
                ", pos=" + pos +
                ", tag='" + tag + '\'' +
                ", timing='" + timing + '\'' +
                ", price='" + price + '\'' +
                '}';
    }

    public BottomSheetLayoutMetroStationItem(SpatialResultSet rs) throws SQLException {
        readSpatialResultSet(rs);
    }

    public BottomSheetLayoutMetroStationItem(Context context, MapPos pos) throws SQLException {
        Connection conn = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(context));
        // && tests bounding box overlap between each station geometry and a 20-unit buffer around
        // the point in SRID 3857, whose units are meters; for point (1000, 2000) the buffer box
        // runs from 980 to 1020 in x and 1980 to 2020 in y.
        PreparedStatement st = conn.prepareStatement("SELECT * FROM METRO_STATIONS WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), 20)");
        // Locale.UK keeps a dot as decimal separator on any device locale, and %f gives six
        // decimals, for example POINT(1000.000000 2000.000000).
        st.setString(1, String.format(Locale.UK, "POINT(%f %f)", pos.getX(), pos.getY()));
        // Unwrapped to SpatialResultSet so readSpatialResultSet can call getGeometry.
        SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
        // Takes the first match only; with no match the read fails inside readSpatialResultSet.
        rs.first();
        readSpatialResultSet(rs);
        rs.close();
        st.close();
        conn.close();
    }

    public BottomSheetLayoutMetroStationItem(Context context, int id) throws SQLException {
        Connection conn = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(context));
        // Same flow as the position lookup but matched on ID; an unknown id yields no row and the
        // read throws SQLException.
        PreparedStatement st = conn.prepareStatement("SELECT * FROM METRO_STATIONS WHERE ID = ?1");
        st.setInt(1, id);
        SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
        rs.first();
        readSpatialResultSet(rs);
        rs.close();
        st.close();
        conn.close();
    }

    /**
     * Reads fields in the order writeToParcel wrote them; Java evaluates the two readDouble
     * arguments left to right, so x is read before y.
     */
    public BottomSheetLayoutMetroStationItem(Parcel parcel) {
        id = parcel.readInt();
        title = parcel.readString();
        titleEn = parcel.readString();
        lineNumber = parcel.readInt();
        pos = new MapPos(parcel.readDouble(), parcel.readDouble());
        tag = parcel.readString();
        timing = parcel.readString();
        price = parcel.readString();
    }
}
