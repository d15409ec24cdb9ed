/*
 * Removes one metro station during a sync: handle reads the integer "id" from the job's JSON and
 * passes it to the delete method of the callback, which here is the station store itself. Nothing
 * is returned and no state is kept between jobs, so each job stands alone and jobs may run in any
 * order.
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
 * Deletes the metro station whose id a pack job names.
 */
public class DeleteMetroStationHandler extends BaseSyncHandler {

    public DeleteMetroStationHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a MetroStationDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof MetroStationDao) {
            try {
                ((MetroStationDao) callback).delete(data.getInt("id"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
