/*
 * Asks the server to delete one point, which it identifies by the point's server id rather than
 * its local id. The task is persisted as two space-separated integers, "pointId online", and
 * parseResponse reads them back with a Scanner. If the second number is missing, online comes back
 * as -1. A successful reply needs no local work, and errors are passed to the base class
 * unchanged.
 */
package app.data.saved;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import app.data.recent.PointStore;

public class DeletePointTask extends BaseRequest {

    public int pointId;

    /**
     * The local id is turned into a server id once, here. If that lookup throws, pointId stays 0.
     */
    public DeletePointTask(Context context, int id, int pointId) {
        super(context, id);
        try {
            this.pointId = new PointStore(context).getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseResponse(String response) {
        Scanner scanner = new Scanner(response);
        // nextInt throws on an empty or non-numeric string, so the stored form must start with an
        // integer.
        this.pointId = scanner.nextInt();
        if (scanner.hasNext()) {
            this.online = scanner.nextInt();
        } else {
            this.online = -1;
        }
    }

    @Override
    public String serialize() {
        // A server id of 812 with online 1 is stored as "812 1".
        return String.format(Locale.US, "%d %d", this.pointId, this.online);
    }

    @Override
    public Map<String, String> buildParams(int clientId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method",  "DeletePoint");
        params.put("pointId", String.valueOf(this.pointId));
        params.put("isOnline", String.valueOf(online));
        addCommonParams(params, clientId);
        return params;
    }

    @Override
    public boolean handleError(int errorId, JSONObject jsonObject) {
        return super.handleError(errorId, jsonObject);

    }

    @Override
    public boolean handleSuccess(JSONObject result) {
        return true;
    }
}
