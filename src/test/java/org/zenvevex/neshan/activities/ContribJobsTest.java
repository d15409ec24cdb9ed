/*
 * Drives the app through its own screens under Robolectric to queue contribution jobs in the local
 * jobs table. These jobs are road and place error reports, new, edited and deleted places,
 * validations and reviews. Each test then runs the job-sending service and checks what the server
 * holds, using form-posted calls to the API. Each test signs a player in by storing a server
 * token, launches the main screen, and acts through views, dialogs and activities that it brings
 * up from the intents the app recorded. While the app's background work runs, tests advance the
 * main looper. The app's singletons are reset before each test, and the pack sync checks read the
 * pack_finished preference and the local view_points_data.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.SearchJobsTest.sheetContent;
import static org.zenvevex.neshan.activities.UserSteps.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevia.core.MapPos;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.layers.VectorLayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFragment;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;

import app.addpoint.CategoryStepFragment;
import app.addpoint.PointMetadataFragment;
import app.base.PackSyncManager;
import app.bottomsheet.FloatBottomSheetFragment;
import app.data.saved.JobManager;
import app.layers.MapLayerManager;
import app.model2.RoadSegment;
import app.session.UserProfile;
import app.util.ActivityLauncher;
import app.util.AppUtils;
import database.DatabaseHelper;
import detail.LocationInfoFragment;
import detail.PoiDetailFragment;
import server.ApiServer;

/** The contributions' jobs: adding, editing and deleting places, error reports, validation, reviews, the job queue and pack sync. */
@RunWith(RobolectricTestRunner.class)
public class ContribJobsTest {

    /**
     * Runs once, before any test of this class and before the per-test resets below.
     */
    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    /**
     * Each test starts the app anew, as a new process would (the app's singletons outlive a test's
     * application here), against the server's shipped data.
     */
    @Before
    public void freshProcess() throws Exception {
        UserProfile.instance = null;
        PackSyncManager.instance = null;
        MapLayerManager.reset();
        ApiServer.reset();
    }

    /**
     * A long press on a road, then the road report form, queues one RoadErrorReport job. Sending
     * it makes the new name reach a second player's review list with direction "None", because the
     * direction box is never ticked.
     */
    @Test
    public void roadErrorReportReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        // a long press on Ahmadabad street
        longPress(main, new MapPos(59.5700, 36.30625));
        // The sheet fragment is swapped in asynchronously, so the test polls until it has the type
        // it needs.
        waitFor("the place sheet", () -> sheetContent(main) instanceof LocationInfoFragment);
        LocationInfoFragment sheet = (LocationInfoFragment) sheetContent(main);
        // The report button exists and shows only once the sheet has found the road, so the test
        // waits on both conditions before clicking.
        waitFor("the road", () -> sheet.reportButton != null && sheet.reportButton.getVisibility() == View.VISIBLE);
        sheet.reportButton.performClick();
        ErrorRoadReportActivity form = open(ErrorRoadReportActivity.class);
        form.nameCheckBox.performClick();
        form.nameInput.setText("خیابان احمدآباد تازه");
        form.sendLabel.performClick();
        // Sending finishes the form at once; the job is only queued locally at this point.
        assertTrue(form.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM jobs WHERE type = 'RoadErrorReport'"));

        // the job queue sends it: another player sees the report among those to review
        runService(JobSendingService.class);
        // Here the whole jobs table must empty, not just the rows of this type.
        waitFor("the job sent", () -> count("SELECT COUNT(*) FROM jobs") == 0);
        // The reviews are fetched with another player's token, and the matching report is picked
        // out by its new name because the list may hold other reports too.
        String reviewer = tokenOf("reza@mashhad.example", "reza-1234");
        JSONArray reviews = new JSONArray(call("module", "ZurichMobileV10", "method", "getRoadErrorReviews", "uuid", reviewer, "page", "0",
                "x", "0", "y", "0"));
        JSONObject sent = null;
        for (int i = 0; i < reviews.length(); i++)
            if ("خیابان احمدآباد تازه".equals(reviews.getJSONObject(i).getString("newName")))
                sent = reviews.getJSONObject(i);
        // If the report is missing, the failure message prints the whole list.
        assertNotNull(reviews.toString(), sent);
        assertEquals(3, sent.getInt("roadId"));
        assertTrue(sent.getBoolean("invalidName"));
        assertEquals("None", sent.getString("directionError"));
    }

