/*
 * Groups timing rows under a "to" string. Each page object holds that string plus a "detail"
 * array, which TimingItem.parseJson turns into timing items, so one JSON array becomes a list of
 * pages, each with its own list of rows.
 */
package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingPageItem {
    public String to;
    public List<TimingItem> detail;

    public TimingPageItem(String to, List<TimingItem> detail) {
        this.to = to;
        this.detail = detail;
    }

    public static List<TimingPageItem> parseJson(JSONArray array) throws JSONException {
        List<TimingPageItem> result = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            result.add(parseJson(array.getJSONObject(i)));
        }

        return result;
    }

    /**
     * Both keys are required; a missing "to" or "detail" throws JSONException.
     */
    public static TimingPageItem parseJson(JSONObject object) throws JSONException {
        return new TimingPageItem(
                object.getString("to"),
                TimingItem.parseJson(object.getJSONArray("detail"))
        );
    }
}
