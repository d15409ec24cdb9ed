// Stand-in for the map SDK's BitmapOverlayRasterTileDataSource (the SDK is native and can't be
// had): a bitmap laid on the map, its corners (screen positions) pinned to map positions. Its
// tiles would be drawn from the bitmap; the stand-in draws none and keeps the parameters.
package com.rallevia.datasources;

import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapTile;
import com.rallevia.core.ScreenPosVector;
import com.rallevia.datasources.components.TileData;
import com.rallevia.graphics.Bitmap;
import com.rallevia.projections.Projection;

public class BitmapOverlayRasterTileDataSource extends TileDataSource {
    private final int minZoom;
    private final int maxZoom;
    private final Bitmap bitmap;
    private final Projection projection;
    private final MapPosVector mapPoses;
    private final ScreenPosVector bitmapPoses;

    public BitmapOverlayRasterTileDataSource(int minZoom, int maxZoom, Bitmap bitmap, Projection projection,
                                             MapPosVector mapPoses, ScreenPosVector bitmapPoses) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.bitmap = bitmap;
        this.projection = projection;
        this.mapPoses = mapPoses;
        this.bitmapPoses = bitmapPoses;
    }

    /** No tile is drawn from the bitmap. */
    @Override
    public TileData loadTile(MapTile tile) {
        return null;
    }
}
