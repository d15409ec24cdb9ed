// Stand-in for the map SDK's EPSG3857 (the SDK is native and can't be had): spherical Web
// Mercator in metres, on a sphere of radius 6378137 m; z is kept as it is.
package com.rallevia.projections;

import com.rallevia.core.MapPos;

public class EPSG3857 extends Projection {
    private static final double EARTH_RADIUS = 6378137;

    public EPSG3857() {
    }

    @Override
    public MapPos fromWgs84(MapPos wgs84Pos) {
        double x = EARTH_RADIUS * Math.toRadians(wgs84Pos.getX());
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(wgs84Pos.getY()) / 2));
        return new MapPos(x, y, wgs84Pos.getZ());
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        double lng = Math.toDegrees(pos.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(pos.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new MapPos(lng, lat, pos.getZ());
    }
}
