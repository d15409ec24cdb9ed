/*
 * Applies an edit-layer job from the pack sync: the whole job object becomes a LayerDao.Layer2,
 * which replaces the stored layer through update.
 */
package app.sync.layer;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.base.BaseSyncHandler;
import app.data.recent.PointCallback;
import app.data.recent.LayerDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the layer of a pack job.
 */
public class EditLayerHandler extends BaseSyncHandler {

    public EditLayerHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a LayerDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof LayerDao) {
            // fromJson runs before update is called, so if it throws, update is never reached.
            // fromJson decides which keys the job needs.
            try {
                ((LayerDao) callback).update(LayerDao.Layer2.fromJson(data));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