    /**
     * Finds the place through search, reports it as nonexistent with a description, and checks
     * that the server's review list has report 5010 with errorType NotExist and the same text.
     */
    @Test
    public void placeErrorReportReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        Fragment sheet = openPlace(main, "هتل زیارت");
        // The report link is found by the text it shows on the place sheet.
        clickText(sheet.getView(), "گزارش اشکال برای این مکان");
        ErrorPointReportActivity form = open(ErrorPointReportActivity.class);
        form.doesNotExistView.performClick();
        form.descriptionInput.setText("اینجا هتلی نیست");
        form.nextButton.performClick();
        assertTrue(form.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM jobs WHERE type = 'PointErrorReport'"));

        runService(JobSendingService.class);
        waitFor("the job sent", () -> count("SELECT COUNT(*) FROM jobs WHERE type = 'PointErrorReport'") == 0);
        JSONArray reviews = new JSONArray(call("module", "ZurichMobileV10", "method", "getPointErrorReviews",
                "uuid", tokenOf("reza@mashhad.example", "reza-1234"), "page", "0", "x", "0", "y", "0"));
        JSONObject sent = null;
        for (int i = 0; i < reviews.length(); i++)
            if (reviews.getJSONObject(i).getInt("pointId") == 5010)
                sent = reviews.getJSONObject(i);
        assertNotNull(reviews.toString(), sent);
        assertEquals("NotExist", sent.getString("errorType"));
        assertEquals("اینجا هتلی نیست", sent.getString("description"));
    }

    /**
     * Adds a place through the drawer wizard, then checks three things. The job reaches the
     * server. The local row receives the server's id. A later pack sync does not store the place a
     * second time.
     */
    @Test
    public void addPlaceFromTheDrawerReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        // the map by the Imam Reza hospital
        main.getMapView().setFocusPos(MapView.webMercatorProjection.fromWgs84(new MapPos(59.5872, 36.2985)), 0);
        main.findViewById(R.id.ibLeftMenu).performClick();
        idle(300);
        main.findViewById(R.id.tvAddPoint).performClick();
        AddPointActivity wizard = open(AddPointActivity.class);
        // The test walks wizard.steps from index 3 down to 0: the category list, the map, a middle
        // step, and the information form, which finishes the wizard.
        ListView categories = ((CategoryStepFragment) wizard.steps.get(3)).getView().findViewById(R.id.groupListView);
        // With a null view and id 0, the click picks the first category row.
        categories.performItemClick(null, 0, 0);
        idle(300);
        // the place goes where the user taps the map
        tap(wizard.steps.get(2).getView().findViewById(R.id.map));
        wizard.steps.get(2).getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        wizard.steps.get(1).getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        PointMetadataFragment information = (PointMetadataFragment) wizard.steps.get(0);
        information.textFields.get(0).setText("درمانگاه شبانه روزی");
        information.getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        assertTrue(wizard.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM jobs WHERE type = 'addPoint'"));

        runService(JobSendingService.class);
        waitFor("the job sent", () -> count("SELECT COUNT(*) FROM jobs WHERE type = 'addPoint'") == 0);
        // the server's id is on the new place, and the others get it to validate
        assertEquals(1, count("SELECT COUNT(*) FROM view_points_data WHERE title = 'درمانگاه شبانه روزی' AND server_id > 5018"));
        String packs = call("module", "ZurichMobileV10", "method", "getPacks", "user", "0", "player", "0");
        assertTrue(packs, packs.contains("درمانگاه شبانه روزی"));
        // the packs the job queue asked for as it sent the place, then the main screen's, give the
        // player no copy of the place back: the app keeps its own, once
        waitFor("the job queue's packs", () -> main.getSharedPreferences("NESHAN", 0).getBoolean("pack_finished", false));
        runService(PackHandlerService.class);
        idle(1000);
        assertEquals(1, count("SELECT COUNT(*) FROM view_points_data WHERE title = 'درمانگاه شبانه روزی'"));
        // After both syncs there is still exactly one local copy, and its point row has version 0.
        assertEquals(1, count("SELECT COUNT(*) FROM view_points_data v JOIN points p ON p.id = v.id WHERE v.title = 'درمانگاه شبانه روزی' AND p.version = 0"));
    }

