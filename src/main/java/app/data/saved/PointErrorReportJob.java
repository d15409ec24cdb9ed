/*
 * Reports an error on a point through the REST client. The constructor turns the local point id
 * into a server id through PointStore. serialize and parseResponse round-trip server_id, type,
 * description, imagePath and isOnline as JSON. execute Base64-encodes the image when a path is set
 * and sends the PointError.ErrorType name at ordinal type. It deletes the job row once a reply
 * with a body arrives; a failed call leaves the row for a later runJobs.
 */
package app.data.saved;

import android.content.Context;
import android.net.Uri;

import app.util.AppUtils;
import app.data.recent.PointStore;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.model2.PointError;
import database.DatabaseHelper;
import app.util2.BitmapHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PointErrorReportJob extends ServerJob {

	public int pointId;
	public int type;
	public String description = "";
	public String imagePath;

	/**
	 * If the server id lookup throws, the remaining assignments are skipped and the fields keep
	 * their defaults: pointId 0, type 0, description "" and imagePath null.
	 */
	public PointErrorReportJob(Context context, int requestId, int pointId, int type, String description, String imagePath) {
		super(context, requestId);
		try {
			PointStore ls = new PointStore(context);
			this.pointId = ls.getServerId(pointId);
			this.type = type;
			this.description = description;
			this.imagePath = imagePath;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void parseResponse(String body) throws JSONException {
		JSONObject jsonObject = new JSONObject(body);
		pointId = jsonObject.getInt("server_id");
		type = jsonObject.getInt("type");
		// Checked with has() because org.json's put with a null value removes the key, so a null
		// description or imagePath is not written by serialize.
		if (jsonObject.has("description"))
			description = jsonObject.getString("description");
		if (jsonObject.has("imagePath"))
			imagePath = jsonObject.getString("imagePath");
		// isOnline is required: getInt throws when it is missing, and loadJobs then skips the row.
		online = jsonObject.getInt("isOnline");
	}

	@Override
	public String serialize() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("server_id", pointId);
		object.put("type", type);
		object.put("description", description);
		object.put("imagePath", imagePath);
		object.put("isOnline", online);
		return object.toString();
	}

	@Override
	public void execute(final JobManager jobManager) {
		String base64 = "";
		// Without an image, an empty string is sent in place of the Base64 data.
		if (imagePath != null) {
			base64 = BitmapHelper.encodeToBase64(BitmapHelper.loadCorrectedBitmap(context, Uri.parse(imagePath)));
		}

		DatabaseHelper.getApiClient().reportPointError(pointId, AppUtils.getLoginToken(context),
				PointError.ErrorType.values()[type].name(), base64, description).enqueue(new Callback<Boolean>() {
			@Override
			public void onFailure(Call<Boolean> call, Throwable t) {

			}

			@Override
			public void onResponse(Call<Boolean> call, Response<Boolean> response) {
				// Any non-null body counts as success, false included, so the row is deleted
				// either way.
				if (response != null && response.body() != null) {
					jobManager.deleteJob(getRequestId());
				}
			}
		});
	}
}
