/*
 * Builds the two navigator reports as flat string maps and hands them to ApiClient.request. Each
 * map names the same module and its own method, and the last two arguments are null and
 * Exception::printStackTrace. sendStatus carries a one-off state with position and speed.
 * sendCounted carries a snapped and a raw position, height, accuracy, speed and heading. The
 * static counter is the only state the reports share.
 */
package app.tracking;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import api.ApiClient;

/**
 * Reports the navigator's progress to the API server: a status (0 started, 1 rerouting, 2
 * arrived) and counted positions, numbered in the order they were sent. Positions are map
 * coordinates (EPSG:3857) cut to whole meters; a failed report is not sent again.
 */
public class Client {

    /**
     * Shared by every caller and not reset by this class, so numbering starts again at 1 only in a
     * new process; incrementAndGet gives concurrent calls distinct numbers.
     */
    public static final AtomicInteger counter = new AtomicInteger(0);

    public static void sendStatus(Context context, byte status, int x, int y, short speed) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "navigatorStatus");
        params.put("status", String.valueOf(status));
        params.put("x", String.valueOf(x));
        params.put("y", String.valueOf(y));
        params.put("speed", String.valueOf(speed));
        ApiClient.request(context, params, null, Exception::printStackTrace);
    }

    public static void sendCounted(Context context, int snappedX, int snappedY, int x, int y, int z, int accuracy, short speed, short degree) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "navigatorPosition");
        // Incremented before sending, so the first report carries 1; past Integer.MAX_VALUE it
        // wraps to negative numbers.
        params.put("counter", String.valueOf(counter.incrementAndGet()));
        params.put("snappedX", String.valueOf(snappedX));
        params.put("snappedY", String.valueOf(snappedY));
        params.put("x", String.valueOf(x));
        params.put("y", String.valueOf(y));
        params.put("z", String.valueOf(z));
        params.put("accuracy", String.valueOf(accuracy));
        params.put("speed", String.valueOf(speed));
        params.put("degree", String.valueOf(degree));
        ApiClient.request(context, params, null, Exception::printStackTrace);
    }
}
