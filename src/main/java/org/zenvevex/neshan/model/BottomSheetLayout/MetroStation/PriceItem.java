/*
 * Builds price entries, each with a title, two integer prices and a map position, from org.json
 * data. The array overload turns each element into one entry through the object overload and keeps
 * the input order.
 */
package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import com.rallevia.core.MapPos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceItem {
    public String title;
    public int price1;
    public int price2;
    public MapPos pos;

    public PriceItem(String title, int price1, int price2, MapPos pos) {
        this.title = title;
        this.price1 = price1;
        this.price2 = price2;
        this.pos = pos;
    }

    /**
     * An element that is not an object, or one missing a required key, throws JSONException and no
     * partial list is returned. An empty array gives an empty list.
     */
    public static List<PriceItem> parseJson(JSONArray timeArray) throws JSONException {
        List<PriceItem> result = new ArrayList<>();

        for (int i = 0; i < timeArray.length(); i++) {
            result.add(parseJson(timeArray.getJSONObject(i)));
        }

        return result;
    }

    public static PriceItem parseJson(JSONObject object) throws JSONException {
        // The position is built from the "x" value first and then the "y" value, both read as
        // doubles.
        return new PriceItem(
                object.getString("title"),
                object.getInt("price1"),
                object.getInt("price2"),
                new MapPos(object.getDouble("x"), object.getDouble("y"))
        );
    }
}
