/*
 * Value object for a named feature with a code, a GeoType and a mutable level. name, code and
 * geoType are final and set once by the constructor.
 */
package app.model;

import org.zenvevex.neshan.map.tools.GeoType;

/**
 * Basic feature that has a name and a code.
 */
public class Feature {

    public final String name;
    public final String code;
    public final GeoType geoType;
    /**
     * Public as well as having setLevel, so it can be changed directly without going through the
     * setter.
     */
    public int level;

    /**
     * The order of the arguments is not the order of the fields. geoType comes second and code
     * third, so callers must not swap them. dynamic is not stored.
     */
    public Feature(String name, GeoType geoType, String code, int level, boolean dynamic) {
        this.name = name;
        this.geoType = geoType;
        this.code = code;
        setLevel(level);
    }


    public int getLevel() {
        return level;
    }

    /**
     * Final because the constructor calls it, so a subclass override cannot run before the
     * subclass is set up.
     */
    public final void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public GeoType getGeoType() {
        return geoType;
    }
}
