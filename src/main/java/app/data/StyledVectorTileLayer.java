/*
 * Vector tile layer that records the last value it sent to its decoder for each style parameter.
 * updateStyleParameter uses that record to skip pushing an unchanged value again.
 */
package app.data;

import com.rallevia.datasources.TileDataSource;
import com.rallevia.layers.VectorTileLayer;
import com.rallevia.vectortiles.MBVectorTileDecoder;

import java.util.HashMap;
import java.util.Map;

import app.util2.StringUtils;

public class StyledVectorTileLayer extends VectorTileLayer {

    /**
     * Mirrors what was last passed to decoder.setStyleParameter. It is only written by
     * updateStyleParameter.
     */
    public Map<String, String> styleParameters;
    public MBVectorTileDecoder decoder;

    public StyledVectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource, decoder);
        this.decoder = decoder;
        styleParameters = new HashMap<String, String>();
    }


    public void resetStyleParameter(String name) {
    }

    /**
     * Returns false and does nothing only when the stored value is non-empty and equal to value.
     * For example, setting "1" twice gives true and then false, while an empty value is pushed
     * every time.
     */
    public boolean updateStyleParameter(String name, String value) {

        String old = styleParameters.get(name);
        if (StringUtils.isNotEmpty(old) && old.equals(value)) {
            return false;
        }

        decoder.setStyleParameter(name, value);
        styleParameters.put(name, value);
        return true;
    }

}
