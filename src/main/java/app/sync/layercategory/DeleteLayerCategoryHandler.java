/*
 * Applies a pack job that removes one layer-category link by passing both of its ids to
 * LayerCategoryDao.delete.
 */
package app.sync.layercategory;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.base.BaseSyncHandler;
import app.data.recent.PointCallback;
import app.data.recent.LayerCategoryDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a layer out of a category, as a pack job says (layer_id, category_id).
 */
public class DeleteLayerCategoryHandler extends BaseSyncHandler {

    public DeleteLayerCategoryHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a LayerCategoryDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof LayerCategoryDao) {
            // layer_id is passed first and category_id second. Both are read before delete runs,
            // so if either is missing or non-numeric, the call throws and nothing is removed.
            try {
                ((LayerCategoryDao) callback).delete(data.getInt("layer_id"), data.getInt("category_id"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
