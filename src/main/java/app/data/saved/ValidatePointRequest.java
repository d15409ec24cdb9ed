/*
 * Tells the server that a point was validated or rejected, sending the point's server id, a 1/0
 * flag and a timestamp taken at construction. Its state is saved by serialize and restored by
 * parseResponse as a space-separated line. A success reply deletes the job, and so do error codes
 * -2 through -6; any other error keeps it queued.
 */
package app.data.saved;

import android.content.Context;

import app.data.recent.PointStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ValidatePointRequest extends BaseRequest {

    public int pointId; // server id, looked up from the local id
    public boolean isValid;
    public String validationTime;

    public ValidatePointRequest(Context context, int requestId, int localPointId, boolean isValid) {
        super(context, requestId);
        try {
            PointStore store = new PointStore(context);
            // Maps the local id to the server id; if the lookup throws, the error is logged and
            // pointId stays 0.
            this.pointId = store.getServerId(localPointId);
        } catch (Exception e) { e.printStackTrace();};
        this.isValid = isValid;

        Date validationDateTime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The time is fixed when the request is created, so a request sent later still carries it;
        // Locale.US keeps the digits ASCII.
        validationTime = format.format(validationDateTime);
    }

    @Override
    public void parseResponse(String response) {
        Scanner scanner = new Scanner(response);
        pointId = scanner.nextInt();
        isValid = scanner.nextBoolean();
        // The timestamp holds a space, so it is read as two tokens and joined again; the line has
        // five tokens: id, true/false, date, time, online.
        String datePart = scanner.next();
        String timePart = scanner.next();
        validationTime = datePart + " " + timePart;
        if(scanner.hasNext()) {
            online = scanner.nextInt();
        } else {
            online = -1;
        }
    }

    @Override
    public String serialize() {
        // %s writes the boolean as true or false, which nextBoolean reads back.
        return String.format(Locale.US, "%d %s %s %d", pointId, isValid, validationTime, online);
    }

    @Override
    public Map<String, String> buildParams(int resoultionNum) {
        Map<String, String> param = new HashMap<>();
        param.put("module", "ZurichMobileV10");
        param.put("method", "validatePoint");
        param.put("pointId", String.valueOf(pointId));

        // The server gets 1/0 here, while the saved text uses true/false.
        param.put("isValid", isValid ? "1" : "0");
        param.put("validation_datetime", validationTime);
        param.put("isOnline", String.valueOf(online));

        addCommonParams(param, resoultionNum);
        return param;
    }

    @Override
    public boolean handleError(int error, JSONObject e) {
        // These five codes delete the job just as success does.
        return error == -2 || error == -3 || error == -4 || error == -5 || error == -6 || super.handleError(error, e);
    }

    @Override
    public boolean handleSuccess(JSONObject data) {
        return true;
    }
}
