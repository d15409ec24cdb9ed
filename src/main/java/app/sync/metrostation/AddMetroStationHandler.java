/*
 * Applies an add-metro-station job from the pack sync: the job object becomes a
 * MetroStationDao.MetroStation, which is then inserted.
 */
package app.sync.metrostation;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.base.BaseSyncHandler;
import app.data.recent.PointCallback;
import app.data.recent.MetroStationDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the metro station of a pack job.
 */
public class AddMetroStationHandler extends BaseSyncHandler {

    public AddMetroStationHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a MetroStationDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof MetroStationDao) {
            // fromJson runs before insert is called, so if it throws, insert is never reached.
            // fromJson decides which keys the station must carry.
            try {
                ((MetroStationDao) callback).insert(MetroStationDao.MetroStation.fromJson(data));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
