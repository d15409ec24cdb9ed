// Stand-in for the map SDK's PanningMode (the SDK is native and can't be had): how the map
// follows panning gestures.
package com.rallevia.components;

public enum PanningMode {
    PANNING_MODE_STICKY_FINAL
}
