/*
 * Sends a new login token to the server using the confirmToken method. The persisted form is the
 * bare token string, so serialize and parseResponse just copy it out and back in. On success it
 * saves the token, starts a profile fetch, clears the file cache and sets the sync state to 0, in
 * that order.
 */
package app.data.saved;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util2.FileUtils;
import app.prefs.PreferenceStore;
import app.session.ProfileFetcher;
import app.util.AppUtils;

public class ConfirmTokenTask extends BaseRequest {

    public String token;
    public Context context2;

    public ConfirmTokenTask(Context context, int id, String token) {
        super(context, id);
        this.context2 = context;
        this.token = "";
        this.token = token;
    }

    @Override
    public void parseResponse(String response) {
        this.token = response;
    }

    @Override
    public String serialize() {
        return this.token;
    }

    @Override
    public Map<String, String> buildParams(int clientId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "confirmToken");

        params.put("newToken", this.token);
        addCommonParams(params, clientId);
        return params;
    }

    @Override
    public boolean handleError(int errorId, JSONObject jsonObject) {
        // Error ids -1 and -5 are reported as handled without consulting the base class.
        return (errorId == -1 || errorId == -5 || super.handleError(errorId, jsonObject));
    }

    @Override
    public boolean handleSuccess(JSONObject response) {
        AppUtils.saveLoginToken(context2, token);
        ProfileFetcher.create(context2).fetch();
        FileUtils.clearCache(context2);
        PreferenceStore.setSyncState(context2, 0);
        return true;
    }
}
