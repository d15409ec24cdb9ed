/*
 * Groups a speed camera's line number, its map position and the Marker tied to it, all set by the
 * constructor and kept as public fields.
 */
package org.zenvevex.neshan.model;

import com.rallevia.core.MapPos;
import com.rallevia.vectorelements.Marker;

public class SpeedCamera {
    public int lineNumber;
    public MapPos cameraPos;
    public Marker marker;

    public SpeedCamera(int lineNumber, MapPos cameraPos, Marker marker) {
        this.lineNumber = lineNumber;
        this.cameraPos = cameraPos;
        this.marker = marker;
    }
}
