/*
 * Runs the app's account features end to end against a local server under Robolectric, one test
 * per feature. Each test begins as a fresh process: the shared singletons are cleared and a random
 * device id is set. After each test the main looper is idled for 2 s so that late answers land
 * before the next test. The helpers keep the main looper paused and advance it by hand, drawing
 * the shown screen and sleeping between steps so background threads make progress. Started
 * activities and services are not run by the framework; they are taken from the application's
 * queues and built on demand. Sign-in and direct questions go over HTTP to the same base URL the
 * app uses.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.map.traffic.mashadNew.FormActivity;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;

import api.ApiClient;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryLogAdapter;
import app.adapter.MyPointsAdapter;
import app.base.PackSyncManager;
import app.command.CacheStore;
import app.layers.MapLayerManager;
import app.map.geo.LocationTracker;
import app.util.WhereIsPrefs;
import app.session.ProfileFetcher;
import app.ui.adapter.LeaderBoardAdapter;
import app.session.UserProfile;
import app.util.AppUtils;
import server.ApiServer;
import unnamed.TextFormatter;
import app.util.PluginManager;
import app.util.TrafficSettings;

/**
 * The account jobs, from the program's start: log in, register, profile, log out, leader board,
 * my actions, settings and the debug screen, plugins, share, feedback, about, what's new (the
 * left drawer's items), the app update and the user-info service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The application that every test and every screen built here share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void localServer() throws Exception {
        // Points the app at the local server once, before any test of the class runs.
        AppStart.useLocalServer();
    }

    /**
     * Each test is a new start of the app in the same JVM: the app's process-wide instances, bound
     * to the context they were first given, are dropped as a new process would not have them.
     */
    @Before
    public void newProcess() {
        freshProcess();
    }

    static void freshProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing these instances makes the next getInstance build a new one bound to the current
        // application, as a restarted process would.
        UserProfile.instance = null;
        CacheStore.instance = null;
        WhereIsPrefs.instance = null;
        PackSyncManager.instance = null;
        LocationTracker.instance = null;
        MapLayerManager.instance = null;
        // Reset so a layers-menu title click from an earlier test does not carry over into the
        // next one.
        RightDrawerFragment4.titleClicked = false;
        // a device has an id of its own, sent while no one is logged in: each test is another
        // device to the server, which remembers the devices registered with it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
    }

    /** Lets the answers still on their way come in before the next test's app starts. */
    @After
    public void settle() throws InterruptedException {
        settleDown();
    }

    static void settleDown() throws InterruptedException {
        // Runs for 2 s of real time, idling the main looper every 20 ms; unlike step, it runs only
        // what is already due and does not move the looper's clock forward.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen run for the given time: posted work and animations, the screen drawn as it goes. */
    static void run(Activity shown, long millis) throws InterruptedException {
        // Advances in steps of 50 ms of looper time, so a time that is not a multiple of 50 rounds
        // up: 10_500 is 210 steps. Each step also sleeps 20 ms of real time.
        for (long step = 0; step < millis; step += 50)
            step(shown, 50);
    }

    /** Runs until done (at most 20 s): background threads get twice the time the screen's clock moves. */
    static void until(Activity shown, BooleanSupplier done) throws InterruptedException {
        // The real-time deadline is 60 s, and each 10 ms of looper time comes with 20 ms of sleep,
        // so the screen's clock moves at most about 20 s.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            step(shown, 10);
        // The condition is checked once more after the loop, so one met right at the deadline
        // still passes; any other outcome fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void step(Activity shown, long millis) throws InterruptedException {
        // Advances the paused main looper's clock by the given time, running every task that comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Drawing the decor view into a small throwaway bitmap runs the drawing pass that
        // animations and draw-time work depend on. A null screen, or one with no window, is
        // skipped.
        if (shown != null && shown.getWindow() != null)
            shown.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Real sleep, so that threads other than the main one get time to run.
        Thread.sleep(20);
    }

    /** Opens the left drawer with its button and clicks one of its items. */
    static void clickDrawerItem(MainActivity2 main, int id) throws InterruptedException {
        main.findViewById(R.id.ibLeftMenu).performClick();
        // 600 ms lets the drawer open fully; otherwise the item would not count as shown.
        run(main, 600);
        View item = main.findViewById(id);
        // performClick would also fire on a hidden view, so visibility is checked first.
        assertTrue(item.isShown());
        item.performClick();
        run(main, 300);
    }

    /** The screen the last click started, created and shown. */
    static <T extends Activity> T started(Class<T> screen) throws InterruptedException {
        Intent intent = nextStarted();
        // The class name must match, so a click that started some other screen fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() carries the screen through create, start and resume with the started intent, so
        // its views are laid out as on a device.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The next screen started, waited for. The splash screen may forward the launcher's intent to
     * the main screen a second time, late (its loading thread and its database task both schedule
     * the main screen when the thread ends first): that one is passed over.
     */
    static Intent nextStarted() throws InterruptedException {
        // A one-slot array so the lambda can hand out the intent it found.
        Intent[] next = {null};
        until(null, () -> {
            // Takes started intents one at a time and drops the splash screen's ACTION_MAIN
            // forward to the main screen. It stops at the first other intent, so later ones stay
            // queued for the next call.
            for (Intent i; next[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (!(Intent.ACTION_MAIN.equals(i.getAction()) && MainActivity2.class.getName().equals(i.getComponent().getClassName())))
                    next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    static MainActivity2 launch() throws InterruptedException {
        MainActivity2 main = AppStart.launch();
        // Whatever the start itself launched is dropped, so nextStarted sees only what the test's
        // own clicks start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** A user who logged in before: the server's token for this device and the profile fetched with it. */
    static void signIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject login = ask("ZurichMobileV10", "login", "email", email, "password", password);
        // The token is read from res.data.token of the login answer and stored the way the app
        // stores a login.
        AppUtils.saveLoginToken(app, login.getJSONObject("res").getJSONObject("data").getString("token"));
        ProfileFetcher.create(app).fetch();
        // The player id stays -1 until the fetched profile is stored, so a positive id means the
        // fetch is done.
        until(null, () -> UserProfile.getInstance(app).getPlayerId() > 0);
    }

    /** A module/method request to the server stand-in, as another device would send it; its JSON answer. */
    static JSONObject ask(String module, String method, String... keyValues) throws Exception {
        // try-with-resources closes the response once its body has been read.
        try (Response response = send(module, method, keyValues)) {
            return new JSONObject(response.body().string());
        }
    }

    static Response send(String module, String method, String... keyValues) throws Exception {
        // Every request carries module, method and resName "res". keyValues are read in pairs, so
        // an odd count throws ArrayIndexOutOfBoundsException on the last key.
        FormBody.Builder form = new FormBody.Builder().add("module", module).add("method", method).add("resName", "res");
        for (int i = 0; i < keyValues.length; i += 2)
            form.add(keyValues[i], keyValues[i + 1]);
        // A blocking call on the calling thread, using a new client each time, posted to the same
        // base URL the app uses.
        return new OkHttpClient().newCall(new Request.Builder().url(ApiClient.getBaseUrl()).post(form.build()).build()).execute();
    }

    /** Runs the started services of one class as the system would; the other started services are dropped. */
    static void runStartedServices(Class<? extends Service> service) {
        // Drains the whole queue: each intent of the given class is created and started with
        // startId 1, and every other intent is lost rather than left for a later call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void loginWithEmailAndPassword() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.flHeader);
        LoginActivity login = started(LoginActivity.class);

        login.emailText.setText("reza@mashhad.example");
        login.passwordText.setText("reza-1234");
        login.submitButton.performClick();

        // Waiting on the profile name covers both the login answer and the profile fetch that
        // follows it.
        until(login, () -> "رضا محمدی".equals(UserProfile.getInstance(app).getName()));
        assertTrue(login.isFinishing());
        assertEquals(101, UserProfile.getInstance(app).getPlayerId());
        // The stored login token is 32 characters long.
        assertTrue(AppUtils.getLoginToken(app).length() == 32);
    }

    @Test
    public void profileShowsTheServersScoresAndBadges() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.flHeader);
        ProfileActivity profile = started(ProfileActivity.class);

        // Asking the server directly, with the token as uuid, gives the figures the screen should
        // show.
        JSONObject server = ask("ZurichMobileV10", "profile", "uuid", AppUtils.getLoginToken(app)).getJSONObject("res").getJSONObject("data");
        assertEquals("زهرا حسینی", profile.nameText.getText().toString());
        assertEquals(String.valueOf(server.getInt("score")), profile.pointsText.getText().toString());
        // The report button is hidden on one's own profile.
        assertEquals(View.GONE, profile.reportButton.getVisibility());
        assertEquals(server.getJSONArray("additional").length(), profile.recyclerView.getAdapter().getItemCount());

        // a badge of one's own profile opens its details
        run(profile, 300);
        View badge = profile.recyclerView.getChildAt(0);
        assertEquals(server.getJSONArray("additional").getJSONObject(0).getString("title"),
                ((TextView) badge.findViewById(R.id.titleTextView)).getText().toString());
        badge.performClick();
        run(profile, 300);
        // The badge details open as a fragment tagged "badgeProfile".
        assertNotNull(profile.getSupportFragmentManager().findFragmentByTag("badgeProfile"));
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheUser() throws Exception {
        signIn("reza@mashhad.example", "reza-1234");
        // The token is kept so the server can be asked about it after logging out.
        String token = AppUtils.getLoginToken(app);
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.ibLogout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logging out first asks for confirmation; the positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the app restarts itself 7 s after logging out: look before that
        until(main, () -> UserProfile.instance == null);
        // The LOGIN preferences are emptied entirely, not just the token.
        assertTrue(app.getSharedPreferences("LOGIN", 0).getAll().isEmpty());
        // getInstance now builds a fresh profile, whose player id is -1.
        assertEquals(-1, UserProfile.getInstance(app).getPlayerId());
        // the server's answer to the logout clears the data once more: let it come in
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        // The server answers error -1 for the old token, so the session has ended on the server
        // too.
        assertEquals(-1, ask("ZurichMobileV10", "profile", "uuid", token).getJSONObject("res").getInt("error"));
    }

    @Test
    public void leaderBoardRanksTheWeeksScores() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvLeaderBoard);
        LeaderBoardActivity board = started(LeaderBoardActivity.class);
        TextView myRank = board.findViewById(R.id.myIndexTextView);
        // Waits for at least three rows and for the user's own rank text, because the two arrive
        // separately.
        until(board, () -> board.findViewById(R.id.leaderBoardListView) != null
                && ((ListView) board.findViewById(R.id.leaderBoardListView)).getCount() >= 3 && myRank.getText().length() > 0);

        // the week's scores, highest first (other tests' contributions count too); the user's own
        // rank is shown under the list
        ListView list = board.findViewById(R.id.leaderBoardListView);
        // Starting from Integer.MAX_VALUE lets the first row pass the order check.
        int previous = Integer.MAX_VALUE;
        String zahrasRank = null;
        for (int i = 0; i < list.getCount(); i++) {
            LeaderBoardAdapter.LeaderBoardItem row = (LeaderBoardAdapter.LeaderBoardItem) list.getItemAtPosition(i);
            assertTrue(Integer.parseInt(row.value) <= previous);
            previous = Integer.parseInt(row.value);
            // Ranks are positions counted from 1, so equal scores still get different ranks.
            assertEquals(String.valueOf(i + 1), row.rank);
            // If no row has player id 102, the rank stays null and the comparison below fails,
            // because the shown rank is not empty.
            if (row.playerId == 102) zahrasRank = row.rank;
        }
        assertEquals(zahrasRank, myRank.getText().toString());
    }

    @Test
    public void myActionsListTheHistoryOfTheUser() throws Exception {
        signIn("reza@mashhad.example", "reza-1234");
        MainActivity2 main = launch();
        // Six seconds of screen time let the main screen start its connection check, which begins
        // 5 s in.
        run(main, 6000);
        runStartedServices(PingService.class);
        // The history is opened only after the ping service has marked the app online.
        until(main, () -> AppUtils.isPingOnline(app));
        clickDrawerItem(main, R.id.tvHistory);
        MyActionActivity actions = started(MyActionActivity.class);
        until(actions, () -> actions.findViewById(R.id.listView) != null
                && ((ListView) actions.findViewById(R.id.listView)).getCount() >= 4);

        // newest first; other tests may have added newer actions of Reza's
        ListView list = actions.findViewById(R.id.listView);
        int validated = -1;
        // Scanning from the end towards the start leaves validated at the smallest matching index,
        // which is the newest such entry.
        for (int i = list.getCount() - 1; i >= 0; i--)
            if ("مکان «هتل پارس» را بررسی کردید".equals(((HistoryLogAdapter.HistoryLogEntry) list.getItemAtPosition(i)).getDescription()))
                validated = i;
        assertTrue(validated >= 0);
        // The row view is built through the adapter, so it need not be on screen.
        View row = list.getAdapter().getView(validated, null, list);
        // The entry's time reads "3 days ago" and its score reads +2.
        assertEquals("3 روز پیش", ((TextView) row.findViewById(R.id.timeTextView2)).getText().toString());
        assertEquals("+2", ((TextView) row.findViewById(R.id.scoreTextView)).getText().toString());

        // the other tab: the places Reza added, from the map's own data, newest first
        RecyclerView places = actions.findViewById(R.id.rvMain);
        // The places tab loads on its own; exactly two places are expected.
        until(actions, () -> places.getAdapter() != null && places.getAdapter().getItemCount() == 2);
        // Point 8 comes first, as the newest.
        assertEquals(8, ((MyPointsAdapter) places.getAdapter()).points.get(0).getPointId());
    }

    @Test
    public void settingsKeepTheUsersChoices() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvSetting);
        SettingsActivity settings = started(SettingsActivity.class);

        settings.findViewById(R.id.nearShakeSwitch).performClick();
        // The refresh choice of 5 sets the traffic refresh time to 5 and unchecks the choice of 2.
        settings.refreshFiveRadio.performClick();

        assertTrue(SettingsActivity.isNearShakeEnabled(app));
        assertEquals(5, TrafficSettings.getTrafficRefreshTime(app));
        assertFalse(settings.refreshTwoRadio.isChecked());
        // Opened the usual way, the settings screen hides its debug part.
        assertEquals(View.GONE, settings.findViewById(R.id.debug_layout).getVisibility());
    }

    /** The hidden way in: the layers menu's title, then a long press on settings while the map is zoomed out. */
    @Test
    public void debugScreenOpensFromTheHiddenSettingsPanel() throws Exception {
        MainActivity2 main = launch();
        // Opening the right menu and clicking its title is the first half of the hidden way in;
        // back then closes the menu.
        main.findViewById(R.id.vRightMenu).performClick();
        run(main, 600);
        main.rightDrawerFragment.titleView.performClick();
        main.onBackPressed();
        // Zooming out and then long-pressing settings in the left drawer is the second half.
        main.findViewById(R.id.ibZoomOut).performClick();
        run(main, 600);
        main.findViewById(R.id.ibLeftMenu).performClick();
        run(main, 600);
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(main.findViewById(R.id.tvSetting).performLongClick());
        SettingsActivity settings = started(SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.debug_layout).getVisibility());

        settings.findViewById(R.id.showDebug).performClick();
        DebugActivity debug = started(DebugActivity.class);
        // The debug text reports version 53009, the same version the user-info service sends.
        assertTrue(debug.debugTextView.getText().toString().contains("app version: 53009"));
    }

    @Test
    public void pluginIsDownloadedFromTheServerAndInstalled() throws Exception {
        MainActivity2 main = launch();
        // the main screen fetches the plugin list and, 5 s in, checks the connection
        run(main, 6000);
        // The queued ping service runs here; the test then waits until the app is online and the
        // plugin list is saved in the cache directory.
        runStartedServices(PingService.class);
        until(main, () -> AppUtils.isPingOnline(app) && new File(app.getCacheDir(), PluginManager.PLUGINS_FILE).exists());
        clickDrawerItem(main, R.id.tvPlugin);
        PluginManagerActivity2 plugins = started(PluginManagerActivity2.class);
        // Each plugin's row is tagged with its plugin id.
        View row = plugins.listContainer.findViewWithTag(PluginManager.BUS);
        TextView action = row.findViewById(R.id.tvAction);
        // A plugin that is not installed offers "download".
        assertEquals("دانلود", action.getText().toString());

        action.performClick();
        // The click only queues the download service; it runs here.
        runStartedServices(PluginDownloadService.class);
        // Once the plugin is installed, the action reads "remove".
        until(plugins, () -> "حذف".equals(action.getText().toString()));

        // The plugin's database file lands under plugins in the app's data directory.
        assertTrue(new File(app.getApplicationInfo().dataDir + "/plugins/routing.mv.db").length() > 0);
        assertEquals(1, PluginManager.getPluginVersion(app, PluginManager.BUS));
        assertTrue(PluginManager.isAnyPluginEnabled(app));

        // and removed again, once the user confirms
        action.performClick();
        // The confirmation dialog's right button removes the plugin.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        run(plugins, 100);
        assertEquals("دانلود", action.getText().toString());
        assertFalse(PluginManager.isAnyPluginEnabled(app));
        // A removed plugin has version -1, the same as one never installed.
        assertEquals(-1, PluginManager.getPluginVersion(app, PluginManager.BUS));
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvShare);
        // The drawer item starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text holds the package name, as the store link does.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void aboutShowsItsPages() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvInfo);
        AboutActivity about = started(AboutActivity.class);
        // There are three tabs, and the first is titled "About us".
        assertEquals(3, about.tabLayout.getTabCount());
        assertEquals("درباره ما", about.tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void whatsNewListsTheChangesOfThisVersion() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvWhatsNow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView items = dialog.findViewById(R.id.lvWhatsNew);
        // The first item of the list is the version heading.
        assertEquals("نسخه ۹.۲.۶", ((WhatsNewSubItem) items.getItemAtPosition(0)).desc);
    }

    /** The feedback form from the drawer, filled in with a type, a title and a text. */
    static FormActivity feedback(MainActivity2 main, int type, String title, String text) throws InterruptedException {
        clickDrawerItem(main, R.id.tvFeedback);
        FormActivity form = started(FormActivity.class);
        ((Spinner) form.findViewById(R.id.form_spinner)).setSelection(type);
        ((EditText) form.findViewById(R.id.form_title_textbox)).setText(title);
        ((EditText) form.findViewById(R.id.form_content_textbox)).setText(text);
        return form;
    }

    @Test
    public void feedbackFormIsSentToTheServer() throws Exception {
        MainActivity2 main = launch();
        FormActivity form = feedback(main, 1, "ایستگاه اتوبوس", "سایبان ایستگاه میدان شهدا شکسته است");
        CheckBox mobileData = form.findViewById(R.id.form_checkbox_gprs);
        // The mobile-data box is ticked whenever it is shown, so the form goes out even on mobile
        // data.
        if (mobileData.isShown())
            mobileData.setChecked(true);
        form.findViewById(R.id.form_submit_btn).performClick();

        // the form's texts are shaped for display
        String sent = new TextFormatter().format("پیام شما ارسال شد. با تشکر", false);
        // The test is done when the latest dialog's message equals the formatted thanks text.
        until(form, () -> sent.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        List<Map<String, Object>> comments = ApiServer.received("saveComment");
        // The newest saveComment is the last one, because other tests may have sent comments
        // earlier.
        Map<String, Object> comment = comments.get(comments.size() - 1);
        assertEquals("ایستگاه اتوبوس", comment.get("title"));
        assertEquals("سایبان ایستگاه میدان شهدا شکسته است", comment.get("text"));
        assertEquals("1", comment.get("type"));
    }

    /** On mobile data, the box left unticked, the form is kept; the next start on Wi-Fi sends it. */
    @Test
    public void feedbackKeptForLaterIsSentOnTheNextStartOnWifi() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Mobile data is made the active network, so the unticked box holds the form back.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity2 main = launch();
        FormActivity form = feedback(main, 2, "چراغ راهنمایی", "چراغ چهارراه دانش خاموش است");
        // Counting first lets the assertions ignore comments from earlier tests.
        int before = ApiServer.received("saveComment").size();
        form.findViewById(R.id.form_submit_btn).performClick();
        until(form, form::isFinishing);
        // The form closed without anything reaching the server.
        assertEquals(before, ApiServer.received("saveComment").size());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is set both as a known network and as the active one.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        network.setActiveNetworkInfo(wifi);
        // A new start of the main screen sends the kept form.
        launch();
        until(null, () -> ApiServer.received("saveComment").size() > before);
        // The first comment received after the count is the kept one.
        Map<String, Object> comment = ApiServer.received("saveComment").get(before);
        assertEquals("چراغ راهنمایی", comment.get("title"));
        assertEquals("چراغ چهارراه دانش خاموش است", comment.get("text"));
        assertEquals("2", comment.get("type"));
    }

    /**
     * The daily update check finds a newer version on the server and downloads it; the next start
     * of the main screen offers it, and a tap hands the package to the installer.
     */
    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // Runs the update check as the system would run a started service.
        Robolectric.buildService(AutoUpdateService.class, new Intent(app, AutoUpdateService.class)).create().startCommand(0, 1);
        // The downloaded version 53010 is recorded under UPDATE, with the file's path stored in
        // "address".
        until(null, () -> app.getSharedPreferences("UPDATE", 0).getInt("version", 0) == 53010);
        File apk = new File(app.getSharedPreferences("UPDATE", 0).getString("address", ""));
        assertTrue(apk.length() > 0);

        MainActivity2 main = launch();
        View banner = main.findViewById(R.id.vUpdate);
        // Waits for the update banner on the new start.
        until(main, banner::isShown);
        banner.performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI whose authority is the package name and
        // whose path ends with the file's name.
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName(), install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
    }

    /** The main screen starts the user-info service, which tells the server about this device. */
    @Test
    public void userInfoServiceReportsTheDevice() throws Exception {
        int before = ApiServer.received("getInfo").size();
        MainActivity2 main = launch();
        // The user-info service the main screen started is run here.
        runStartedServices(UserInfoService.class);
        until(main, () -> ApiServer.received("getInfo").size() > before);
        Map<String, Object> info = ApiServer.received("getInfo").get(before);
        assertEquals("53009", info.get("version"));
        assertEquals("true", info.get("is_active"));
        // The reported device id is the random ANDROID_ID set before the test.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), info.get("uuid"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.flHeader);
        LoginActivity login = started(LoginActivity.class);
        login.emailText.setText("reza@mashhad.example");
        login.passwordText.setText("1234");
        login.submitButton.performClick();

        // The button is enabled again once the server has refused the login.
        until(login, () -> login.submitButton.isEnabled());
        // The toast says the email or password is wrong; the screen stays open and no token is
        // stored.
        assertEquals("ایمیل یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(-1, UserProfile.getInstance(app).getPlayerId());
        assertFalse(app.getSharedPreferences("LOGIN", 0).contains("loginToken"));
    }

    /** Without a network the logout is refused at once: no question, the user stays. */
    @Test
    public void logoutNeedsTheNetwork() throws Exception {
        signIn("reza@mashhad.example", "reza-1234");
        MainActivity2 main = launch();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both network types are set to disconnected after the start.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        // The latest dialog before the click; if it is still the latest afterwards, no
        // confirmation was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        clickDrawerItem(main, R.id.ibLogout);

        assertEquals("خطا در دسترسی به سرور", ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
        // The user, player 101, is still signed in.
        assertEquals(101, UserProfile.getInstance(app).getPlayerId());
    }

    /** While the server can't be reached the download fails: the row offers the download again. */
    @Test
    public void pluginDownloadFailsWhileTheServerIsUnreachable() throws Exception {
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvPlugin);
        PluginManagerActivity2 plugins = started(PluginManagerActivity2.class);
        TextView action = plugins.listContainer.findViewWithTag(PluginManager.BUS).findViewById(R.id.tvAction);
        action.performClick();
        // While the download is pending, the action reads "cancel".
        assertEquals("انصراف", action.getText().toString());

        runStartedServices(PluginDownloadService.class);
        until(plugins, () -> "دانلود".equals(action.getText().toString()));
        // The toast reports that the plugin download failed, and the plugin is not enabled.
        assertEquals("خطا در دانلود افزونه", ShadowToast.getTextOfLatestToast());
        assertFalse(PluginManager.isPluginEnabled(app, PluginManager.BUS));
    }

    /** A row of the leader board opens that player's profile, which can be reported but not edited. */
    @Test
    public void leaderOfTheBoardCanBeSeenAndReported() throws Exception {
        signIn("reza@mashhad.example", "reza-1234");
        MainActivity2 main = launch();
        clickDrawerItem(main, R.id.tvLeaderBoard);
        LeaderBoardActivity board = started(LeaderBoardActivity.class);
        until(board, () -> board.findViewById(R.id.leaderBoardListView) != null
                && ((ListView) board.findViewById(R.id.leaderBoardListView)).getCount() > 0);
        ListView list = board.findViewById(R.id.leaderBoardListView);
        // Clicks the first row, the top of the board, through the list's item click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProfileActivity profile = started(ProfileActivity.class);

        assertEquals("علی رضایی", profile.nameText.getText().toString());
        // Another player's profile can be reported but has no edit button.
        assertEquals(View.VISIBLE, profile.reportButton.getVisibility());
        assertEquals(View.GONE, profile.editButton.getVisibility());

        profile.reportButton.performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.reportDescriptionEditText)).setText("نام نامناسب");
        // The report, with a description, is sent with the positive button, and a toast confirms
        // it.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(profile, () -> "گزارش ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An update aimed at another build is left alone; one already downloaded whole is not fetched again. */
    @Test
    public void updateForAnotherBuildIsIgnoredAndADownloadedOneKept() throws Exception {
        // The service is created but not started, so only handleUpdateInfo runs, called directly.
        AutoUpdateService service = Robolectric.buildService(AutoUpdateService.class).create().get();
        // The target 53001 is not this build (53009), so nothing is stored.
        service.handleUpdateInfo(new JSONObject("{version: 53020, target: 53001, type: 'force', md5: '0', url: 'http://update.example/x.apk'}"));
        run(null, 500);
        assertFalse(app.getSharedPreferences("UPDATE", 0).contains("version"));

        // A package already in the downloads directory, named after the package and the version,
        // together with its MD5.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), app.getPackageName() + ".53020.apk");
        Files.write(apk.toPath(), "package".getBytes(StandardCharsets.UTF_8));
        // %032x pads the hex digest to 32 digits, because BigInteger drops leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("package".getBytes(StandardCharsets.UTF_8))));
        // the address names no server: only a package fetched again would need one
        service.handleUpdateInfo(new JSONObject("{version: 53020, target: -1, type: 'force', url: 'http://nowhere.invalid/x.apk', md5: '" + md5 + "'}"));
        // With target -1 and a matching MD5, the existing file is recorded at once without any
        // download.
        assertEquals(53020, app.getSharedPreferences("UPDATE", 0).getInt("version", 0));
        assertEquals(apk.getPath(), app.getSharedPreferences("UPDATE", 0).getString("address", null));
    }

    /** A guest asking for where-is first gives a name: the device is registered, then the screen opens. */
    @Test
    public void guestRegistersWithANameBeforeWhereIs() throws Exception {
        MainActivity2 main = launch();
        run(main, 6000);
        runStartedServices(PingService.class);
        until(main, () -> AppUtils.isPingOnline(app));
        main.findViewById(R.id.ibLeftMenu).performClick();
        run(main, 600);
        // the drawer item is hidden in this build; the click it has is what opens the screen
        main.findViewById(R.id.tvWhereIs).performClick();
        // A guest gets a name dialog instead of the screen.
        Dialog register = ShadowDialog.getLatestDialog();
        ((EditText) register.findViewById(R.id.etName)).setText("مسافر");
        register.findViewById(R.id.tvSubmit).performClick();

        // Submitting registers the device, which receives a player id and the given name.
        until(main, () -> UserProfile.getInstance(app).getPlayerId() > 0);
        assertEquals("مسافر", UserProfile.getInstance(app).getName());
        // the wait dialog closes after 10 s and the asked screen opens
        run(main, 10_500);
        WhereIsActivity whereIs = started(WhereIsActivity.class);
        // The where-is screen ends up showing a six-digit code.
        until(whereIs, () -> whereIs.codeView.getText().toString().matches("\\d{6}"));
    }
}
