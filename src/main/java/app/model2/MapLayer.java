/*
 * Holds one server-described online layer as read-only fields. Each getter returns its field
 * unchanged, and getGeoType reads the snake-case geometry_type field.
 */
package app.model2;

import org.zenvevex.neshan.map.tools.GeoType;

/**
 * One online layer of a layer category, as the server sends it: its icon, its style (JSON that
 * LayerStyles reads) and the kind of geometry its points have. A realtime layer is reloaded in
 * the background; status asks for a centre marker on lines and polygons as well.
 */
public class MapLayer {
    /**
     * id is a long, so layer ids beyond the int range are kept.
     */
    private long id;
    private String title;
    private String icon;
    private String style;
    /**
     * Both primitive flags default to false when they are not set.
     */
    private boolean realtime;
    private boolean status;
    private GeoType geometry_type;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getStyle() {
        return style;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public boolean getStatus() {
        return status;
    }

    public GeoType getGeoType() {
        return geometry_type;
    }
}