    /**
     * A personal place started from the long-press sheet opens the wizard as add type 9. The
     * chosen icon is saved as icontype metadata, and the place shows on the personal layer next to
     * the one already there.
     */
    @Test
    public void personalPlaceFromALongPressIsOnTheMapAndQueued() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        longPress(main, new MapPos(59.5900, 36.2950));
        waitFor("the place sheet", () -> sheetContent(main) instanceof LocationInfoFragment && sheetContent(main).getView() != null);
        clickText(sheetContent(main).getView(), "مکان شخصی");
        AddPointActivity wizard = open(AddPointActivity.class);
        assertEquals(9, wizard.getAddPointType());
        // The test clicks steps 2 and 1 and then fills step 0; the category step is not used for a
        // personal place.
        wizard.steps.get(2).getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        wizard.steps.get(1).getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        // its name, and the second of the icons offered
        PointMetadataFragment information = (PointMetadataFragment) wizard.steps.get(0);
        information.textFields.get(0).setText("محل کار");
        // The second child of the first icon group is the icon that the metadata query below
        // expects to be stored as 'work'.
        information.iconGroups.get(0).getChildAt(1).performClick();
        information.getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        assertTrue(wizard.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM jobs WHERE type = 'addPoint'"));

        // kept with the icon chosen, it is on the layer of personal places beside the one there was
        assertEquals(1, count("SELECT COUNT(*) FROM view_points_data v JOIN metadata m ON m.point_id = v.id JOIN metadata_dic d ON d.id = m.dic_id"
                + " WHERE v.title = 'محل کار' AND v.layer_id = 20000 AND d.fieldname = 'icontype' AND m.\"VALUE\" = 'work'"));
        showLayer(main, "شخصی", "مکان‌های شخصی");
        // The instanceof test comes first, so the cast inside personalPlaces runs only once the
        // layer exists as a VectorLayer.
        waitFor("both personal places on the map", () -> MapLayerManager.getInstance(main).getLayers().getLayer("__personal") instanceof VectorLayer
                && personalPlaces(main).getAll().size() == 2);
    }

    /**
     * Returns the vector data source behind the map layer named __personal; it throws
     * ClassCastException if that layer is missing or of another kind, so callers check first.
     */
    static LocalVectorDataSource personalPlaces(MainActivity2 main) {
        return (LocalVectorDataSource) ((VectorLayer) MapLayerManager.getInstance(main).getLayers().getLayer("__personal")).getDataSource();
    }

    /** Opens the layers screen from the right drawer's layer count and turns on one layer of a category. */
    static void showLayer(MainActivity2 main, String category, String layer) throws InterruptedException {
        main.findViewById(R.id.vRightMenu).performClick();
        TextView layerCount = main.findViewById(R.id.tvLayerCount);
        // The count accepts clicks only after it is shown with a listener attached, so the test
        // waits for both.
        waitFor("the layer count", () -> layerCount.getVisibility() == View.VISIBLE && layerCount.hasOnClickListeners());
        layerCount.performClick();
        ViewGroup list = open(LayersActivity.class).findViewById(R.id.llCategory);
        waitFor("the category", () -> findText(list, category) != null);
        findText(list, category).performClick();
        waitFor("the layer", () -> findText(list, layer) != null);
        View row = findText(list, layer);
        // The text view sits inside its row, so the test climbs parents until it reaches the first
        // ancestor that holds the swcStatus switch, and clicks that ancestor.
        while (row.findViewById(R.id.swcStatus) == null)
            row = (View) row.getParent();
        row.performClick();
    }

