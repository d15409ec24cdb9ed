/*
 * Queues an "impact" request as a parameter map carrying the server point id and the isOnline
 * value. The stored form is two space-separated integers, written by serialize and read back by
 * parseResponse. Error codes -1, -2 and -3 are handled here; any other code goes to the base
 * class.
 */
package app.data.saved;

import android.content.Context;

import app.data.recent.PointStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ViewPointJob extends BaseRequest {
	public int pointId;

	/**
	 * Maps the local id to the server id; if the lookup throws, pointId stays 0.
	 */
	public ViewPointJob(Context context, int id, int pointId) {
		super(context, id);
		try {
			PointStore ls = new PointStore(context);
			this.pointId = ls.getServerId(pointId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleSuccess(JSONObject response) {
		return true;
	}

	@Override
	public boolean handleError(int errorCode, JSONObject json) {
		return errorCode == -1 || errorCode == -2 || errorCode == -3 || super.handleError(errorCode, json);
	}

	@Override
	public Map<String, String> buildParams(int token) {
		Map<String, String> params = new HashMap<>();
		params.put("module", "ZurichMobileV10");
		params.put("method", "impact");
		params.put("pointId", String.valueOf(pointId));
		params.put("isOnline", String.valueOf(online));
		addCommonParams(params, token);
		return params;
	}

	// Stored form is "<pointId> <isOnline>"; older entries may lack the second value.
	@Override
	public void parseResponse(String body) {
		// Example: "42 1" gives pointId 42 and online 1, while "42" gives online -1. An empty body
		// makes nextInt throw, and loadJobs skips the row.
		Scanner scanner = new Scanner(body);
		pointId = scanner.nextInt();
		if (scanner.hasNext())
			online = scanner.nextInt();
		else
			online = -1;
	}

	@Override
	public String serialize() {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return String.format(Locale.US, "%d %d", pointId, online);
	}

}
