/*
 * Sends every field of the stored Review, plus the login token, to reportRoadError. parseResponse
 * restores the Review from the stored JSON. A reply with any non-null body deletes the row; a
 * failure is only logged. directionError and limitAccessError are converted with toString, so both
 * must be non-null when execute runs.
 */
package app.data.saved;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.util.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.model2.Review;
import database.DatabaseHelper;

import java.lang.reflect.Type;

/**
 * Reports a road error; the whole Review is stored as Gson JSON.
 */
public class RoadErrorReportJob extends ServerJob{

	public Review road;

	public RoadErrorReportJob(Context context, int requestId, Review road) {
		super(context, requestId);
		this.road = road;
	}

	@Override
	public void parseResponse(String body) {
		Gson g= new Gson();
		// Review is not generic, so this type token resolves to the same type as Review.class.
		Type typeToken = new TypeToken<Review>() {
		}.getType();
		road = g.fromJson(body, typeToken);
	}

	@Override
	public String serialize() {
		return new Gson().toJson(road);
	}

	@Override
	public void execute(final JobManager jobManager) {
		DatabaseHelper.getApiClient().reportRoadError(AppUtils.getLoginToken(context),road.roadId,road.invalidName,
				road.newName, road.shapeError,road.directionError.toString(),road.roadPublic,road.closed,
				road.limitAccessError.toString(),road.uturn,road.description, road.x,road.y)
				.enqueue(new Callback<Boolean>() {
			@Override
			public void onFailure(Call<Boolean> call, Throwable t) {
				t.printStackTrace();
			}

			@Override
			public void onResponse(Call<Boolean> call, Response<Boolean> response) {
				if (response != null && response.body() != null) {
					jobManager.deleteJob(getRequestId());
				}
			}
		});
	}
}
