/*
 * Sends HTTP requests through one shared OkHttpClient and delivers the results on the main thread.
 * Every public request builds an OkHttp Request and passes it to enqueue, together with a
 * BodyHandler that turns the whole response body into the Runnable to post. enqueueJson's handler
 * parses JSON, and the handler for a given address wraps the bytes in a stream. Parsing and
 * failures are both settled on OkHttp's thread before anything is posted, so for each request
 * exactly one of the success or error listeners is scheduled. The static deviceId must be set
 * before module/method requests for it to be added to them.
 */
package api;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP helper. A module/method request sends its parameters (the map holds the "module"
 * and "method" keys, e.g. NativeV5/ping) as a form to the API server and hands the JSON answer
 * over; a request to a given address hands the body over as a stream. Requests run on OkHttp's
 * threads, the callbacks on the main thread; a null callback is skipped. An answer other than 2xx,
 * a failed connection and JSON that does not parse go to the error callback.
 * <p>
 * The API server's address is the string resource api_base_url (res/values/config.xml). A run or a
 * test points the app at another server, e.g. one on this machine, with the system property
 * api.base.url (-Dapi.base.url=http://127.0.0.1:8080/); the Retrofit services of
 * database.DatabaseHelper use the same address.
 */
public class ApiClient {

    public enum HttpMethod {GET, POST}

    public interface JsonListener {
        void onJson(JSONObject response);
    }

    public interface StreamListener {
        void onStream(InputStream stream);
    }

    public interface ErrorListener {
        void onError(Exception error);
    }

    /**
     * Read on every call of getBaseUrl, so setting the property at run time redirects later
     * requests.
     */
    public static final String BASE_URL_PROPERTY = "api.base.url";

    /**
     * The device's id, sent as "deviceId" with every module/method request; set at start.
     */
    public static String deviceId;

    /**
     * One client serves all calls, so they share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The API server's address, ending in "/".
     */
    public static String getBaseUrl() {
        // A missing or empty property falls back to the resource value, so an empty property does
        // not blank the address.
        String url = System.getProperty(BASE_URL_PROPERTY);
        return url != null && !url.isEmpty() ? url : getDefaultBaseUrl();
    }

    public static String getDefaultBaseUrl() {
        return ActivityThread.currentApplication().getString(R.string.api_base_url);
    }

    // ---- module/method requests to the API server; the answer is JSON ----

    public static void request(Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        // Each non-null value is sent as its String.valueOf text, e.g. 5 becomes "5". A null value
        // leaves the key out rather than sending "null".
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getValue() != null) form.add(e.getKey(), String.valueOf(e.getValue()));
        }
        // The caller's own deviceId key wins. If the map holds deviceId with a null value, that
        // key is skipped above and no deviceId is sent at all.
        if (deviceId != null && !params.containsKey("deviceId")) form.add("deviceId", deviceId);
        // The form is posted to the base address itself, and the module and method travel as form
        // fields, not in the path.
        enqueueJson(new Request.Builder().url(getBaseUrl()).post(form.build()).build(), onJson, onError);
    }

    public static void request(Context context, Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void post(Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void post(Context context, Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void send(Context context, Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void sendRequest(Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void sendRequest(Context context, Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void fetchRoute(Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    public static void requestRoute(Context context, Map<String, ?> params, JsonListener onJson, ErrorListener onError) {
        request(params, onJson, onError);
    }

    // ---- requests to a given address ----

    /**
     * GET puts the parameters in the query, POST sends them as a form. An address on the API
     * server's default address goes to the configured one.
     */
    public static void request(HttpMethod method, String url, Map<String, ?> params, StreamListener onStream, ErrorListener onError) {
        // When no property is set, getBaseUrl equals the default and the rewrite leaves the url
        // unchanged. Otherwise default + "x/y" becomes configured base + "x/y".
        String defaultBase = getDefaultBaseUrl();
        if (url.startsWith(defaultBase)) url = getBaseUrl() + url.substring(defaultBase.length());
        Request.Builder request = new Request.Builder();
        if (method == HttpMethod.GET) {
            // HttpUrl.get throws IllegalArgumentException on a malformed address. It does so here
            // on the caller's thread, so that error never reaches onError.
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            if (params != null) {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    if (e.getValue() != null) query.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            request.url(query.build()).get();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    if (e.getValue() != null) form.add(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            request.url(url).post(form.build());
        }
        // The body is already read into a byte array before the response closes, so the stream
        // given to the listener stays readable on the main thread.
        enqueue(request.build(), body -> () -> {
            if (onStream != null) onStream.onStream(new ByteArrayInputStream(body));
        }, onError);
    }

    public static void send(HttpMethod method, String url, Map<String, ?> params, StreamListener onStream, ErrorListener onError) {
        request(method, url, params, onStream, onError);
    }

    /**
     * GET when body is null, else POST of body as JSON.
     */
    public static void requestJson(String url, JSONObject body, JsonListener onJson, ErrorListener onError) {
        // With a null body no method is set, so the builder's default, GET, is used.
        Request.Builder request = new Request.Builder().url(url);
        if (body != null)
            request.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString()));
        enqueueJson(request.build(), onJson, onError);
    }

    // ---- transport ----

    private interface BodyHandler {
        /**
         * Runs on OkHttp's thread with the whole body; returns what runs on the main thread.
         */
        Runnable handle(byte[] body) throws Exception;
    }

    private static void enqueueJson(Request request, JsonListener onJson, ErrorListener onError) {
        // The JSON is parsed here on OkHttp's thread, so a JSONException reaches onError through
        // enqueue and the listener only ever gets a parsed object.
        enqueue(request, body -> {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return () -> {
                if (onJson != null) onJson.onJson(json);
            };
        }, onError);
    }

    private static void enqueue(Request request, BodyHandler handler, ErrorListener onError) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(onError, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code() + " from " + request.url());
                    // An exception from handle, such as bad JSON, is caught below and posted to
                    // onError. An exception thrown later by a listener on the main thread is not
                    // caught here.
                    runOnMainThread(handler.handle(body.bytes()));
                } catch (Exception e) {
                    fail(onError, e);
                }
            }
        });
    }

    private static void fail(ErrorListener onError, Exception e) {
        // The error is posted like a success result, so an error listener can touch views. A null
        // onError drops the error silently.
        runOnMainThread(() -> {
            if (onError != null) onError.onError(e);
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // A new Handler per call is enough: all of them post to the same main looper, so results
        // run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