    /**
     * Validates a group of nearby places: confirming the pharmacy queues one Validate job per
     * place in the group, and the server then reports only point 5008 as validated.
     */
    @Test
    public void validatingNearbyPlacesReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        // the list is offered once the pack sync that the main screen started has ended
        runService(PackHandlerService.class);
        waitFor("the pack sync", () -> main.getSharedPreferences("NESHAN", 0).getBoolean("pack_finished", false));
        // by the pharmacy that waits for validation
        main.getMapView().setFocusPos(MapView.webMercatorProjection.fromWgs84(new MapPos(59.5800, 36.3000)), 0);
        main.findViewById(R.id.ibLeftMenu).performClick();
        idle(300);
        main.findViewById(R.id.tvPointReview).performClick();
        PointSubmissionActivity validation = open(PointSubmissionActivity.class);
        // the pharmacy's group: the two restaurants and the pharmacy, numbered
        waitFor("the places to validate", () -> validation.adapter != null && validation.adapter.getItemCount() == 3);
        RecyclerView list = validation.recyclerView;
        // The list gets child views only after it is measured and laid out. A spec of 0 means
        // unspecified, and the 1000 by 2000 bounds leave room for all three rows, so getChildAt(2)
        // is the third row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View pharmacy = list.getChildAt(2);
        assertNotNull(findText(pharmacy, "داروخانه شبانه روزی دکتر رضوی"));
        // the pharmacy is right, the others of its group are not
        clickText(pharmacy, "تأیید");
        // Confirming one place answers its whole group, and that was the last group, so the screen
        // finishes.
        waitFor("the last group", validation::isFinishing);
        assertEquals(3, count("SELECT COUNT(*) FROM jobs WHERE type = 'Validate'"));

