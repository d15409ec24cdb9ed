/*
 * Applies an add-category job from the pack sync by passing the job's four fields straight to
 * CategoryDao.insert.
 */
package app.sync.category;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.base.BaseSyncHandler;
import app.data.recent.PointCallback;
import app.data.recent.CategoryDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the category of a pack job (id, title, order, is_main).
 */
public class AddCategoryHandler extends BaseSyncHandler {

    public AddCategoryHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a CategoryDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof CategoryDao) {
            // All four values are read before insert is called, so a missing or non-numeric key
            // stops the job with nothing written. is_main is true only when it equals 1; for
            // example, 0 or 2 both give false.
            try {
                ((CategoryDao) callback).insert(data.getInt("id"), data.getString("title"), data.getInt("order"), data.getInt("is_main") == 1);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
