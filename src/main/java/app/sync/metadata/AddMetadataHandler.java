/*
 * Applies an add-metadata job from the pack sync: the job object becomes a MetadataDao.Metadata,
 * which is then inserted.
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
 * Adds the metadata field of a pack job.
 */
public class AddMetadataHandler extends BaseSyncHandler {

    public AddMetadataHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a MetadataDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof MetadataDao) {
            // fromJson runs before insert is called, so if it throws, insert is never reached.
            // fromJson decides which keys the job must carry.
            try {
                ((MetadataDao) callback).insert(MetadataDao.Metadata.fromJson(data));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
