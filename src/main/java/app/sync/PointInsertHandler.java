/*
 * Sync handler that saves incoming point JSON with checkContent false, so PointSaveHandler's
 * validation counter is never incremented. Callbacks that are not a PointStore are ignored.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;

import app.data.recent.PointStore;
import app.data.recent.PointCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PointInsertHandler extends PointSaveHandler {

    public PointInsertHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof PointStore) {
            savePoint(data, false, (PointStore)callback);
        }
    }
}
