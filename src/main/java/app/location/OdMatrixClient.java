/*
 * Builds NativeV5 module/method form requests from Android Location samples and stored travels,
 * and sends them through ApiClient. sendLocation sends one numbered sample and does nothing on
 * success. sendMatrix drains TravelStorage into a JSON array and puts the drained list back if the
 * request fails, so the storage keeps the travels until a send succeeds.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import api.ApiClient;

/**
 * Sends the samples of origin-destination trip detection to the API server: single positions
 * with the last recognised activity, and the finished trips of TravelStorage.
 */
public class OdMatrixClient {

    /**
     * Numbers the positions sent; the navigator starts it again at 0.
     */
    public static AtomicInteger requestCounter = new AtomicInteger(0);

    public static void sendLocation(Context context, Location location, int activityType, int activityConfidence, int activityAge, boolean lowFrequency) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "odLocation");
        // incrementAndGet is atomic and runs before the send, so after a reset to 0 the first
        // sample carries counter 1 and samples from different threads never share a number.
        params.put("counter", String.valueOf(requestCounter.incrementAndGet()));
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        params.put("accuracy", String.valueOf(location.getAccuracy()));
        params.put("speed", String.valueOf(location.getSpeed()));
        params.put("time", String.valueOf(location.getTime()));
        params.put("activityType", String.valueOf(activityType));
        params.put("activityConfidence", String.valueOf(activityConfidence));
        params.put("activityAge", String.valueOf(activityAge));
        // The flag is sent as "1" or "0"; every other value is its String.valueOf text.
        params.put("lowFrequency", lowFrequency ? "1" : "0");
        // There is no JSON listener, so the answer is ignored and a failed sample is only printed,
        // never retried.
        ApiClient.request(context, params, null, Exception::printStackTrace);
    }

    /**
     * Reading the travels empties the storage, so travels that could not be sent are put back
     * and go with the next trip.
     */
    public static void sendMatrix(Context context, TravelStorage storage) {
        List<Travel> travels = storage.getTravels();
        if (travels.isEmpty())
            return;
        JSONArray array = new JSONArray();
        try {
            for (Travel travel : travels) {
                JSONObject item = new JSONObject();
                item.put("name", travel.name);
                item.put("note", travel.note);
                item.put("rating", travel.rating);
                item.put("duration", travel.duration);
                item.put("distance", travel.distance);
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "odMatrix");
        params.put("travels", array.toString());
        // On failure the whole drained list goes back, including any travel that a JSONException
        // left out of the array.
        ApiClient.request(context, params, null, error -> {
            error.printStackTrace();
            storage.addTravels(travels);
        });
    }
}
