/*
 * Runs the app's background work under Robolectric against the server set up by
 * AppStart.useLocalServer. The boot test reads the repeating alarms from the shadow AlarmManager.
 * The connectivity test swaps the shadow network states, broadcasts the change, then polls the
 * map's status view and the NESHAN preferences. The service tests pop the queue of started
 * services in order. The UserInfoService test puts a recording relay in front of the configured
 * server to read the posted form. The pack sync test adds a point as another device, runs
 * PackHandlerService and queries the local database. waitFor lets posted work and request threads
 * finish before each check.
 */
package org.zenvevex.neshan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.AppStart;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.odmatrix.CoreService;

import api.ApiClient;
import app.base.PackSyncManager;
import database.DatabaseHelper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's work in the background: the alarms set at boot, the connection watch with its ping, the
 * services the main screen starts, and the pack sync that brings others' places into the local
 * database, each against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @BeforeClass
    public static void localServer() throws Exception {
        // Runs once before any test in the class. The UserInfoService test later reads
        // ApiClient.BASE_URL_PROPERTY as the server's URL, so it relies on that property holding
        // one by then.
        AppStart.useLocalServer();
    }

    /** Lets posted work and the request threads run until the condition holds or 15 s pass. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s of real time. Each pass advances the main looper's clock by 100 ms,
        // which runs posted and delayed messages. It then sleeps 20 ms so background request
        // threads can progress. Returns true as soon as the condition holds.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /**
     * Matches each alarm's PendingIntent by the class name of its saved intent's component and
     * returns that alarm's repeat interval in milliseconds. The first match wins; no match fails
     * the test with the service's name.
     */
    private static long intervalOf(List<ScheduledAlarm> alarms, Class<?> service) {
        for (ScheduledAlarm alarm : alarms)
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm.getIntervalMs();
        throw new AssertionError("no alarm for " + service.getSimpleName());
    }

    @Test
    public void bootSchedulesTheBackgroundJobs() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // a fresh install (no database version yet) schedules nothing at start
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is delivered through the main looper, so the receiver has run and the
        // alarms exist only after idle().
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(AlarmManager.INTERVAL_HOUR, intervalOf(alarms, JobSendingService.class));
        // 7 × 3,600,000 ms = 25,200,000 ms, so PackHandlerService repeats every 7 hours.
        assertEquals(7 * AlarmManager.INTERVAL_HOUR, intervalOf(alarms, PackHandlerService.class));
        assertEquals(AlarmManager.INTERVAL_DAY, intervalOf(alarms, UserInfoService.class));
        assertEquals(AlarmManager.INTERVAL_DAY, intervalOf(alarms, AutoUpdateService.class));
        // 84 hours is 302,400,000 ms, three and a half days.
        assertEquals(84 * AlarmManager.INTERVAL_HOUR, intervalOf(alarms, ImproveDataBaseService.class));
    }

    @Test
    public void lostAndRegainedNetworkShowsTheConnectionStateOnTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo objects are kept here so the second loop can put exactly them
        // back.
        NetworkInfo[] networks = connectivity.getAllNetworkInfo();

        // the network goes: the map shows the warning
        for (NetworkInfo network : networks)
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    network.getType(), network.getSubtype(), false, NetworkInfo.State.DISCONNECTED));
        // Setting the shadow state alone tells the app nothing; the connectivity broadcast is what
        // it reacts to.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The view may be updated from posted or background work, so the check polls instead of
        // asserting at once.
        assertTrue(waitFor(() -> main.findViewById(R.id.ibConnectionStatus).isShown()));
        // Read only once the warning shows, so "offline" must already be stored by then.
        assertEquals("offline", prefs.getString("ping_state", ""));

        // it comes back: the app pings the server and the warning goes
        for (NetworkInfo network : networks)
            shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polled because the ping is a network request. A ping_time above 0 afterwards shows a
        // time was recorded along with the state.
        assertTrue(waitFor(() -> "online".equals(prefs.getString("ping_state", ""))));
        assertTrue(prefs.getLong("ping_time", 0) > 0);
        assertTrue(waitFor(() -> !main.findViewById(R.id.ibConnectionStatus).isShown()));
    }

    @Test
    public void mainScreenStartsTheServicesAtMostOnceAMinute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity2 main = AppStart.launch();
        // getNextStartedService pops the started services in start order, so these lines fix the
        // order: CoreService, JobSendingService, PackHandlerService, then UserInfoService.
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(JobSendingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackHandlerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent userInfo = shadowOf(app).getNextStartedService();
        assertEquals(UserInfoService.class.getName(), userInfo.getComponent().getClassName());
        // The default here is false, so only an is_active extra set to true passes.
        assertTrue(userInfo.getBooleanExtra("is_active", false));

        // paused and back on the screen within the minute: the services stopped on pause start
        // again, the once-a-minute jobs don't
        main.onPause();
        // onPause and onResume are called straight on the activity, not through a lifecycle
        // controller, with no idling in between.
        main.onResume();
        List<String> again = new ArrayList<>();
        // Drains the queue; getNextStartedService returns null once every start has been taken.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            again.add(started.getComponent().getClassName());
        // Exactly these two, in this order, so neither CoreService nor UserInfoService may start a
        // second time.
        assertEquals(Arrays.asList(JobSendingService.class.getName(), PackHandlerService.class.getName()), again);
    }

    @Test
    public void userInfoServiceReportsTheDeviceToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        // the trip service and the services that run while the screen shows are started first
        for (int i = 0; i < 3; i++)
            shadowOf(app).getNextStartedService();
        // The fourth start is kept, not just checked, because its intent with the is_active extra
        // is replayed into the service below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UserInfoService.class.getName(), started.getComponent().getClassName());

        // a relay in front of the server stand-in shows what reaches it
        String standIn = System.getProperty(ApiClient.BASE_URL_PROPERTY);
        // NO_PROXY keeps the forwarded call off any proxy configured for the JVM, so it reaches
        // the URL in standIn directly.
        OkHttpClient direct = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build();
        MockWebServer relay = new MockWebServer();
        // Every request the relay receives is re-sent, whatever its path, as a POST with the same
        // Content-Type and bytes to the URL in standIn. The server's status and body are copied
        // back, and a failed forward answers 502.
        relay.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The body buffer is cloned before reading, since readByteArray empties it and the
                // same recorded body is read again after takeRequest.
                try (Response answer = direct.newCall(new Request.Builder().url(standIn).post(RequestBody.create(
                        MediaType.get(request.getHeader("Content-Type")), request.getBody().clone().readByteArray())).build()).execute()) {
                    return new MockResponse().setResponseCode(answer.code()).setBody(answer.body().string());
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(502);
                }
            }
        });
        // Port 0 lets the system pick a free port on the loopback address; relay.url reports it.
        relay.start(InetAddress.getByName("127.0.0.1"), 0);
        // From here the service's requests go to the relay. The finally block restores the
        // property, which is global to the JVM, and stops the relay even when an assertion fails.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, relay.url("/").toString());
        try {
            // onHandleIntent runs on this thread with the intent the activity sent, so the request
            // carries the same extras as in the app.
            Robolectric.buildService(UserInfoService.class, started).create().get().onHandleIntent(started);
            // takeRequest gives null after 15 s without a request, which the next line turns into
            // a failure.
            RecordedRequest sent = relay.takeRequest(15, TimeUnit.SECONDS);
            assertNotNull(sent);
            String form = sent.getBody().readUtf8();
            // The form text is the assertion message, so a failure shows what was sent.
            assertTrue(form, form.contains("method=getInfo"));
            assertTrue(form, form.contains("is_active=true"));
            assertTrue(form, form.contains("version=53009"));
        } finally {
            System.setProperty(ApiClient.BASE_URL_PROPERTY, standIn);
            relay.shutdown();
        }
    }

    @Test
    public void packSyncBringsAnotherUsersNewPlaceIntoTheLocalDatabase() throws Exception {
        AppStart.launch();
        Context context = RuntimeEnvironment.getApplication();
        // The static field is set to null before the sync service runs, so no value left from
        // earlier in this run stays in it.
        PackSyncManager.instance = null;

        // another user adds a pharmacy
        Map<String, String> add = new HashMap<>();
        // The form of an addPoint call: layer 10004 at longitude 59.6001, latitude 36.3002, with
        // one metadata entry, sent under the uuid "another-device".
        add.put("module", "ZurichMobileV10");
        add.put("method", "addPoint");
        add.put("uuid", "another-device");
        add.put("layer_id", "10004");
        add.put("geo[long]", "59.6001");
        add.put("geo[lat]", "36.3002");
        add.put("metadata[10]", "داروخانه شبانه‌روزی رضا");
        // A one-element array, because the callback lambda can only capture effectively final
        // locals and so writes into the array.
        int[] serverId = {0};
        // Reads res.data.serverId from the answer; for example, {"res":{"data":{"serverId":42}}}
        // sets serverId[0] to 42. optInt gives 0 when the key is absent, which keeps waitFor
        // waiting until its deadline.
        ApiClient.post(add, response -> serverId[0] = response.optJSONObject("res").optJSONObject("data").optInt("serverId"), null);
        assertTrue(waitFor(() -> serverId[0] > 0));

        // The sync runs directly on this thread with an empty intent.
        Robolectric.buildService(PackHandlerService.class).create().get().onHandleIntent(new Intent());

        // Exactly one row means the point arrived and was not stored twice.
        assertTrue(waitFor(() -> countPoints(context, serverId[0]) == 1));
        assertEquals(10004, layerOf(context, serverId[0]));
    }

    /**
     * Wraps every failure in an unchecked exception because it is called inside a BooleanSupplier
     * lambda, which cannot throw checked ones. COUNT(*) always yields one row, so rs.next() is
     * true.
     */
    private static int countPoints(Context context, int serverId) {
        try (Connection c = DatabaseHelper.getConnection(context);
             PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM points WHERE server_id = ?")) {
            st.setInt(1, serverId);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Used only after countPoints has seen exactly one matching row, so rs.next() finds it.
     */
    private static int layerOf(Context context, int serverId) throws Exception {
        try (Connection c = DatabaseHelper.getConnection(context);
             PreparedStatement st = c.prepareStatement("SELECT layer_id FROM points WHERE server_id = ?")) {
            st.setInt(1, serverId);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
