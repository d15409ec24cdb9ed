/*
 * Applies an add-metro-line job from the pack sync: the job object becomes a
 * MetroLineDao.MetroLine, which is then inserted.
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
 * Adds the metro line of a pack job.
 */
public class AddMetroLineHandler extends BaseSyncHandler {

    public AddMetroLineHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a MetroLineDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof MetroLineDao) {
            // fromJson runs before insert is called, so if it throws, insert is never reached.
            // fromJson decides which keys the line needs.
            try {
                ((MetroLineDao) callback).insert(MetroLineDao.MetroLine.fromJson(data));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
