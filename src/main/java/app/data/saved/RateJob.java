/*
 * Sends a point rating with an optional comment through the REST client's rate call. The stored
 * JSON holds server_id, comment, rate and isOnline, and loadJobs rebuilds this task for rows of
 * type pointComment. The row is deleted only when the reply body is a positive integer. The
 * failure callback does nothing, so the row is retried on a later run.
 */
package app.data.saved;

import android.content.Context;

import app.util.AppUtils;
import app.data.recent.PointStore;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RateJob extends ServerJob {

	public int pointId;
	public int rate;
	public String comment;

	/**
	 * Note the argument order, comment before rate. The local point id is mapped to the server id,
	 * and if that lookup throws, comment and rate stay unset.
	 */
	public RateJob(Context context, int requestId, int pointId, String comment, int rate) {
		super(context, requestId);
		try {
			PointStore ls = new PointStore(context);
			this.pointId = ls.getServerId(pointId);
			this.comment = comment;
			this.rate = rate;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void parseResponse(String body) throws JSONException {
		JSONObject jsonObject = new JSONObject(body);
		pointId = jsonObject.getInt("server_id");
		// comment is optional because put with a null value drops the key during serialize.
		if (jsonObject.has("comment"))
			comment = jsonObject.getString("comment");
		rate = jsonObject.getInt("rate");
		online = jsonObject.getInt("isOnline");
	}

	@Override
	public String serialize() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("server_id", pointId);
		object.put("comment", comment);
		object.put("rate", rate);
		object.put("isOnline", online);
		return object.toString();
	}

	@Override
	public void execute(final JobManager jobManager) {
		DatabaseHelper.getApiClient().rate(pointId, 53009, AppUtils.getLoginToken(context), comment, rate)
				.enqueue(new Callback<Integer>() {
					@Override
					public void onFailure(Call<Integer> call, Throwable t) {

					}

					@Override
					public void onResponse(Call<Integer> call, Response<Integer> response) {
						// A body of 0 or below is treated like a failure and keeps the row.
						if (response != null && response.body() != null && response.body() > 0) {
							jobManager.deleteJob(getRequestId());
						}
					}
				});
	}
}
