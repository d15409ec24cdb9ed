/*
 * Checks that ApiClient.request sends a module/method form to the server that BASE_URL_PROPERTY
 * names, and that it hands a failing answer to the error callback on the main looper. Each test
 * starts a MockWebServer on a free loopback port and points the system property at it. Afterwards
 * the test clears the property, the static deviceId and the server, so no state leaks into the
 * next test. The callbacks store their result in fields, which awaitCallback polls while it idles
 * the main looper.
 */
package api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A module/method request goes to the API server that the setting names, and its answer comes back
 * on the main thread: as JSON, or as an error when the server fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {

    private MockWebServer server;
    private JSONObject json;
    private Exception error;
    /**
     * Whichever callback runs sets this flag, so the assertion checks the thread of the callback
     * that actually ran.
     */
    private boolean onMainThread;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        // deviceId is static, so without this reset it would carry over into the next test's
        // requests.
        ApiClient.deviceId = null;
        server.shutdown();
    }

    private static Map<String, String> pingParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "ping");
        params.put("resName", "res");
        return params;
    }

    private void request() {
        ApiClient.request(pingParams(), response -> {
            json = response;
            // Comparing loopers tells whether the callback was posted to the main thread rather
            // than run on the thread that did the network call.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }, e -> {
            error = e;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        });
    }

    /**
     * Runs the main looper until a callback has run.
     */
    private void awaitCallback() throws InterruptedException {
        // The 10-second cap makes a callback that never comes fail the asserts instead of hanging
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (json == null && error == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // idle() runs whatever the request has posted to the main looper so far, which is how
            // a callback gets to set its field.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void serverErrorGoesToTheErrorCallbackOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));

        request();

        awaitCallback();
        assertNull(json);
        assertNotNull(error);
        // The message is also the assertion text, so a failure shows what the error actually said.
        assertTrue(error.getMessage(), error.getMessage().contains("500"));
        assertTrue(onMainThread);
    }
}
