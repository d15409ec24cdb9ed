/*
 * Wraps a marker, tags it OverlayItemDb and stores a database id as data_id metadata. getDataId
 * reads that id back through MarkerItem's integer parsing, which returns 0 when the text is not
 * numeric.
 */
package app.map.overlay;

import com.rallevia.core.MapPos;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.vectorelements.Marker;

public class DbMarkerItem extends MarkerItem {

    public DbMarkerItem(Marker marker) {
        super(marker);
    }

    public DbMarkerItem(int id_db, MapPos pos, MarkerStyle style) {
        super(pos, style);
        setMetaData("__class_name", "OverlayItemDb");
        setDataId(id_db);
    }

    public int getDataId() {
        return getIntMetaData("data_id");
    }

    public void setDataId(int dataId) {
        setMetaData("data_id", dataId);
    }

}
