package app.data.saved;

import android.content.Context;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.recent.PointStore;

/**
 * Edit request that reuses the add flow with no images; pointId2 holds the server id of the point
 * being edited.
 */
public class EditPointTask extends AddPointTask {

    public int pointId2;

    public EditPointTask(Context context, int pointId, int id, int selectedPointId) {
        super(context, pointId, id, null);
        try {
            this.pointId2 = new PointStore(context).getServerId(selectedPointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseResponse(String response) throws JSONException {
        // Expects "addJson|serverId", as serialize writes; the JSON must not hold a '|'.
        String[] parts = response.split("\\|");
        this.pointId2 = Integer.parseInt(parts[1]);
        super.parseResponse(parts[0]);
    }

    @Override
    public String serialize() throws JSONException {
        return String.format(Locale.US, "%s|%d", super.serialize(), this.pointId2);
    }

    @Override
    public boolean handleError(int errorId, JSONObject jsonObject) {
        // Errors -8, -7, -5 and -6 are handled here, before the add-point handling runs.
        return (errorId == -8 || errorId == -7 || errorId == -5 || errorId == -6 || super.handleError(errorId, jsonObject));
    }

    @Override
    public void addModuleHeaders(Map<String, String> params) {
        params.put("module", "ZurichMobileV10");
        params.put("method", "editPoint");
    }

    @Override
    public void addPointFields(Map<String, String> params) throws SQLException {
        super.addPointFields(params);
        // Sends the server id of the edited point after the add fields; if that row is missing,
        // only this id is added.
        params.put("pointId", String.valueOf(this.pointId2));
    }
}
