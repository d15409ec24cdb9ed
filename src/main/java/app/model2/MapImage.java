/*
 * Builds an image descriptor from a JSON object: an image string, a minimum and maximum zoom, and
 * reference points that pair image x/y positions with lat/lng values. parseJson reads the
 * top-level keys and passes the imageGeoReferences array to ImageGeoReference.parseJsonArray. If
 * any key is missing or has the wrong type, org.json throws JSONException, which goes back to the
 * caller.
 */
package app.model2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapImage {
    public String image;
    public int maxZoom;
    public int minZoom ;

    public ArrayList<ImageGeoReference> imageGeoReferences;

    /**
     * All four keys are required; there are no defaults, so one absent key aborts the whole parse.
     */
    public static MapImage parseJson(JSONObject json) throws JSONException {
        MapImage image =  new MapImage();
        image.image = json.getString("image");
        image.minZoom = json.getInt("minZoom");
        image.maxZoom = json.getInt("maxZoom");
        image.imageGeoReferences = ImageGeoReference.parseJsonArray(json.getJSONArray("imageGeoReferences"));
        return image;
    }

    public static class ImageGeoReference {
        public long lat ;
        public long lng ;
        public int x;
        public int y;
        public ImageGeoReference(long lat, long lng, int x, int y) {
            this.lat = lat;
            this.lng = lng;
            this.x = x;
            this.y = y;
        }

        /**
         * Keeps the array order, and an empty array gives an empty list. If any element lacks lat,
         * lng, x or y, the method throws instead of skipping that element.
         */
        public static ArrayList<ImageGeoReference> parseJsonArray(JSONArray array) throws JSONException {
            ArrayList<ImageGeoReference> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ImageGeoReference ref = new ImageGeoReference(
                        json.getLong("lat"),
                        json.getLong("lng"),
                        json.getInt("x"),
                        json.getInt("y")
                );
                list.add(ref);
            }
            return list;
        }
    }

}
