/*
 * Applies a delete-metro-line job from the pack sync by passing the job's id to
 * MetroLineDao.delete.
 */
package app.sync.metroline;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.base.BaseSyncHandler;
import app.data.recent.PointCallback;
import app.data.recent.MetroLineDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the metro line whose id a pack job names.
 */
public class DeleteMetroLineHandler extends BaseSyncHandler {

    public DeleteMetroLineHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a MetroLineDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof MetroLineDao) {
            // Only id is read, as an int, and the other keys are ignored. A missing or non-numeric
            // id throws before delete runs, so nothing is removed.
            try {
                ((MetroLineDao) callback).delete(data.getInt("id"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
