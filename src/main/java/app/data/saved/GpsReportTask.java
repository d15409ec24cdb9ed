/*
 * Reports one GPS sample to the server: the raw position, the road-snapped position, the speed,
 * the heading and a type string. The task is persisted as JSON. parseResponse sets only the keys
 * that are present, so any missing key keeps the value given to the constructor. execute sends the
 * sample asynchronously and removes the job from the JobManager only when the reply has a body.
 * Failures are ignored and leave the job in place.
 */
package app.data.saved;

import android.content.Context;

import com.rallevia.core.MapPos;

import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseHelper;
import app.util.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GpsReportTask extends ServerJob {

    public String type;
    public MapPos snappedPosition;
    public MapPos gpsPosition;
    public int speed;
    public float degree;
    /**
     * Capture time in milliseconds on the System.currentTimeMillis scale; execute compares it
     * against the current clock.
     */
    public long currentTime;

    public GpsReportTask(Context context, int id, String type, MapPos snappedPosition, MapPos gpsPosition, int speed, float degree, long currentTime) {
        super(context, id);
        this.snappedPosition = snappedPosition;
        this.gpsPosition = gpsPosition;
        this.type = type;
        this.speed = speed;
        this.degree = degree;
        this.currentTime = currentTime;
    }

    @Override
    public void parseResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // Both keys of a pair must be present. A lone gpsX, for example, leaves gpsPosition
        // unchanged.
        if (jsonObject.has("gpsX") && jsonObject.has("gpsY"))
            this.gpsPosition = new MapPos(jsonObject.getDouble("gpsX"), jsonObject.getDouble("gpsY"));

        if (jsonObject.has("snappedX") && jsonObject.has("snappedY"))
            this.snappedPosition = new MapPos(jsonObject.getDouble("snappedX"), jsonObject.getDouble("snappedY"));

        if (jsonObject.has("speed"))
            this.speed = jsonObject.getInt("speed");

        if (jsonObject.has("degree"))
            this.degree = (float) jsonObject.getDouble("degree");

        if(jsonObject.has("type"))
            this.type=jsonObject.getString("type");

        if(jsonObject.has("currentTime"))
            this.currentTime=jsonObject.getLong("currentTime");
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.type);

        // Both positions must be non-null here, because their coordinates are read directly.
        jsonObject.put("snappedX", this.snappedPosition.getX());
        jsonObject.put("snappedY", this.snappedPosition.getY());

        jsonObject.put("gpsX", this.gpsPosition.getX());
        jsonObject.put("gpsY", this.gpsPosition.getY());

        jsonObject.put("speed", this.speed);
        jsonObject.put("degree", this.degree);
        jsonObject.put("currentTime",this.currentTime);
        return jsonObject.toString();
    }

    @Override
    public void execute(JobManager jobManager) {
        // The last argument is the sample's age, not its timestamp. A sample captured 1500 ms ago
        // is sent as 1500. Math.abs turns a capture time that lies in the future into a positive
        // value as well.
        DatabaseHelper.getApiService().reportGps(AppUtils.getLoginToken(this.context),
                this.type,
                this.snappedPosition.getX(),
                this.snappedPosition.getY(),
                this.gpsPosition.getX(),
                this.gpsPosition.getY(),
                this.speed,
                this.degree,
                Math.abs(this.currentTime - System.currentTimeMillis())
        ).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (response != null && response.body() != null) {
                    jobManager.deleteJob(GpsReportTask.this.getRequestId());
                }
            }

            // Nothing is logged on failure and deleteJob is not called, so the job record is left
            // as it was.
            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

            }
        });
    }
}
