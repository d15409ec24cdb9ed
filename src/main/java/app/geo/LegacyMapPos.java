/*
 * Deprecated MapPos subclass built from x and y, or copied from another MapPos's coordinates.
 */
package app.geo;

import com.rallevia.core.MapPos;

/** MapPos wrapper. */
@Deprecated
public class LegacyMapPos extends MapPos
{
    public LegacyMapPos(double x, double y){
        super(x, y);
    }
    public LegacyMapPos(MapPos mapPos){
        this(mapPos.getX(), mapPos.getY());
    }
}
