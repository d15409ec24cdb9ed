/*
 * Loads the signed-in user's profile from the server and applies it locally. fetch builds the
 * request parameters, including the stored login token, and passes them to ApiClient.request with
 * handleResponse as the success callback. On success the "res" → "data" object goes to the shared
 * UserProfile, and topics are subscribed through AppUtils afterwards.
 */
package app.session;

import android.content.Context;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

public class ProfileFetcher {

    public final Context context;

    public ProfileFetcher(Context context) {
        this.context = context;
    }

    public static ProfileFetcher create(Context context) {
        return new ProfileFetcher(context);
    }

    private void handleResponse(JSONObject payload) {
        // Runs first so the profile is updated even though topic subscription follows; a JSON
        // error here is only printed and does not stop the subscription.
        applyProfileJson(payload);
        AppUtils.subscribeTopics(context);
    }

    public static void logError(Exception ex) {
        String message = "err:" + ex.getMessage();
    }

    public final Map<String, String> buildParams() {
        Map<String, String> params = new HashMap();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profile");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", "res");
        return params;
    }

    public final void applyProfileJson(JSONObject profileResponse) {
        JSONObject resp;
        try {
            // Throws if "res" or "data" is absent, so updateFromJson is skipped for that response.
            resp = profileResponse.getJSONObject("res");
            JSONObject data = resp.getJSONObject("data");
            UserProfile.getInstance(context).updateFromJson(data);
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    public void fetch() {
        ApiClient.request(buildParams(), this::handleResponse, ProfileFetcher::logError);
    }
}
