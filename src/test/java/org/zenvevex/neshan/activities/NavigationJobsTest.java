/*
 * Tests voice navigation end to end under Robolectric. Each test gets a fresh process with
 * location permitted and both providers on, then launches the main screen. startNavigation takes
 * it from a GPS fix through the routing panel to the navigator screen and its service. drive then
 * feeds fixes along the straight line from FROM to TO, and the tests inspect the navigator
 * fragment, the service's fields, and the intents sent to TextToSpeechService. Robolectric only
 * records started services, so tests run them with runStarted, and waitFor polls until background
 * work such as the speech cache or the job queue has finished.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.UserSteps.*;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.navigator.MashhadNavigatorService;
import org.zenvevex.neshan.speech.TextToSpeechService;

import app.bottomsheet.NavigatorFragment;
import app.crowdreport.CrowdReportBottomSheet;
import app.data.saved.BaseRequest;
import app.data.saved.GpsReportTask;
import app.data.saved.JobManager;
import app.util2.GeoUtils;
import app.util2.StringUtils;
import ui.SoundSelectorDialogFragment;

/**
 * Navigation with voice from the app's start: a car route from the user's location, the navigator
 * screen and its foreground service, spoken prompts from the speech server (cached), the speed
 * camera warning, rerouting, the voice choice and crowd reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /** Along Khayaban-e Imam Reza (zurich.sql road 4), past the speed camera of transit.json at 59.6040, 36.2835. */
    static final double FROM_LNG = 59.5960, FROM_LAT = 36.2800, TO_LNG = 59.6140, TO_LAT = 36.2878;
    /**
     * Spoken text of the speed camera warning, looked for among the read prompts by two tests.
     */
    static final String CAMERA_WARNING = "به دوربین کنترل سرعت نزدیک می شوید.";

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    @Before
    public void device() {
        // Every test starts from a fresh process, so navigator and speech state from an earlier
        // test cannot leak in.
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // location in "high accuracy" mode (GPS and network), which the navigator asks for
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both providers must be on: a GPS-only setup is not the high-accuracy mode the navigator
        // wants.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the media player plays any sound file for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * From the start: a GPS fix, the routing panel (its start becomes "your location"), the
     * destination picked on the map, then the navigate button; Android runs the navigator service
     * the screen starts.
     */
    static MashhadNavigatorService startNavigation(MainActivity2 main) throws InterruptedException {
        // The first fix has speed 0, a car standing at the start. The routing panel then uses it
        // as its origin label.
        RoutingFloatFragment routing = openRouting(main);
        gpsFix(FROM_LNG, FROM_LAT, 0);
        idle(500);
        assertEquals(main.getString(R.string.your_location), routing.fromText.getText().toString());
        pickOnMap(main, routing, false, TO_LNG, TO_LAT);
        // The navigate button only appears once a route has come back from the server.
        awaitRoute(routing);
        assertEquals(View.VISIBLE, routing.navigateText.getVisibility());

        routing.navigateText.performClick();
        // Waits for both conditions: the navigator fragment on top and its view created, since the
        // tests read its views next.
        waitFor("the navigator", () -> main.getTopFragment() instanceof NavigatorFragment
                && main.getTopFragment().getView() != null);
        // Runs the services the screen asked Android to start; exactly one navigator service must
        // have been started.
        List<MashhadNavigatorService> started = runStarted(MashhadNavigatorService.class);
        assertEquals(1, started.size());
        idle(500);
        return started.get(0);
    }

    /**
     * Drives along the route from one step to another, a step being 1/40 of it (46 m), one GPS fix
     * a step at 12 m/s; the navigator takes a fix every 1.5 s at most.
     */
    static void drive(int fromStep, int toStep) {
        for (int i = fromStep; i <= toStep; i++) {
            // Step i sits at fraction i/40 of the way. For example, step 11 is 0.275: lng 59.5960
            // + 0.275 × 0.0180 = 59.60095, lat 36.2800 + 0.275 × 0.0078 = 36.282145.
            double t = i / 40.0;
            gpsFix(FROM_LNG + t * (TO_LNG - FROM_LNG), FROM_LAT + t * (TO_LAT - FROM_LAT), 12);
            // 1600 ms between fixes is longer than the navigator's 1.5 s minimum, so none of the
            // fixes is skipped.
            idle(1600);
        }
    }

    /**
     * Intent actions the app uses to ask TextToSpeechService to cache a prompt or to speak it at
     * once.
     */
    static final String CACHE = "org.zenvevex.mocklocation.action.CACHE", READ = "org.zenvevex.mocklocation.action.READ_IMMEDIATELY";

    /** The texts of the prompts the app has asked the speech service to speak (read) or to cache. */
    static List<String> prompts(boolean read) {
        List<String> texts = new ArrayList<>();
        // Walks every service intent the app has started, run or not, so the list only grows
        // during a test and keeps the order of the requests.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(TextToSpeechService.class.getName())
                    && intent.getAction().equals(read ? READ : CACHE))
                texts.add(intent.getStringExtra("org.zenvevex.mocklocation.extra.TEXT"));
        return texts;
    }

    static File speechCache() {
        // Cached prompts live here as files named by StringUtils.hash of their text.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "speech");
    }

    @Test
    public void navigationSpeaksTheRouteAndWarnsOfTheSpeedCamera() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        MashhadNavigatorService service = startNavigation(main);
        NavigatorFragment navigator = (NavigatorFragment) main.getTopFragment();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("مسیریاب سخنگوی مشهد", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("خیابان امام رضا", navigator.positionText.getText().toString());
        assertEquals("مقصد", navigator.nextPositionText.getText().toString());

        // The route's prompts are fetched from the speech server and cached; the first is spoken
        // now, from the cache.
        List<String> cached = prompts(false);
        // The route yields four prompts, each sent to be cached before any is spoken.
        assertEquals(4, cached.size());
        runStarted(TextToSpeechService.class, CACHE);
        // The cache intents are run first, and the wait lasts until every prompt has its hashed
        // file on disk.
        waitFor("the cached prompts", () -> cached.stream().allMatch(text -> new File(speechCache(), StringUtils.hash(text)).exists()));
        String first = prompts(true).get(0);
        assertTrue(first, first.contains("با  مقصد در خیابان امام رضا، فاصله دارید."));
        List<TextToSpeechService> speaking = runStarted(TextToSpeechService.class, READ);
        // Playing relies on the media info provider set in device, which gives every sound a
        // one-second length.
        assertTrue(speaking.get(0).mediaPlayer.isPlaying());

        // 300 m before the camera the driver is warned, on screen and by voice; so is the driver
        // entering the odd-even zone (at the start) and the traffic zone (a fifth of the way).
        drive(1, 11);
        assertEquals(View.VISIBLE, navigator.speedCameraIcon.getVisibility());
        assertTrue(prompts(true).contains(CAMERA_WARNING));
        assertTrue(prompts(true).contains("وارد محدوده طرح زوج و فرد ش\u064Cدید."));
        assertTrue(prompts(true).contains("وارد محدوده طرح ترافیک ش\u064Cدید."));
    }

    @Test
    public void leavingTheRouteGetsANewOneFromThere() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        MashhadNavigatorService service = startNavigation(main);
        drive(1, 2);
        // The route the navigator saved, kept to tell the rerouted one apart.
        String firstRoute = new NavigatorDataSaverHandler(main).getRoute();

        // Some 250 m north of the road, driving on: the navigator asks the server for a new route.
        double lng = FROM_LNG + 3 / 40.0 * (TO_LNG - FROM_LNG), lat = FROM_LAT + 3 / 40.0 * (TO_LAT - FROM_LAT) + 0.0025;
        gpsFix(lng, lat, 12);
        waitFor("the new route", () -> {
            String route = new NavigatorDataSaverHandler(main).getRoute();
            return route != null && !route.equals(firstRoute);
        });
        idle(500);
        assertEquals(0, service.currentLineIndex);
        assertEquals(0, GeoUtils.haversineDistance(service.lines.get(0).getFirstPoint(), mercator(lng, lat)), 5);
        NavigatorFragment navigator = (NavigatorFragment) main.getTopFragment();
        assertEquals("مقصد", navigator.nextPositionText.getText().toString());
    }

    @Test
    public void chosenVoiceSpeaksTheNextPrompt() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        startNavigation(main);
        NavigatorFragment navigator = (NavigatorFragment) main.getTopFragment();

        navigator.soundButton.performClick();
        idle(500);
        // The voice picker is a dialog fragment, so it is found among the activity's fragments
        // rather than by view id.
        SoundSelectorDialogFragment voices = (SoundSelectorDialogFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof SoundSelectorDialogFragment).findFirst().get();
        // The man's voice is the one checked before any choice.
        assertEquals(View.VISIBLE, voices.manCheck.getVisibility());
        voices.womanRow.performClick();
        idle(500);
        assertEquals(View.VISIBLE, voices.womanCheck.getVisibility());
        // Choosing the woman's row stores the speaker name the prompts are then fetched with.
        assertEquals("Ava", new NavigatorDataSaverHandler(main).getSpeaker());

        // The camera warning is fetched in the woman's voice, cached apart from the man's.
        drive(1, 11);
        assertTrue(prompts(true).contains(CAMERA_WARNING));
        runStarted(TextToSpeechService.class);
        // The woman's voice uses the hashed name plus "_", so it never overwrites the man's cached
        // file for the same text.
        waitFor("the warning in the chosen voice", () -> new File(speechCache(), StringUtils.hash(CAMERA_WARNING) + "_").exists());
    }

    @Test
    public void crowdReportIsQueuedAndSent() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        startNavigation(main);
        drive(1, 2);
        NavigatorFragment navigator = (NavigatorFragment) main.getTopFragment();

        navigator.crowdReportButton.performClick();
        idle(500);
        // The report sheet is a child of the navigator fragment, found by its tag.
        CrowdReportBottomSheet sheet = (CrowdReportBottomSheet) navigator.getChildFragmentManager()
                .findFragmentByTag("bottom_sheet_dialog_fragment_crowd_report");
        assertNotNull(sheet);
        View accident = null;
        // Finds the accident entry by its label. If no child matches, accident stays null and the
        // click below throws.
        for (int i = 0; i < sheet.itemsLayout.getChildCount(); i++)
            if (((TextView) sheet.itemsLayout.getChildAt(i)).getText().toString().equals("تصادف"))
                accident = sheet.itemsLayout.getChildAt(i);
        accident.performClick();
        idle(500);

        // Tapping the entry only queues a report job; nothing has been sent yet.
        JobManager jobs = new JobManager(main);
        List<BaseRequest> queued = jobs.loadJobs();
        assertEquals(1, queued.size());
        GpsReportTask report = (GpsReportTask) queued.get(0);
        assertEquals("accident", report.type);
        // The report carries the position the map's location provider last had, compared to 1e-6.
        assertEquals(main.getMapFragment().getLocationProvider().getLastPosition().getX(), report.gpsPosition.getX(), 1e-6);

        // The job queue's next run sends it; the server's answer takes it off the queue.
        runStarted(JobSendingService.class);
        waitFor("the report sent", () -> jobs.loadJobs().isEmpty());
    }
}
