/*
 * Builds a bus line record from one spatial result set row: id, line number, title and route
 * geometry are read first, then the optional flags and free tag, and last loadTag turns the flags
 * into colored tag items. loadTag runs only from the row constructor and only after the optional
 * reads, so an object from the no-argument constructor keeps an empty tagItems list, and
 * stationItems is not filled by either constructor.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.mashhad.R;

import app.util2.StringUtils;

public class BottomSheetLayoutBusItem{
    public String lineNumber;
    public String detail;
    public String tag;
    /**
     * Each flag stays false unless its column is read successfully.
     */
    public boolean isOvernight, isRotary, isSpecial, isFast, isBRT, isVAN, isMinibus;
    public Geometry lineGeom;

    public long id;
    public List<BottomSheetLayoutBusStationItem> stationItems = new ArrayList<>();
    public List<BottomSheetLayoutTagItem> tagItems = new ArrayList<>();


    public BottomSheetLayoutBusItem() {
    }

    /**
     * Adds one tag item per true flag, in the fixed order of these checks, then the free tag last
     * when StringUtils.isNotEmpty accepts it; a second call would add every tag again.
     */
    private void loadTag(){
        if(isOvernight) tagItems.add(new BottomSheetLayoutTagItem("\u0634\u0628\u200c\u06a9\u0627\u0631", R.color.busOvernightTagColor, null));
        if(isRotary) tagItems.add(new BottomSheetLayoutTagItem("\u06af\u0631\u062f\u0634\u06cc", R.color.busRotaryTagColor, null));
        if(isSpecial) tagItems.add(new BottomSheetLayoutTagItem("\u0648\u06cc\u0698\u0647", R.color.busSpecialTagColor, null));
        if(isFast) tagItems.add(new BottomSheetLayoutTagItem("\u062a\u0646\u062f\u0631\u0648", R.color.busFastTagColor, null));
        if(isBRT) tagItems.add(new BottomSheetLayoutTagItem("\u0628\u06cc\u200c\u0622\u0631\u200c\u062a\u06cc", R.color.busBRTTagColor, null));
        if(isVAN) tagItems.add(new BottomSheetLayoutTagItem("\u0648\u0646", R.color.busVANTagColor, null));
        if(isMinibus) tagItems.add(new BottomSheetLayoutTagItem("\u0645\u06cc\u0646\u06cc\u200c\u0628\u0648\u0633", R.color.busMinibusTagColor, null));
        if(StringUtils.isNotEmpty(tag)) tagItems.add(new BottomSheetLayoutTagItem(tag, R.color.busFreeTagColor, null));

    }
    public BottomSheetLayoutBusItem(SpatialResultSet rs) throws SQLException {
        this();
        id = rs.getLong("id");
        // The replace removes each ".0" occurrence, so a stored "12.0" becomes "12"; a null column
        // throws NullPointerException here.
        lineNumber = rs.getString("LINE_NUMBER").replace(".0", "");
        detail = rs.getString("TITLE");
        lineGeom = rs.getGeometry("GEOMETRY");

        // Optional columns; older databases may lack them
        try {
            // A missing column stops the reads at that point: flags read before it keep their
            // values, and later flags stay false with tag left null.
            isOvernight = rs.getBoolean("OVERNIGHT");
            isRotary = rs.getBoolean("ROTARY");
            isSpecial = rs.getBoolean("SPECIAL_DAYS");
            isFast = rs.getBoolean("FAST");
            isBRT = rs.getBoolean("BRT");
            isVAN = rs.getBoolean("VAN");
            isMinibus = rs.getBoolean("MINIBUS");
            tag = rs.getString("TAG");
        }catch (Exception ignored){}

        // Called after the try block so the tags match whatever flags were read, even when the
        // optional columns failed.
        loadTag();
    }
}
