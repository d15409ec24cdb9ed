// Stand-in for the map SDK's VectorElementEventListener (the SDK is native and can't be had):
// the map view calls it when an element of its vector layer is clicked.
package com.rallevia.layers;

import com.rallevia.ui.VectorElementClickInfo;

public class VectorElementEventListener {

    public VectorElementEventListener() {
    }

    /** True when the click is handled, so that it goes no further. */
    public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
        return false;
    }
}