        runService(JobSendingService.class);
        waitFor("the jobs sent", () -> count("SELECT COUNT(*) FROM jobs WHERE type = 'Validate'") == 0);
        // the pharmacy's author learns that it was found right
        JSONObject validated = new JSONObject(call("module", "ZurichMobileV10", "method", "playerValidateAndNotKnow", "resName", "res",
                "uuid", tokenOf("reza@mashhad.example", "reza-1234"), "id", "0", "notknow_id", "0"));
        // The exact text "[5008]" means the validated list holds this one id and no other.
        assertEquals("[5008]", validated.getJSONObject("res").getJSONObject("data").getJSONObject("playersvalidated").getJSONArray("ids").toString());
    }

    /**
     * Accepts the place error that the review pager shows and checks that it leaves both the local
     * list and the server's list.
     */
    @Test
    public void reviewingPlaceErrorsReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        main.findViewById(R.id.ibLeftMenu).performClick();
        idle(300);
        main.findViewById(R.id.tvPointErrorReview).performClick();
        PointErrorReviewActivity review = open(PointErrorReviewActivity.class);
        // The id of the error being reviewed is taken before the click, because accepting removes
        // it from pointList.
        int reviewed = review.pointList.get(review.viewPager.getCurrentItem()).pointErrorId;
        int shown = review.pointList.size();
        review.acceptButton.performClick();
        idle(500);
        assertEquals(shown - 1, review.pointList.size());
        String left = call("module", "ZurichMobileV10", "method", "getPointErrorReviews", "uuid", AppUtils.getLoginToken(main), "page", "0", "x", "0", "y", "0");
        // The trailing comma keeps id 12 from matching "pointErrorId":123 in the server's answer.
        assertFalse(left, left.contains("\"pointErrorId\":" + reviewed + ","));
    }

    /**
     * Rejecting one road error on the review screen must shorten the server's list for the same
     * player by exactly one.
     */
    @Test
    public void reviewingRoadErrorsReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        int before = new JSONArray(call("module", "ZurichMobileV10", "method", "getRoadErrorReviews", "uuid", AppUtils.getLoginToken(main), "page", "0", "x", "0", "y", "0")).length();
        main.findViewById(R.id.ibLeftMenu).performClick();
        idle(300);
        main.findViewById(R.id.tvRoadErrorReview).performClick();
        RoadErrorReviewActivity review = open(RoadErrorReviewActivity.class);
        review.findViewById(R.id.btnReject).performClick();
        idle(500);
        int after = new JSONArray(call("module", "ZurichMobileV10", "method", "getRoadErrorReviews", "uuid", AppUtils.getLoginToken(main), "page", "0", "x", "0", "y", "0")).length();
        assertEquals(before - 1, after);
    }

    /**
     * Edits a place found by search, opened as add type 3. The new name reaches the server's packs
     * under point 5002, and the local point is changed where it is stored.
     */
    @Test
    public void editingAPlaceReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        Fragment sheet = openPlace(main, "باغ نارنج");
        clickText(sheet.getView(), "ویرایش یا تکمیل اطلاعات");
        AddPointActivity wizard = open(AddPointActivity.class);
        assertEquals(3, wizard.getAddPointType());
        // the place stays where it is: on to its information
        wizard.steps.get(2).getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        PointMetadataFragment information = (PointMetadataFragment) wizard.steps.get(0);
        assertEquals("رستوران باغ نارنج", information.textFields.get(0).getText().toString());
        information.textFields.get(0).setText("رستوران باغ نارنج وکیل آباد");
        information.getView().findViewById(R.id.nextLinearLayout).performClick();
        idle(300);
        assertTrue(wizard.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM jobs WHERE type = 'EditPoint'"));

        runService(JobSendingService.class);
        waitFor("the job sent", () -> count("SELECT COUNT(*) FROM jobs WHERE type = 'EditPoint'") == 0);
        String packs = call("module", "ZurichMobileV10", "method", "getPacks", "user", "0", "player", "0");
        assertTrue(packs, packs.contains("\"point_id\":5002") && packs.contains("رستوران باغ نارنج وکیل آباد"));
        // the place is edited where it is stored, not stored a second time
        assertEquals(1, count("SELECT COUNT(*) FROM points WHERE server_id = 5002"));

        // a place of another submission group can be edited as well
        Fragment hotel = openPlace(main, "هتل زیارت");
        clickText(hotel.getView(), "ویرایش یا تکمیل اطلاعات");
        // The hotel belongs to another submission group, and its edit must also open the wizard as
        // type 3.
        assertEquals(3, open(AddPointActivity.class).getAddPointType());
    }

    /**
     * Deleting a personal place removes local point 16 at once and queues a DeletePoint job. After
     * sending, the packs hold a delete action for server point 5016.
     */
    @Test
    public void deletingAPersonalPlaceReachesTheServer() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        Fragment sheet = openPlace(main, "خانه");
        clickText(sheet.getView(), "حذف مکان شخصی");
        // The delete link opens a confirm dialog; its positive button carries out the deletion.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, count("SELECT COUNT(*) FROM points WHERE id = 16"));
        assertEquals(1, count("SELECT COUNT(*) FROM jobs WHERE type = 'DeletePoint'"));

        runService(JobSendingService.class);
        waitFor("the job sent", () -> count("SELECT COUNT(*) FROM jobs WHERE type = 'DeletePoint'") == 0);
        String packs = call("module", "ZurichMobileV10", "method", "getPacks", "user", "0", "player", "0");
        // The whole action object is matched as one exact text, so both the action code and the
        // server id must agree.
        assertTrue(packs, packs.contains("{\"action\":\"D\",\"data\":{\"point_id\":5016}}"));
    }

    /**
     * Another player's edit and validation are posted straight to the server before launch, and
     * the pack sync started by launching the app must bring both into the local tables.
     */
    @Test
    public void packSyncBringsOthersEditsAndValidationsIntoTheLocalDatabase() throws Exception {
        signIn("reza@mashhad.example", "reza-1234");
        // another player renames the Kuhsangi mall and finds Reza's pharmacy right
        String other = tokenOf("zahra@mashhad.example", "zahra-1234");
        // The metadata[17] key carries the new name; geo[long] and geo[lat] give the position the
        // edit keeps.
        call("module", "ZurichMobileV10", "method", "editPoint", "resName", "res", "uuid", other, "pointId", "5012", "layer_id", "10006",
                "geo[long]", "59.5765", "geo[lat]", "36.28", "metadata[17]", "مجتمع تجاری کوهسنگی نو");
        call("module", "ZurichMobileV10", "method", "validatePoint", "resName", "res", "uuid", other, "pointId", "5008", "isValid", "1");
        MainActivity2 main = AppStart.launch();

        runService(PackHandlerService.class);
        waitFor("the pack sync", () -> main.getSharedPreferences("NESHAN", 0).getBoolean("pack_finished", false));
        // the edit waits for validators here, faded; the pharmacy is marked validated
        assertEquals(1, count("SELECT COUNT(*) FROM view_points_data WHERE id = 12 AND title = 'مجتمع تجاری کوهسنگی نو' AND is_transparent = 1"));
        // The local point with id 8 must now have is_validate set to 1.
        assertEquals(1, count("SELECT COUNT(*) FROM points WHERE id = 8 AND is_validate = 1"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void aDirectionReportSaysWhichWayIsWrongOnlyForAOneWayRoad() throws Exception {
        // The form is started from a hand-built road segment. For a one-way segment the direction
        // options appear with one-way preselected, and choosing two-way sends "Twoway".
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        MapPos pos = MapView.webMercatorProjection.fromWgs84(new MapPos(59.5808, 36.3002));
        RoadSegment alley = new RoadSegment();
        alley.id = 6;
        alley.name = "کوچه عدالت ۱۲";
        alley.highway = "residential";
        alley.oneway = 1;
        // ActivityLauncher only records the intent; open then brings the form up from that intent.
        ActivityLauncher.startRoadErrorReport(main, alley, pos);
        ErrorRoadReportActivity form = open(ErrorRoadReportActivity.class);
        form.directionCheckBox.performClick();
        assertEquals(View.VISIBLE, form.directionOptions.getVisibility());
        assertTrue(form.oneWayRadio.isChecked());
        form.twoWayRadio.performClick();
        form.sendLabel.performClick();
        assertEquals("Twoway", sentReview().getString("directionError"));

        // a two-way road has no choice: its direction report says it is one-way
        RoadSegment street = new RoadSegment();
        street.id = 3;
        street.name = "خیابان احمدآباد";
        street.highway = "secondary";
        street.oneway = 0;
        ActivityLauncher.startRoadErrorReport(main, street, pos);
        form = open(ErrorRoadReportActivity.class);
        form.directionCheckBox.performClick();
        // With oneway at 0 the options stay hidden, and the direction report is sent as "Oneway"
        // with no choice made.
        assertEquals(View.GONE, form.directionOptions.getVisibility());
        form.sendLabel.performClick();
        assertEquals("Oneway", sentReview().getString("directionError"));
    }

    /** The road report queued last. */
    static JSONObject sentReview() throws Exception {
        // Nothing sends the queue in that test, so both reports stay in jobs, and ordering by id
        // with LIMIT 1 returns the one queued last.
        try (Connection c = DatabaseHelper.getConnection(RuntimeEnvironment.getApplication());
             ResultSet rs = c.createStatement().executeQuery("SELECT data FROM jobs WHERE type = 'RoadErrorReport' ORDER BY id DESC LIMIT 1")) {
            assertTrue(rs.next());
            return new JSONObject(rs.getString(1));
        }
    }

    /**
     * Queues an edit of point 8 directly and checks that the server refuses it: the job still
     * leaves the queue, the local point stays, and the packs hold no entry for 5008.
     */
    @Test
    public void anEditOfAPlaceAwaitingValidationIsRefusedAndLeavesTheQueue() throws Exception {
        signIn("zahra@mashhad.example", "zahra-1234");
        MainActivity2 main = AppStart.launch();
        // the pharmacy still waits for validators: the server takes no edit of it
        new JobManager(main).editPoint(8, 8);
        runService(JobSendingService.class);
        waitFor("the refusal", () -> count("SELECT COUNT(*) FROM jobs WHERE type = 'EditPoint'") == 0);
        // the refusal is handled: the place stays as the user left it
        assertEquals(1, count("SELECT COUNT(*) FROM points WHERE id = 8"));
        String packs = call("module", "ZurichMobileV10", "method", "getPacks", "user", "0", "player", "0");
        assertFalse(packs, packs.contains("\"point_id\":5008"));
    }

    // ---- what a user does, and waiting for the app's background work ----

    /** Runs the service as the system does when the app has started it (the main screen starts the job queue and the pack sync). */
    static void runService(Class<? extends android.app.Service> type) throws InterruptedException {
        // Every started-service intent the shadow application recorded is drained. The last intent
        // for the requested class is kept so its extras reach the service; intents for other
        // services are dropped, so a later call sees only newer ones.
        Intent intent, started = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                started = intent;
        // With no recorded intent, a bare intent for the class is used. The service is created and
        // then given start id 1 with no flags.
        Robolectric.buildService(type, started != null ? started : new Intent(RuntimeEnvironment.getApplication(), type)).create().startCommand(0, 1);
        idle(300);
    }

    /** A number the query counts in the app's database. */
    static int count(String sql) {
        // Returns the first column of the first row. A SQLException becomes an AssertionError,
        // which needs no throws clause, so this can be called inside the BooleanSupplier lambdas
        // given to waitFor.
        try (Connection c = DatabaseHelper.getConnection(RuntimeEnvironment.getApplication());
             PreparedStatement st = c.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as the player, as LoginActivity does: the token the server gives is the app's login token. */
    static void signIn(String email, String password) throws Exception {
        // Saving the token is all that signing in takes here; no login screen is opened.
        AppUtils.saveLoginToken(RuntimeEnvironment.getApplication(), tokenOf(email, password));
    }

    /** The login token the server gives the player. */
    static String tokenOf(String email, String password) throws Exception {
        // The token is read from res.data.token in the JSON answer.
        JSONObject answer = new JSONObject(call("module", "ZurichMobileV10", "method", "login", "email", email, "password", password, "resName", "res"));
        return answer.getJSONObject("res").getJSONObject("data").getString("token");
    }

    /** One module/method request to the server stand-in, its answer. */
    static String call(String... keyValues) throws Exception {
        // The arguments must come in key-value pairs, keys at even indexes and values at odd ones;
        // an odd count runs past the end of the array. For example ("method", "login", "email", "a
        // b") becomes method=login&email=a+b.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        // Setting doOutput makes this a POST of the form to the URL in the api.base.url system
        // property; a non-success status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base.url")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Moves the map to pos (longitude, latitude) and holds a finger on the middle of the map. */
    static void longPress(MainActivity2 main, MapPos lngLat) throws InterruptedException {
        MapView map = main.getMapView();
        map.setFocusPos(MapView.webMercatorProjection.fromWgs84(lngLat), 0);
        // Zoom 17 is set at once so that the middle of the view lands on the road or spot given.
        map.setZoom(17, 0);
        idle(300);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by 1000 ms moves the clock, so the up event comes a full
        // second after the down event and counts as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Searches for the place by its name and opens the first result's sheet. */
    static Fragment openPlace(MainActivity2 main, String name) throws InterruptedException {
        // Clicking search opens the panel, and setting the text starts the search. The test waits
        // until results are listed and no search is still running, then opens the first result.
        main.findViewById(R.id.tvSearch).performClick();
        waitFor("the search panel", () -> main.getTopFragment() instanceof SearchFragment);
        SearchFragment search = (SearchFragment) main.getTopFragment();
        waitFor("the search field", () -> search.getView() != null);
        ((EditText) search.getView().findViewById(R.id.etSearchWord)).setText(name);
        LinearLayout results = search.getView().findViewById(R.id.llSearch);
        waitFor("search results", () -> results.getChildCount() > 0 && !search.searchInProgress);
        results.getChildAt(0).performClick();
        waitFor("the place sheet", () -> sheetContent(main) instanceof PoiDetailFragment && sheetContent(main).getView() != null);
        // The extra wait lets the sheet fill in its links before callers look for them by text.
        idle(1000);
        return sheetContent(main);
    }

    /** Clicks the view showing the text. */
    static void clickText(View root, String text) throws InterruptedException {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        idle(300);
    }

    /**
     * A depth-first search that returns the first view in pre-order whose whole text equals the
     * given text, or null if none matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The screen of the given class that the app started last, brought up from its intent. */
    static <T extends android.app.Activity> T open(Class<T> type) throws InterruptedException {
        // Intents are drained in the order they were started, and the last one for the class is
        // kept. setup then takes the activity through create, start and resume, up to a visible
        // state.
        idle(300);
        Intent intent, last = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                last = intent;
        assertNotNull(type.getSimpleName() + " was not started", last);
        T activity = Robolectric.buildActivity(type, last).setup().get();
        idle(500);
        return activity;
    }

    /** A finger's tap in the middle of the map view. */
    static void tap(View map) throws InterruptedException {
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down event, which makes a short tap rather than
        // a press.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle(200);
    }

    /**
     * Waits for the given wall-clock time. Each round advances the main looper by 100 ms and
     * sleeps 20 ms so background threads can post their results. For example, idle(300) runs up to
     * about 15 rounds and can move the looper's clock by about 1500 ms.
     */
    static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

}
