/*
 * Abstract base for queued server requests: each subclass builds a parameter map, writes its
 * fields to a text line and reads them back, and decides from the server's reply whether its job
 * is finished. execute sends the parameters through ApiClient and routes the reply to
 * handleResponse or the failure to handleFailure; both remove the request id from
 * JobManager.jobTypes. handleResponse finds the reply object under the name that makeResName
 * stored, so buildParams must call addCommonParams before the reply arrives.
 */
package app.data.saved;

import android.content.Context;

import app.util.AppUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

public abstract class BaseRequest {
    public final int requestId;
    public int online;
    public String resName;
    public final Context context;


    public BaseRequest(Context context, int requestId) {
        this.requestId = requestId;
        this.context = context;
        // Connectivity is sampled once here, so the flag shows the state when the request was
        // created, not when it is sent.
        online = AppUtils.isPingOnline(context) ? 1 : 0;
    }

    public abstract void parseResponse(String response) throws JSONException;

    public abstract String serialize() throws JSONException;


    public abstract Map<String, String> buildParams(int resoultionNum);

    public boolean handleError(int error, JSONObject e) {return false;}

    public abstract boolean handleSuccess(JSONObject data);

    private void handleResponse(JobManager manager, JSONObject response) {
        // Removed before any parsing, so even a malformed reply clears the id.
        JobManager.jobTypes.remove(Integer.valueOf(requestId));

        final String resName = getResName();
        try {
            // A missing key throws JSONException, which is only logged, and the job stays queued.
            JSONObject resNameObject = response.getJSONObject(resName);
            int error = resNameObject.getInt("error");
            if(error == 0) {
                try {
                    // Exceptions from subclass handlers are caught and logged, leaving the job in
                    // place.
                    if(handleSuccess(resNameObject.getJSONObject("data")))
                        manager.deleteJob(getRequestId());
                } catch (Throwable t) {t.printStackTrace(); }
            } else {
                try {
                    // The base handleError returns false, so an error reply keeps the job unless a
                    // subclass accepts that code.
                    if(handleError(resNameObject.getInt("error"), resNameObject))
                        manager.deleteJob(getRequestId());
                } catch (Throwable t) {t.printStackTrace(); }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleFailure(Exception e) {
        JobManager.jobTypes.remove(Integer.valueOf(requestId));
    }

    public void execute(int resolutionNum, JobManager knownData) {
        ApiClient.sendRequest(
                buildParams(resolutionNum),
                response -> handleResponse(knownData, response),
                e -> handleFailure(e)
        );
    }

    public final int getRequestId() { return requestId; }

    public final String getResName() { return resName; }


    public void addCommonParams(Map<String, String> param, int resolutionNum) {
        param.put("uuid", AppUtils.getLoginToken(context));
        param.put("resName", makeResName(resolutionNum));
    }

    // Stores the generated name so the response can be looked up by it
    public final String makeResName(int resolutionNum) {
        // For example, resolutionNum 3 gives "res3", which is also the key the reply is read from.
        return resName = "res" + resolutionNum;
    }
}
