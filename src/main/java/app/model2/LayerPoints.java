/*
 * Pairs a MapLayer with its MapPoint entries. The points list starts empty, so getPoints returns a
 * list rather than null unless setPoints is given null.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

public class LayerPoints {

    private MapLayer layer;
    private List<MapPoint> points = new ArrayList<>();

    public MapLayer getLayer() {
        return layer;
    }

    public List<MapPoint> getPoints() {
        return points;
    }

    public void setLayer(MapLayer layer) {
        this.layer = layer;
    }

    public void setPoints(List<MapPoint> points) {
        this.points = points;
    }
}
