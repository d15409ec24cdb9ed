package app.util2;

import org.json.JSONObject;

public class JsonUtils {


    /**
     * False for null data or no keys; true only when every key is present, stopping at the first
     * missing.
     */
    public static boolean hasAllKeys(JSONObject data, String... keys) {
        if(data == null || keys.length == 0) return false;
        boolean result = true;
        for (String k : keys) {
            result = result && data.has(k);
            if (!result) return false;
        }
        return true;
    }

}
