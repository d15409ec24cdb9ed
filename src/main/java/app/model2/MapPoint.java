/*
 * Holds one map feature: its centre and geometry as strings, a title, and a list of MetaDataEntry
 * items. That list starts empty, so getMetadata returns a list rather than null unless setMetadata
 * is given null.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

public class MapPoint {

    private String center;
    private String geometry;
    private String title;
    private List<MetaDataEntry> metadata = new ArrayList<>();

    public String getCenter() {
        return center;
    }

    public String getGeometry() {
        return geometry;
    }

    public List<MetaDataEntry> getMetadata() {
        return metadata;
    }

    public String getTitle() {
        return title;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public void setMetadata(List<MetaDataEntry> metadata) {
        this.metadata = metadata;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
