// Stand-in for the map SDK's Billboard (the SDK is native and can't be had): an element standing
// upright on one position (markers, texts, popups).
package com.rallevia.vectorelements;

import com.rallevia.core.MapPos;
import com.rallevia.geometry.PointGeometry;

public abstract class Billboard extends VectorElement {

    Billboard(MapPos pos) {
        super(new PointGeometry(pos));
    }

    public void setPos(MapPos pos) {
        geometry = new PointGeometry(pos);
    }
}
