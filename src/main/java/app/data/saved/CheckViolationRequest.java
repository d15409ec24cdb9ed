/*
 * Reports a violation code to the check_violation method and saves its code and online flag as a
 * line of two integers. Any success reply deletes the job, while error replies keep it because
 * handleError defers to the base.
 */
package app.data.saved;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class CheckViolationRequest extends BaseRequest {
    public int violationCode;

    public CheckViolationRequest(Context context, int requestId, int violationCode) {
        super(context, requestId);
        this.violationCode = violationCode;
    }

    @Override
    public void parseResponse(String response) {
        Scanner scanner = new Scanner(response);
        // Reads the format written by serialize, so "42 1" gives code 42 and online 1; a lone "42"
        // sets online to -1.
        violationCode = scanner.nextInt();
        if(scanner.hasNext()) {
            online = scanner.nextInt();
        } else {
            online = -1;
        }

    }

    @Override
    public String serialize() {
        return String.format(Locale.US, "%d %d", violationCode, online);
    }

    @Override
    public Map<String, String> buildParams(int resoultionNum) {
        Map<String, String> param = new HashMap<>();
        param.put("module", "ZurichMobileV10");
        param.put("method", "check_violation");
        // Appending to "" turns the int into its decimal string.
        param.put("violation_code", violationCode + "");
        param.put("isOnline", String.valueOf(online));

        addCommonParams(param, resoultionNum);
        return param;
    }

    @Override
    public boolean handleError(int error, JSONObject e) {
        return super.handleError(error, e);
    }

    @Override
    public boolean handleSuccess(JSONObject data) {
        return true;
    }
}
