// Stand-in for the map SDK's ClusterElementBuilder (the SDK is native and can't be had): the
// base of the objects that make the element shown for a cluster. The app only derives a holder
// of metadata key names from it (app.map.overlay.ClusterKeys), so it has no members.
package com.rallevia.layers;

public class ClusterElementBuilder {

    public ClusterElementBuilder() {
    }
}
