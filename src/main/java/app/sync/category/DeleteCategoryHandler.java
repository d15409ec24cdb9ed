/*
 * Applies a delete-category job from the pack sync by passing the job's id to CategoryDao.delete.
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
 * Deletes the category whose id a pack job names.
 */
public class DeleteCategoryHandler extends BaseSyncHandler {

    public DeleteCategoryHandler(Context context) {
        super(context);
    }

    /**
     * Stores other than a CategoryDao are ignored; a missing key throws JSONException, database errors
     * are only logged.
     */
    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof CategoryDao) {
            // Only id is read, so any other keys in the job are ignored. id is read before delete
            // runs, so a missing id removes nothing.
            try {
                ((CategoryDao) callback).delete(data.getInt("id"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
