/*
 * A hotspot that, once its superclass has handled a click, passes its own identifier to the
 * panorama activity's changepano and returns the superclass result unchanged.
 */
package app.map.geo;

import org.zenvevex.neshan.activities.PanoramaActivity;

import hotspot.Hotspot;
import texture.Texture;

public class PanoramaMarker extends Hotspot {
    /**
     * Receives the hotspot id on every click through changepano.
     */
    public PanoramaActivity activity;

    public PanoramaMarker(PanoramaActivity activity, long id, Texture styleGraphics, float x, float y, float width, float height) {
        super(id, styleGraphics, x, y, width, height);
        this.activity = activity;
    }


    @Override
    public boolean handleClick(Object object) {
        boolean result = super.handleClick(object);
        activity.changepano(getIdentifier());
        return result;
    }
}
