/*
 * Registers the device as a parameter-map request through BaseRequest, sending deviceName under
 * "name". The stored data is deviceName as plain text, not JSON. On success it starts a profile
 * fetch and clears the file cache. Error codes -1 and -5 are handled here; any other code goes to
 * the base class.
 */
package app.data.saved;

import android.content.Context;

import app.util2.FileUtils;
import app.session.ProfileFetcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterJob extends BaseRequest {
	public Context context;
	public String deviceName = "";

	/**
	 * JobManager.register passes its argument here, and it becomes the device name that is sent.
	 */
	public RegisterJob(Context context, int id, String clientId) {
		super(context, id);
		this.context = context;
		deviceName = clientId;
	}

	@Override
	public boolean handleError(int errorCode, JSONObject json) {
		return errorCode == -1 || errorCode == -5 || super.handleError(errorCode, json);
	}

	@Override
	public boolean handleSuccess(JSONObject response) {
		ProfileFetcher.create(context).fetch();
		FileUtils.clearCache(context);
		return true;
	}

	@Override
	public void parseResponse(String body) {
		// The body is the stored job text, so the whole string becomes the device name.
		deviceName = body;
	}

	@Override
	public String serialize() {
		return deviceName;
	}

	@Override
	public Map<String, String> buildParams(int token) {
		Map<String, String> params = new HashMap<>();
		params.put("module", "ZurichMobileV10");
		params.put("method", "registerDevice");
		params.put("name", deviceName);
		addCommonParams(params, token);
		return params;
	}
}
