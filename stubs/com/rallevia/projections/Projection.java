// Stand-in for the map SDK's Projection (the SDK is native and can't be had): converts map
// positions between this projection and WGS84 longitude/latitude.
package com.rallevia.projections;

import com.rallevia.core.MapPos;

public abstract class Projection {

    public abstract MapPos fromWgs84(MapPos wgs84Pos);

    public abstract MapPos toWgs84(MapPos pos);
}
