/*
 * Sends a text description for a map position, with an optional photo and audio clip, directly
 * through the API service instead of through buildParams. The task is persisted as JSON holding x,
 * y and the three strings. execute encodes any attached media as Base64 and sends the request
 * asynchronously. Only a reply with a non-null body leads to deleting the local media files and
 * then removing the job from the JobManager. A failure only logs the error and leaves the job in
 * place.
 */
package app.data.saved;

import android.content.Context;
import android.net.Uri;

import com.rallevia.core.MapPos;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseHelper;
import app.util.AppUtils;
import app.util2.FileUtils;
import app.util2.BitmapHelper;
import app.util2.StringUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DescriptionPoint extends ServerJob {

    public MapPos position;
    /**
     * imagePath is parsed as a Uri, while audioPath is opened as a plain file path. A null or
     * empty value means there is no attachment of that kind.
     */
    public String description, imagePath, audioPath;

    public DescriptionPoint(Context context, int id, MapPos position, String description, String imagePath, String audioPath) {
        super(context, id);
        this.position = position;
        this.description = description;
        this.imagePath = imagePath;
        this.audioPath = audioPath;
    }

    @Override
    public void parseResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        this.position = new MapPos(jsonObject.getDouble("x"), jsonObject.getDouble("y"));
        this.description = jsonObject.getString("description");
        this.imagePath = jsonObject.getString("imagePath");
        // All five keys are read without has() checks, so a missing one throws JSONException.
        this.audioPath=jsonObject.getString("audioPath");
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("x", this.position.getX());
        jsonObject.put("y", this.position.getY());
        jsonObject.put("description", this.description);
        jsonObject.put("imagePath", this.imagePath);
        jsonObject.put("audioPath", this.audioPath);
        return jsonObject.toString();
    }

    @Override
    public void execute(JobManager jobManager) {

        // An absent attachment becomes an empty string, so the API call receives both media
        // parameters every time. The image passes through loadCorrectedBitmap before it is
        // encoded.
        String imageString = StringUtils.isNotEmpty(imagePath)? BitmapHelper.encodeToBase64(BitmapHelper.loadCorrectedBitmap(this.context, Uri.parse(this.imagePath))):"";
        String audioString=StringUtils.isNotEmpty(audioPath)?FileUtils.encodeFileToBase64(new File(this.audioPath)):"";
        DatabaseHelper.getApiService().sendDescription(53009,
                AppUtils.getLoginToken(this.context),
                position.getX(),
                position.getY(),
                description,
                imageString,
                audioString
        ).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // Retrofit gives a null body for unsuccessful HTTP responses, so only a parsed
                // reply counts as delivered. The Boolean value itself is not examined.
                if (response != null && response.body() != null) {
                    if(StringUtils.isNotEmpty(getImagePath(DescriptionPoint.this)))
                        FileUtils.deleteFile(new File(getImagePath(DescriptionPoint.this)));
                    if(StringUtils.isNotEmpty(getAudioPath(DescriptionPoint.this)))
                        FileUtils.deleteFile(new File(getAudioPath(DescriptionPoint.this)));
                    // The job is removed only after both media files have been deleted.
                    jobManager.deleteJob(DescriptionPoint.this.getRequestId());
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Static accessors that the anonymous callback uses to read the outer instance's paths.
     */
    public static String getImagePath(DescriptionPoint descriptionPoint) {
        return descriptionPoint.imagePath;
    }
    public static String getAudioPath(DescriptionPoint descriptionPoint) {
        return descriptionPoint.audioPath;
    }
}
