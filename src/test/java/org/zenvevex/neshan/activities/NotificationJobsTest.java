/*
 * Exercises pushed notifications and the server features behind them under Robolectric. push
 * builds an FCM RemoteMessage from key-value pairs and hands it to a newly created
 * FCMReceiverService. The tests then read what the shadow NotificationManager shows and what
 * NotificationStore keeps. Each test starts from AccountJobsTest.freshProcess and ends with its
 * settleDown, and borrows that class's helpers for signing in, launching, running started services
 * and polling with until. Taps on notifications and their actions are replayed by taking the saved
 * intent out of the PendingIntent and starting the target service or activity by hand. Server
 * effects are checked with ask and send calls to the local API or through ApiServer's recorded
 * reports and requests.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.AccountJobsTest.ask;
import static org.zenvevex.neshan.activities.AccountJobsTest.clickDrawerItem;
import static org.zenvevex.neshan.activities.AccountJobsTest.launch;
import static org.zenvevex.neshan.activities.AccountJobsTest.run;
import static org.zenvevex.neshan.activities.AccountJobsTest.runStartedServices;
import static org.zenvevex.neshan.activities.AccountJobsTest.send;
import static org.zenvevex.neshan.activities.AccountJobsTest.signIn;
import static org.zenvevex.neshan.activities.AccountJobsTest.started;
import static org.zenvevex.neshan.activities.AccountJobsTest.until;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevia.core.MapPos;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.notification.FCMReceiverService;
import org.zenvevex.neshan.odmatrix.CoreService;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.receiver.NotificationBroadCastReceiver;
import org.zenvevex.neshan.services.FCMClickService;
import org.zenvevex.neshan.services.JobSendingService;

import app.data.recent.PointStore;
import app.location.TravelStorage;
import app.notification.Notification2;
import app.notification.NotificationStore;
import app.ui.fragment.WhereIsFragment;
import app.util.AppUtils;
import app.util.WhereIsPrefs;
import app.util2.Preferences;

import server.ApiServer;

/**
 * Notifications: messages pushed by the server (FCM data messages), the notification list, the
 * commands the server leaves for the device, and where-is (following players' locations), whose
 * requests and answers come as pushed messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * One application instance per test object, shared by the helpers that read notifications and
     * stores.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    @Before
    public void newProcess() {
        // Clears the state one test could leave for the next, since notifications, stores and
        // preferences belong to the process.
        AccountJobsTest.freshProcess();
    }

    @After
    public void settle() throws InterruptedException {
        // Lets work still running after a test end before the next test's fresh process.
        AccountJobsTest.settleDown();
    }

    /** A data message as FCM hands it to the app's messaging service, on the service's worker thread. */
    static void push(String messageId, String... keyValues) throws InterruptedException {
        // keyValues alternate key and value. An odd count throws ArrayIndexOutOfBoundsException
        // when i + 1 is read, and a repeated key keeps only its last value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        RemoteMessage message = new RemoteMessage.Builder("mashhad@fcm.googleapis.com").setMessageId(messageId).setData(data).build();
        FCMReceiverService service = Robolectric.buildService(FCMReceiverService.class).create().get();
        // Joining the worker makes the push synchronous for the caller: every notification and
        // stored row it produces exists by the time push returns.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        worker.join();
    }

    /** A server message for everyone, to be shown at once. */
    static void pushMessage(String messageId, String title, String comment) throws InterruptedException {
        // r, x and y are 0 here, unlike the radius-2000 place messages, and cancel_time is 0,
        // unlike the 5 used by the expiry test.
        push(messageId, "title", title, "comment", comment, "action", "open", "uri", "", "model", "normal", "shown", "1",
                "date", "1403/02/01", "r", "0", "x", "0", "y", "0", "silent", "0", "cancel_time", "0");
    }

    List<Notification> shown() {
        // Only the notifications currently posted; cancelled ones drop out of the list.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The shown notification with this title, or null. */
    Notification shown(String title) {
        for (Notification n : shown())
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) return n;
        return null;
    }

    @Test
    public void pushedMessageIsShownCountedAndListed() throws Exception {
        pushMessage("0:1700000001%mashhad", "خط ۸۸ اتوبوس", "مسیر خط ۸۸ از فردا تغییر می‌کند");
        assertEquals(1, shown().size());
        assertEquals("خط ۸۸ اتوبوس", shadowOf(shown().get(0)).getContentTitle().toString());

        // The app is launched after the push, so the counter must come from the stored message,
        // not from a live callback.
        MainActivity2 main = launch();
        main.findViewById(R.id.ibLeftMenu).performClick();
        run(main, 600);
        // One unread message gives the drawer counter "1".
        assertEquals("1", ((TextView) main.findViewById(R.id.tvNotificationCounter)).getText().toString());
        clickDrawerItem(main, R.id.tvNotification);
        NotificationActivity list = started(NotificationActivity.class);

        // Builds the first row straight from the adapter, with no layout pass needed.
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        TextView title = row.findViewById(R.id.tvTitle);
        assertEquals("خط ۸۸ اتوبوس", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // Opening the list marks every message read, even though the row was built bold.
        assertEquals(0, new NotificationStore(app).countUnread());
    }

    /** Tapping the shown notification opens the app and counts the message as read. */
    @Test
    public void tapOnPushedMessageOpensTheApp() throws Exception {
        pushMessage("0:1700000002%mashhad", "ترافیک", "بزرگراه آسیایی سنگین است");
        PendingIntent tap = shown().get(0).contentIntent;
        // The tap is delivered to FCMClickService rather than straight to an activity.
        Intent delivered = shadowOf(tap).getSavedIntent();
        assertEquals(FCMClickService.class.getName(), delivered.getComponent().getClassName());

        // Flags 0 and start id 1 stand in for Android delivering the tap.
        Robolectric.buildService(FCMClickService.class, delivered).create().startCommand(0, 1);
        Intent opened = AccountJobsTest.nextStarted();
        assertEquals(0, new NotificationStore(app).countUnread());
        // The tap marks the message read and opens the app at its splash screen.
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The same message pushed twice is kept and shown once. */
    @Test
    public void repeatedPushIsShownOnce() throws Exception {
        pushMessage("0:1700000003%mashhad", "ترافیک", "بزرگراه آسیایی سنگین است");
        // The second push differs only in its message id; the same title and comment are still
        // shown and stored once.
        pushMessage("0:1700000004%mashhad", "ترافیک", "بزرگراه آسیایی سنگین است");
        assertEquals(1, shown().size());
        assertEquals(1, new NotificationStore(app).getAll2().size());
    }

    /** The app as it starts, with location allowed: the trip service it starts runs and gets a GPS fix. */
    static MainActivity2 launchWithFix(double lng, double lat) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and the GPS provider must be set before the launch, or the trip service it
        // starts cannot listen for fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity2 main = launch();
        // Runs the trip service the launch started, so it is listening before the fix arrives.
        runStartedServices(CoreService.class);
        UserSteps.gpsFix(lng, lat, 0);
        UserSteps.idle(300);
        return main;
    }

    /**
     * A message for one place is shown when the user's kept position is inside its circle: not
     * while no position is known, nor when the position is outside.
     */
    @Test
    public void messageForAPlaceIsShownInsideItsCircle() throws Exception {
        MapPos shrine = UserSteps.mercator(59.6150, 36.2890);
        // The circle's center goes in as projected map coordinates written as strings, not as
        // longitude and latitude.
        String x = String.valueOf(shrine.getX()), y = String.valueOf(shrine.getY());
        push("0:1700000005%mashhad", "title", "جشنواره", "comment", "در بوستان ملت", "action", "open", "uri", "", "model", "normal",
                "shown", "1", "date", "1403/02/01", "r", "2000", "x", x, "y", y, "silent", "0", "cancel_time", "0");
        // With no known position, even a message for the user's own spot is neither shown nor
        // kept.
        assertTrue(shown().isEmpty());

        launchWithFix(59.6150, 36.2890);
        push("0:1700000006%mashhad", "title", "زیارت", "comment", "صحن انقلاب شلوغ است", "action", "open", "uri", "", "model", "normal",
                "shown", "1", "date", "1403/02/01", "r", "2000", "x", x, "y", y, "silent", "0", "cancel_time", "0");
        // The airport lies about 6 km from the shrine, well outside the 2000 radius.
        MapPos airport = UserSteps.mercator(59.6410, 36.2350);
        push("0:1700000007%mashhad", "title", "فرودگاه", "comment", "پرواز تهران تاخیر دارد", "action", "open", "uri", "", "model", "normal",
                "shown", "1", "date", "1403/02/01", "r", "2000", "x", String.valueOf(airport.getX()), "y", String.valueOf(airport.getY()),
                "silent", "0", "cancel_time", "0");
        List<Notification2> stored = new NotificationStore(app).getAll2();
        // Only the message whose circle contains the kept position was stored: not the first, sent
        // before any fix, and not the airport's.
        assertEquals(1, stored.size());
        assertEquals("زیارت", stored.get(0).title);
    }

    /**
     * The job service fetches the commands the server keeps for this user: a message for all and
     * a new badge; it runs them, then confirms the last so they are not sent again.
     */
    @Test
    public void serverCommandsAreRunAndConfirmed() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = launch();
        // Running the job service fetches the stored commands, a message and a badge, which post
        // the two notifications.
        runStartedServices(JobSendingService.class);
        until(main, () -> shown().size() == 2);

        List<Notification2> stored = new NotificationStore(app).getAll2();
        // Only the message is listed; the badge gets a notification but no list entry.
        assertEquals(1, stored.size());
        assertEquals("به‌روزرسانی نقشه", stored.get(0).title);
        String token = app.getSharedPreferences("LOGIN", 0).getString("loginToken", null);
        // The server keeps commands until they are confirmed, so an empty command list proves the
        // device confirmed them.
        until(main, () -> {
            try {
                return ask("ZurichMobileV10", "command", "uuid", token).getJSONObject("res").getJSONArray("data").length() == 0;
            } catch (Exception e) {
                // Rethrown as an AssertionError, so the condition needs no checked exception and a
                // failed call fails the test.
                throw new AssertionError(e);
            }
        });

        // the badge's notification opens the main screen with the badge's details
        Notification badge = shown("عکاس");
        assertNotNull(badge);
        // The first of the pending intent's saved intents is the one that opens the main screen.
        Intent tap = shadowOf(badge.contentIntent).getSavedIntents()[0];
        MainActivity2 opened = Robolectric.buildActivity(MainActivity2.class, tap).setup().get();
        run(opened, 1500);
        assertNotNull(opened.getSupportFragmentManager().findFragmentByTag("badgeProfile"));
    }

    /** The followers or the followings page of the where-is screen, once shown. */
    static ListView whereIsList(WhereIsActivity whereIs, boolean followings) {
        // Returns null until the matching page is added. followings false selects the followers
        // page.
        for (Fragment f : whereIs.getSupportFragmentManager().getFragments())
            if (f instanceof WhereIsFragment && f.isAdded() && ((WhereIsFragment) f).followings == followings)
                return ((WhereIsFragment) f).lvMain;
        return null;
    }

    /**
     * Where-is: the user shows his code, another player asks to follow him with it, and the
     * server's notification lets him allow it for good; the follower is then listed.
     */
    @Test
    public void followerAskingByCodeIsAllowedFromTheNotification() throws Exception {
        signIn("reza@mashhad.example", "reza-1234");
        String token = app.getSharedPreferences("LOGIN", 0).getString("loginToken", null);
        MainActivity2 main = launch();
        // the drawer item is hidden in this build; the click it has opens the screen
        main.findViewById(R.id.ibLeftMenu).performClick();
        run(main, 600);
        main.findViewById(R.id.tvWhereIs).performClick();
        WhereIsActivity whereIs = started(WhereIsActivity.class);
        // Waits for the six-digit code the screen fetches from the server.
        until(whereIs, () -> whereIs.codeView.getText().toString().matches("\\d{6}"));

        // Zahra types the code on her phone; the server tells Reza
        String zahra = ask("ZurichMobileV10", "login", "email", "zahra@mashhad.example", "password", "zahra-1234")
                .getJSONObject("res").getJSONObject("data").getString("token");
        // A second account joins over the API with the shown code, as another phone would.
        assertEquals(200, send("ZurichMobileV10", "addPlayer", "deviceId", zahra, "playerId", whereIs.codeView.getText().toString()).code());
        // Player 102 is the second account's id, as the respond call in the where-is request test
        // also uses.
        push("0:1700000010%mashhad", "type", "add", "playerId", "102", "name", "زهرا حسینی");
        Notification asked = shown().get(0);
        // The request notification offers three actions; index 2 is the permanent allow.
        assertEquals(3, asked.actions.length);

        // "always"
        Intent always = shadowOf(asked.actions[2].actionIntent).getSavedIntent();
        Robolectric.buildService(NeshanNotificationService.class, always).create().startCommand(0, 1);
        // Polls the server's relations until it lists one follower, so the allow really reached
        // the server.
        until(whereIs, () -> {
            try {
                JSONObject relations = new JSONObject(send("ZurichMobileV10", "requestCode", "deviceId", token).body().string());
                return relations.getJSONArray("followers").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Answering takes the request notification away.
        assertTrue(shown().isEmpty());

        // The screen is reopened so the followers page loads the new relation from scratch.
        whereIs.finish();
        main.findViewById(R.id.tvWhereIs).performClick();
        WhereIsActivity again = started(WhereIsActivity.class);
        until(again, () -> whereIsList(again, false) != null && whereIsList(again, false).getCount() == 1);
        View row = whereIsList(again, false).getAdapter().getView(0, null, whereIsList(again, false));
        assertEquals("زهرا حسینی", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * A followed player's answer: a position is kept and its notification shows him on the map; a
     * refusal only tells the user.
     */
    @Test
    public void followedPlayersAnswerIsShownOnTheMapOrTellsTheRefusal() throws Exception {
        MainActivity2 main = launch();
        push("0:1700000011%mashhad", "type", "location", "playerId", "103", "name", "علی رضایی", "notify", "true",
                "lng", "59.6118", "lat", "36.2898", "accuracy", "12", "time", "1700000000000");
        // The position is kept under the player's id and can be read back before any tap.
        assertEquals(59.6118, WhereIsPrefs.getInstance(app).loadPayload(103).getDouble("lng"), 1e-9);
        Notification answer = shown().get(0);
        assertEquals(1, answer.actions.length);

        // "show"
        Robolectric.buildService(NeshanNotificationService.class, shadowOf(answer.actions[0].actionIntent).getSavedIntent()).create().startCommand(0, 1);
        // The show action starts the main screen, which focuses the map on the player.
        MainActivity2 map = started(MainActivity2.class);
        run(map, 3000);
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag("showPersonWhereIs"));
        MapPos player = MapView.webMercatorProjection.fromWgs84(new MapPos(59.6118, 36.2898));
        // 500 projected units of slack allow for the map still settling after the move.
        assertEquals(player.getX(), map.getMapView().getFocusPos().getX(), 500);

        // Zeros and a time of -1 make up a refusal: nothing is kept, and only a result
        // notification is shown.
        push("0:1700000012%mashhad", "type", "location", "playerId", "101", "name", "رضا محمدی", "notify", "true",
                "lng", "0", "lat", "0", "accuracy", "0", "time", "-1");
        assertEquals(null, WhereIsPrefs.getInstance(app).loadPayload(101));
        assertNotNull(shown("نتیجه درخواست آگاهی از مکان رضا محمدی"));
        // Neither answer is put in the message list.
        assertTrue(new NotificationStore(app).getAll2().isEmpty());
    }

    private static List<Map<String, Object>> sentLocations() {
        List<Map<String, Object>> sent = new ArrayList<>();
        // Keeps only the location reports out of everything the local server recorded.
        for (Map<String, Object> report : ApiServer.reports())
            if ("location".equals(report.get("type"))) sent.add(report);
        return sent;
    }

    /**
     * Trip detection: the user leaves the start, drives on and stays at a place far away, which
     * marks a stop there; moving on half an hour later closes the trip from the start to that stop
     * and sends it.
     */
    @Test
    public void aTripToAFarStopIsClosedAndSent() throws Exception {
        // The service is built but not created; the test drives processLocation directly and never
        // relies on its lifecycle.
        CoreService service = Robolectric.buildService(CoreService.class).get();
        TravelStorage storage = new TravelStorage(app);
        // From the start, one fix about 900 m east, then a place about 9 km away, and a fourth fix
        // about 14 m from it, which stays at the place.
        double[][] fixes = {{59.5810, 36.3010}, {59.5910, 36.3010}, {59.6410, 36.2350}, {59.6411, 36.2351}};
        for (double[] fix : fixes)
            service.processLocation(app, UserSteps.location(fix[0], fix[1]), storage, true, 0, 0, 0);
        // Backdates the stop by 30 minutes, long enough for the next move to close the trip.
        storage.saveStopTime(System.currentTimeMillis() - 30 * 60000);
        service.processLocation(app, UserSteps.location(59.6600, 36.2600), storage, true, 0, 0, 0);
        // Both ends are written to six decimals: the start is the first fix, and the stop is the
        // fourth fix, where the user stayed.
        UserSteps.waitFor("the trip sent", () -> ApiServer.received("odMatrix").stream().anyMatch(sent ->
                String.valueOf(sent.get("travels")).contains("\"name\":\"Point (59.581000 36.301000)\",\"note\":\"Point (59.641100 36.235100)\"")));
    }

    /**
     * Where-is: a follower asks where the user is. The position the trip service kept goes to the
     * server when the user answers yes, and at once when the request needs no answer.
     */
    @Test
    public void whereIsRequestIsAnsweredWithTheKeptPosition() throws Exception {
        signIn("ali@mashhad.example", "ali-1234");
        String ali = AppUtils.getLoginToken(app);
        MainActivity2 main = launchWithFix(59.6046, 36.2967);
        // The trip service stores the last fix in preferences; that stored value is what the
        // answers below send.
        Location kept = Preferences.getInstance(app).getLastLocation();
        assertEquals(59.6046, kept.getLongitude(), 1e-6);
        assertEquals(36.2967, kept.getLatitude(), 1e-6);
        // and sends it as a trip sample
        until(main, () -> ApiServer.received("odLocation").stream().anyMatch(sample -> "59.6046".equals(sample.get("lng"))));

        // Zahra follows Ali: he shows his code, she types it, he allows it
        String zahra = ask("ZurichMobileV10", "login", "email", "zahra@mashhad.example", "password", "zahra-1234")
                .getJSONObject("res").getJSONObject("data").getString("token");
        // The user's code comes from the same requestCode call the where-is screen uses.
        String code = String.valueOf(new JSONObject(send("ZurichMobileV10", "requestCode", "deviceId", ali).body().string()).getInt("code"));
        assertEquals(200, send("ZurichMobileV10", "addPlayer", "deviceId", zahra, "playerId", code).code());
        // Accepting player 102 completes the follow, so that player's location requests reach this
        // user.
        assertEquals(200, send("ZurichMobileV10", "respond", "deviceId", ali, "playerId", "102", "action", "Accept").code());

        push("0:1700000013%mashhad", "type", "getLocation", "playerId", "102", "name", "زهرا حسینی", "notify", "true");
        Notification asked = shown("زهرا حسینی می\u200cخواد بدونه الان کجایی؟");
        // "yes"
        Robolectric.buildService(NeshanNotificationService.class, shadowOf(asked.actions[1].actionIntent).getSavedIntent()).create().startCommand(0, 1);
        until(main, () -> sentLocations().size() == 1);
        Map<String, Object> sent = sentLocations().get(0);
        // The report is addressed to the asking player and carries the kept position.
        assertEquals(102, sent.get("to"));
        assertEquals(59.6046, (double) sent.get("lng"), 1e-6);
        assertEquals(36.2967, (double) sent.get("lat"), 1e-6);

        // With notify false nothing is asked; the kept position goes out at once as a second
        // report.
        push("0:1700000014%mashhad", "type", "getLocation", "playerId", "102", "name", "زهرا حسینی", "notify", "false");
        until(main, () -> sentLocations().size() == 2);
        assertEquals(36.2967, (double) sentLocations().get(1).get("lat"), 1e-6);
    }

    /** A server command telling that a place was deleted removes it from the local database too. */
    @Test
    public void deletedPlaceCommandRemovesTheLocalPlace() throws Exception {
        signIn("ali@mashhad.example", "ali-1234");
        MainActivity2 main = launch();
        // Signing in brings the user's places down, among them the one with server id 5012; 0 from
        // getIdByServerId means no such place.
        assertTrue(new PointStore(app).getIdByServerId(5012) > 0);
        // The job service fetches the delete command and runs it against the local database.
        runStartedServices(JobSendingService.class);
        until(main, () -> {
            try {
                return new PointStore(app).getIdByServerId(5012) == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A long tap on a listed message deletes it once the user confirms. */
    @Test
    public void listedMessageIsDeletedOnLongTap() throws Exception {
        pushMessage("0:1700000020%mashhad", "ترافیک", "بزرگراه آسیایی سنگین است");
        pushMessage("0:1700000021%mashhad", "خط ۸۸ اتوبوس", "مسیر خط ۸۸ از فردا تغییر می‌کند");
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvNotification);
        NotificationActivity list = started(NotificationActivity.class);
        assertEquals(2, list.listView.getCount());

        // Calls the long-click listener directly for position 0. A null view is enough, since only
        // the position is passed on.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog is the latest one; its positive button does the delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(list, 100);

        assertEquals(1, list.listView.getCount());
        assertEquals(1, new NotificationStore(app).getAll2().size());
    }

    /** A message with a cancel time is taken back when its time is up: from the bar and from the list. */
    @Test
    public void messageExpiresAfterItsCancelTime() throws Exception {
        push("0:1700000030%mashhad", "title", "تعطیلی پل", "comment", "پل عابر میدان تختی تا ساعت ۱۴ بسته است", "action", "open", "uri", "",
                "model", "normal", "shown", "1", "date", "1403/02/01", "r", "0", "x", "0", "y", "0", "silent", "0", "cancel_time", "5");
        assertEquals(1, shown().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm expiry = alarms.getNextScheduledAlarm();
        // Rounds the alarm's lead to minutes: a trigger 300,000 ms ahead gives 5.0, so 5.
        long minutes = Math.round((expiry.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
        assertEquals(5, minutes);

        // Delivers the alarm's own intent to the receiver by hand instead of waiting for the time
        // to pass.
        Intent fired = shadowOf(expiry.operation).getSavedIntent();
        new NotificationBroadCastReceiver().onReceive(app, fired);
        assertTrue(shown().isEmpty());
        // Expiry removes the message from both the status bar and the stored list.
        assertTrue(new NotificationStore(app).getAll2().isEmpty());
    }
}
