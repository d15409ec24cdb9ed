package app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallevia.datasources.HTTPTileDataSource;
import com.rallevia.styles.CompiledStyleSet;
import com.rallevia.vectortiles.MBVectorTileDecoder;

import org.junit.Test;

/**
 * A map style item of the layers menu (night mode, ...) pushes its value into the base map's
 * decoder; the layer sends a value only when it differs from the one it sent last.
 */
public class StyledVectorTileLayerTest {

    @Test
    public void sendsAStyleValueOnlyWhenItChanges() {
        StyledVectorTileLayer layer = new StyledVectorTileLayer(
                new HTTPTileDataSource(10, 17, "http://tiles.example/{zoom}/{x}/{y}"),
                new MBVectorTileDecoder(new CompiledStyleSet(null)));

        assertTrue(layer.updateStyleParameter("nightMode", "1"));
        assertFalse(layer.updateStyleParameter("nightMode", "1"));
        assertTrue(layer.updateStyleParameter("nightMode", "0"));
    }
}
