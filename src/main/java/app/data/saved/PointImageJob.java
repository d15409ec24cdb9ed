/*
 * Uploads an image for a point through the REST client's uploadImage. The stored JSON holds
 * server_id, imagePath and isOnline. When the reply body is positive, the callback deletes the
 * local image file and then the job row. Both callbacks also remove this request's entry from
 * JobManager.jobTypes.
 */
package app.data.saved;

import android.content.Context;
import android.net.Uri;

import app.util.AppUtils;
import app.data.recent.PointStore;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import database.DatabaseHelper;
import app.util2.FileUtils;
import app.util2.BitmapHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PointImageJob extends ServerJob {

	/**
	 * Converts the local point id to the server id; if the lookup throws, imagePath stays unset as
	 * well.
	 */
	public PointImageJob(Context context, int requestId, int pointId, String imagePath) {
		super(context, requestId);
		try {
			PointStore ls = new PointStore(context);
			this.pointId = ls.getServerId(pointId);
			this.imagePath = imagePath;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int pointId;
	public String imagePath;

	@Override
	public void parseResponse(String body) throws JSONException {
		JSONObject jsonObject = new JSONObject(body);
		pointId = jsonObject.getInt("server_id");
		// Unlike PointErrorReportJob, imagePath is read without has(), so getString throws when
		// serialize dropped a null path, and loadJobs skips that row.
		imagePath = jsonObject.getString("imagePath");
		online = jsonObject.getInt("isOnline");
	}

	@Override
	public String serialize() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("server_id", pointId);
		object.put("imagePath", imagePath);
		object.put("isOnline", online);
		return object.toString();
	}

	@Override
	public void execute(final JobManager jobManager) {
		String base64 ="";
		if(imagePath!=null){
			base64 = BitmapHelper.encodeToBase64(BitmapHelper.loadCorrectedBitmap(context, Uri.parse(imagePath)));
		}

		DatabaseHelper.getApiClient().uploadImage(pointId, 53009, AppUtils.getLoginToken(context), base64)
				.enqueue(new Callback<Integer>() {
					@Override
					public void onFailure(Call<Integer> call, Throwable t) {
						t.printStackTrace();
						// The type entry is dropped on failure too, but the job row stays for
						// another run.
						JobManager.jobTypes.remove(requestId);
					}

					@Override
					public void onResponse(Call<Integer> call, Response<Integer> response) {
						JobManager.jobTypes.remove(requestId);
						// A body of 0 or below, or no body, keeps both the image file and the row.
						if (response != null && response.body() != null && response.body() > 0) {
							FileUtils.deleteFile(new File(getImagePath(PointImageJob.this)));
							jobManager.deleteJob(getRequestId());
						}
					}
				});
	}

	public static String getImagePath(PointImageJob job) {
		return job.imagePath;
	}
}
