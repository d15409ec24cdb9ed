// Stand-in for the map SDK's ScreenPosVector (the SDK is native and can't be had): a list of
// screen positions.
package com.rallevia.core;

import java.util.ArrayList;

public class ScreenPosVector {
    private final ArrayList<ScreenPos> poses = new ArrayList<ScreenPos>();

    public ScreenPosVector() {
    }

    public void add(ScreenPos pos) {
        poses.add(pos);
    }
}
