/*
 * Sync handler that deletes a locally stored point matched by the server id in the JSON's point_id
 * field. Only PointStore callbacks are acted on; any other callback is ignored without error.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.data.recent.PointCallback;
import app.data.recent.PointStore;
import app.base.BaseSyncHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PointRemoveHandler extends BaseSyncHandler {

    public PointRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof PointStore) {
            removePoint(data, (PointStore)callback);
        }
    }

    public final void removePoint(JSONObject data, PointStore pointStore) throws IOException, JSONException {
        // A missing or non-integer point_id throws JSONException to the caller. An SQLException
        // from the delete is only printed, so the caller sees success.
        try {
            int server_id =data.getInt("point_id");
            pointStore.deleteByServerId(server_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
