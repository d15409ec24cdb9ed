/*
 * Abstract marker layer fixed to the map view's Web Mercator projection, which subclasses extend
 * as vector element filters.
 */
package app.layers;

import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;

import org.zenvevex.carto.map.android.view.MapView;

public abstract class BaseMapOverlay extends MarkerLayer implements VectorElementFilter {

    //region Contructors
    public BaseMapOverlay() {
        super(MapView.webMercatorProjection);
    }
    //endregion

}
