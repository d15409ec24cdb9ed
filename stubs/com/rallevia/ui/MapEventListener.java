// Stand-in for the map SDK's MapEventListener (the SDK is native and can't be had): the map view
// calls it when the camera moves, when it has stopped, and on clicks that no vector element took.
package com.rallevia.ui;

public class MapEventListener {

    public MapEventListener() {
    }

    public void onMapMoved() {
    }

    public void onMapStable() {
    }

    public void onMapClicked(MapClickInfo mapClickInfo) {
    }
}
