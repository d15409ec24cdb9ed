/*
 * Queues a logout as a parameter-map request through BaseRequest. It stores no data, so serialize
 * returns an empty string and parseResponse ignores its input. On success it clears user data
 * through ProfileUtils, and it returns true from both handlers for every response.
 */
package app.data.saved;

import android.content.Context;

import app.util.ProfileUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogoutJob extends BaseRequest {
	public LogoutJob(Context context, int id) {
		super(context, id);
		this.context = context;
	}

	/**
	 * Declared in this class and so hides any inherited field of the same name; handleSuccess
	 * reads this one.
	 */
	public Context context;

	@Override
	public String serialize() {
		return "";
	}

	@Override
	public void parseResponse(String body) {

	}

	@Override
	public Map<String, String> buildParams(int token) {
		Map<String, String> params = new HashMap<>();
		params.put("module", "ZurichMobileV10");
		params.put("method", "logout");
		addCommonParams(params, token);
		return params;
	}

	@Override
	public boolean handleSuccess(JSONObject response) {
		ProfileUtils.clearUserData(context);
		return true;
	}

	@Override
	public boolean handleError(int errorCode, JSONObject json) {
		return true;
	}
}
