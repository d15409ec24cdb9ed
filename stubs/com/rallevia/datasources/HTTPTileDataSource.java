// Stand-in for the map SDK's HTTPTileDataSource (the SDK is native and can't be had): loads the
// tiles of its zoom range over HTTP from a URL template with {zoom}, {x} and {y}.
package com.rallevia.datasources;

import com.rallevia.core.BinaryData;
import com.rallevia.core.MapTile;
import com.rallevia.datasources.components.TileData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPTileDataSource extends TileDataSource {
    private final int minZoom;
    private final int maxZoom;
    private final String baseURL;

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.baseURL = baseURL;
    }

    /** The template with the tile's zoom, x and y put in. */
    public String buildTileURL(String baseURL, MapTile tile) {
        return baseURL.replace("{zoom}", String.valueOf(tile.getZoom()))
                .replace("{x}", String.valueOf(tile.getX()))
                .replace("{y}", String.valueOf(tile.getY()));
    }

    /** Null outside the zoom range, and when the request fails or answers other than 200. */
    @Override
    public TileData loadTile(MapTile tile) {
        if (tile.getZoom() < minZoom || tile.getZoom() > maxZoom) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildTileURL(baseURL, tile)).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return new TileData(new BinaryData(bytes.toByteArray()));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
