/*
 * Applies a delete-metadata job from the pack sync by passing the job's id to MetadataDao.delete.
 */
package app.sync.metadata;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.base.BaseSyncHandler;
import app.data.recent.PointCallback;
import app.data.recent.MetadataDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the metadata field whose id a pack job names.
 */
public class DeleteMetadataHandler extends BaseSyncHandler {

    public DeleteMetadataHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a MetadataDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof MetadataDao) {
            // Only id is read, as an int, and the other keys are ignored. A missing or non-numeric
            // id throws before delete runs, so nothing is removed.
            try {
                ((MetadataDao) callback).delete(data.getInt("id"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
