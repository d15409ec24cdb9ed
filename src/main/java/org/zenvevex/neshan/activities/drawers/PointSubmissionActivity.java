/*
 * Runs a screen where the user reviews groups of map points one group at a time and gives an
 * answer for each, with an occasional trap point mixed in. On creation the intent picks a
 * SubmissionMode, and the mode decides where the ordered, de-duplicated set of pending group ids
 * comes from. Two AsyncTask loaders share one iterator over that set. loadNextPoints runs
 * FallbackPointsLoader for the next pending group until the number of answers reaches a random
 * threshold of 6 to 8. It then runs InitialPointsLoader for one unvalidated trap, which resets
 * that count. Each loader draws numbered markers through showPoints, fills the list adapter and
 * shows the edit button for gamifiable points, while answers pass through handleAction into
 * per-point JobManager calls.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevia.graphics.Color;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.util.ActivityLauncher;
import app.util.NotificationHelper;
import app.util.ProfileUtils;

import app.data.LayerStyles;
import app.feature.MapFeature;
import app.map.overlay.MarkerLayer;
import app.data.saved.JobManager;
import app.map.geo.RegistrationDialog;
import app.session.UserProfile;
import app.ui.PointSubmissionAdapter;
import app.util2.BitmapHelper;
import app.image.BitmapUtils2;
import database.DatabaseHelper;
import app.db.PointQueries;

import app.ui.base.BaseActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

public class PointSubmissionActivity extends BaseActivity {



    /**
     * Timestamps in milliseconds of the latest taps, never more than five. The list is created in
     * onCreate, so registerTap must not be called before that.
     */
    public ArrayList<Long> tapTimes;
    /**
     * Counts the taps that completed a burst of five taps within 3 seconds.
     */
    public int rapidTapCount = 0;

    public RecyclerView recyclerView;
    /**
     * Set in onCreate before setupViews runs. loadPendingIds, both loaders and the finishing logic
     * all read it.
     */
    public PointSubmissionActivity.SubmissionMode mode;
    /**
     * Prepared once in prepareStatements and reused by every FallbackPointsLoader query. Its
     * parameters are set again before each execution.
     */
    public PreparedStatement playerPointStatement;
    public MapView mapView;
    public PreparedStatement trapStatement;
    public PointSubmissionAdapter adapter;
    public ProgressBar progressBar;
    public PreparedStatement groupPointStatement;
    public Typeface typeface;
    public FloatingActionButton editFab;
    /**
     * Increased only after handleAction accepts an answer, not when the registration dialog is
     * shown instead.
     */
    public int submittedCount = 0;
    public MarkerLayer vectorSource = null;
    /**
     * Id of the first point in the shown group. It is -1 while a loader is querying or before any
     * group is shown. handleAction receives it, and submitPoint or removeGroupPoints looks up its
     * group.
     */
    public int currentGroup = -1;
    /**
     * The LinkedHashSet drops duplicate ids and keeps the order of the intent list. Because the
     * loaders consume ids through the shared iterator, the set must not change after
     * loadPendingIds builds that iterator.
     */
    public final Set<Integer> pendingIds = new LinkedHashSet<>();
    public Iterator<Integer> pendingIterator = null;
    /**
     * Answers given since the last trap was shown. loadNextPoints compares it with
     * nextTrapThreshold.
     */
    public int tapCount = 0;
    public int nextTrapThreshold = 0;



    /**
     * Copies the edit icon into a mutable ARGB_8888 bitmap, because a Canvas can only draw into a
     * mutable bitmap. It then paints the number in bold white at size 140, so each marker shows
     * its position in the list.
     */
    public final Bitmap createNumberBitmap(int number) {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_point_edit);
        Bitmap bitmap = BitmapUtils2.drawableToBitmap(drawable).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setFakeBoldText(true);
        paint.setTextSize(140);
        paint.setColor(android.graphics.Color.WHITE);
        float xRatio = number >= 10 ? 0.3f : 0.4f;

        // Two-digit numbers start further left so they stay centred. For 12 on a 100-pixel-wide
        // icon the text starts at x 30 instead of 40. The baseline sits 10 pixels above the
        // integer middle of the height.
        canvas.drawText(String.valueOf(number), (float) bitmap.getWidth() * xRatio, bitmap.getHeight() / 2 - 10, paint);
        return bitmap;
    }

    /**
     * Returns 0 when no row has this id, so the callers then work on group 0.
     */
    public final int getGroupOfPoint(int pointId) throws SQLException {
        PreparedStatement stat = DatabaseHelper.getConnection(this).prepareStatement("SELECT `group` from points WHERE id=?");
        stat.setInt(1, pointId);
        ResultSet set = stat.executeQuery();

        if (!set.next()) return 0;
        return set.getInt(1);
    }

    /**
     * Keeps map gestures away from scrolling parents. On ACTION_DOWN the parent is told not to
     * intercept, so a drag or pinch stays with the map until ACTION_UP. Every event is passed on
     * to the view, and returning true consumes it.
     */
    public static boolean onMapTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // Allow the parent to intercept touch events again.
                view.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Handle MapView's touch events.
        view.onTouchEvent(event);
        return true;
    }


    /**
     * Order matters here. The typeface is loaded before the buttons use it, loadPendingIds needs
     * mode to be set already, and prepareStatements must succeed before loadNextPoints uses its
     * statements. If preparing throws, no group is loaded and the progress bar stays visible.
     */
    public final void setupViews() {
        String typefacePath = getResources().getString(R.string.font_path);
        typeface = Typeface.createFromAsset(getAssets(), typefacePath);
        setContentView(R.layout.activity_point_submission);
        Random random = new Random();
        // Gives 6, 7 or 8, since nextInt(3) returns 0 to 2.
        nextTrapThreshold = 6 + random.nextInt(3);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        editFab = findViewById(R.id.fabEdit);
        Button no = findViewById(R.id.noButton);
        Button dontKnow = findViewById(R.id.dontKnowButton);

        no.setTypeface(typeface);
        dontKnow.setTypeface(typeface);


        mapView = (MapView) findViewById(R.id.map);
        mapView.setOnTouchListener((view, event) -> onMapTouch(view, event));

        loadPendingIds();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        try {
            prepareStatements();
            loadNextPoints();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        no.setOnClickListener((v) -> onNoClick(v));
        dontKnow.setOnClickListener((v) -> onDontKnowClick(v));
        editFab.setBackgroundTintList(
                getResources().getColorStateList(R.color.theme_color));
    }

    /**
     * Action code 3 marks each point of the group as don't-know. A new group is counted and loaded
     * only when handleAction accepts the answer.
     */
    private void onDontKnowClick(View v) {
        if (handleAction(3, currentGroup)) {
            submittedCount++;
            loadNextPoints();
        }
    }

    /**
     * Action code 2 submits the group with no point marked valid.
     */
    private void onNoClick(View v) {
        if (handleAction(2, currentGroup)) {
            submittedCount++;
            loadNextPoints();
        }
    }

    /**
     * Rebuilds the pending id set from the intent for the NearBy, Normal and
     * StopDetectApprovePoint modes. Before adding those ids in StopDetectApprovePoint mode, it
     * cancels notification 50.
     */
    public final void loadPendingIds() {
        pendingIds.clear();
        if (mode == PointSubmissionActivity.SubmissionMode.NearBy || mode == PointSubmissionActivity.SubmissionMode.Normal) {
            ArrayList<Integer> pendingIdsArray = getIntent().getIntegerArrayListExtra("entity_list");
            if (pendingIdsArray != null) pendingIds.addAll(pendingIdsArray);
        } else if (mode == PointSubmissionActivity.SubmissionMode.StopDetectApprovePoint) {
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.HOUR, 60);
            NotificationHelper.cancelNotification(this, 50);
            ArrayList<Integer> pendingIdsArray = getIntent().getIntegerArrayListExtra("entity_list");
            pendingIds.addAll(pendingIdsArray);
        } else {
            // In SinglePoint mode the pending ids are all point ids of the group that point_id
            // belongs to, as returned by PointQueries.
            int pointId = getIntent().getExtras().getInt("point_id", 0);
            pendingIds.addAll(PointQueries.loadGroupPointIds(this, pointId));
        }
        // Creates a fresh iterator, so the loaders start again from the first pending id.
        pendingIterator = pendingIds.iterator();
    }

    /**
     * The player query uses the numbered parameters ?1 and ?2, so one player id is checked against
     * both player_id and editor_id. The trap query returns at most one unvalidated trap.
     */
    public final void prepareStatements() throws SQLException {
        Connection connection = DatabaseHelper.getConnection(this);
        playerPointStatement = connection.prepareStatement("select id from points where `group`=?1 and (player_id=?2 or editor_id=?2) and is_trap=0");
        groupPointStatement = connection.prepareStatement("select id from points where `group`=? and is_trap=0");
        trapStatement = connection.prepareStatement("select id,server_id from points where is_trap=1 and is_validate is null limit 1");
    }

    /**
     * Uses a sliding window of the last five tap times. Taps at 0, 500, 1000, 1500 and 2000 ms
     * span 2000 ms, which is under 3000, so the fifth tap counts as rapid. A sixth tap at 4000 ms
     * drops the first one, the window spans 3500 ms, and the tap does not count.
     */
    public boolean registerTap() {
        if (tapTimes.size() == 5) tapTimes.remove(0);
        tapTimes.add(System.currentTimeMillis());
        if (tapTimes.size() == 5) {
            long diff = tapTimes.get(4) - tapTimes.get(0);
            if (diff < 3000) {
                rapidTapCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Modes are checked in order. A non-zero point_id gives SinglePoint, then is_near_by gives
     * NearBy, then isStopDetectApprovePoint gives StopDetectApprovePoint, and anything else gives
     * Normal. The mode must be set before setupViews reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("point_id") && getIntent().getExtras().getInt("point_id", 0) != 0) {
            mode = PointSubmissionActivity.SubmissionMode.SinglePoint;
        } else if (getIntent().hasExtra("is_near_by") && getIntent().getExtras().getBoolean("is_near_by")) {
            mode = PointSubmissionActivity.SubmissionMode.NearBy;
        } else if (getIntent().getBooleanExtra("isStopDetectApprovePoint", false)) {
            mode = PointSubmissionActivity.SubmissionMode.StopDetectApprovePoint;
        } else {
            mode = PointSubmissionActivity.SubmissionMode.Normal;
        }
        tapTimes = new ArrayList<>();
        setupViews();
    }

    public enum SubmissionMode {
        Normal,
        SinglePoint,
        NearBy,
        StopDetectApprovePoint,
    }

    public class InitialPointsLoader extends AsyncTask<Void, Void, List<MapFeature>> {
        @Override
        public List<MapFeature> doInBackground(Void... voids) {
            // Clears the shown group id while the query runs. onPostExecute sets it again only if
            // points were found.
            currentGroup = -1;
            try {
                return queryPoints();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Opens the point editor for the first point of the group and passes the current map zoom,
         * rotation and focus. Level 2 users open it with 2 and level 3 or higher with 3. Lower
         * levels get no action.
         */
        private void openEditor(final List group, View v) {
            final PointSubmissionActivity context = PointSubmissionActivity.this;
            UserProfile profile = UserProfile.getInstance(context);
            if (profile.getLevel() == 2) {
                ActivityLauncher.startAddPointActivity(context, 2, ((MapFeature) (group.get(0))).getPosition().getX(), ((MapFeature) (group.get(0))).getPosition().getY(), ((MapFeature) (group.get(0))).getPointId(), -1, mapView.getZoom(),
                        mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            } else if (profile.getLevel() >= 3) {
                ActivityLauncher.startAddPointActivity(context, 3, ((MapFeature) (group.get(0))).getPosition().getX(), ((MapFeature) (group.get(0))).getPosition().getY(), ((MapFeature) (group.get(0))).getPointId(), -1, mapView.getZoom(),
                        mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            }
        }

        @Override
        public void onPostExecute(final List<MapFeature> group) {
            // Showing a trap, or trying to, starts a new count toward a newly drawn threshold of 6
            // to 8 answers.
            tapCount = 0;
            Random random = new Random();
            nextTrapThreshold = 6 + random.nextInt(3);
            // An empty result means no unvalidated trap was found, so the next pending group is
            // loaded instead. A null result from a SQLException is treated the same way.
            if (group == null || group.size() == 0) {
                new FallbackPointsLoader().execute();
                return;
            }
            currentGroup = group.get(0).getPointId();

            // The adapter is created once. Later groups replace its items and refresh the list.
            if (adapter == null) {
                adapter = new PointSubmissionAdapter(PointSubmissionActivity.this, group);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addItems(group);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            // Whether the edit button shows depends only on the first point of the group.
            if (group.get(0).isGamifiable(PointSubmissionActivity.this)) {
                editFab.show();
                editFab.setOnClickListener((v) -> openEditor(group, v));
            } else editFab.hide();
        }

        /**
         * Does not consume a pending id. If the pending ids are used up, it returns an empty list
         * even when traps remain, so the fallback loader then finds nothing too.
         */
        public final ArrayList<MapFeature> queryPoints() throws SQLException {
            ArrayList<MapFeature> group = new ArrayList<>();
            if (pendingIterator == null || !pendingIterator.hasNext()) return group;
            ResultSet set;

            // Check for unvalidated traps

            set = trapStatement.executeQuery();
            while (set.next()) {
                MapFeature p = LayerStyles.getPointById(PointSubmissionActivity.this, set.getInt(1));
                if (p == null) continue;
                // Numbers start at 1 and follow the list order, so the marker labels match the
                // list rows.
                p.setIcon(createNumberBitmap(group.size() + 1));
                group.add(p);
            }
            set.close();
            if (group.size() > 0) {
                showPoints(group);
                return group;
            }
            return group;
        }
    }

    public class FallbackPointsLoader extends AsyncTask<Void, Void, List<MapFeature>> {
        @Override
        public List<MapFeature> doInBackground(Void... voids) {
            currentGroup = -1;
            try {
                return queryPoints();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        private void openEditor(final List group, View v) {
            final PointSubmissionActivity context = PointSubmissionActivity.this;
            UserProfile profile = UserProfile.getInstance(context);
            if (profile.getLevel() == 2) {
                ActivityLauncher.startAddPointActivity(context, 2, ((MapFeature) (group.get(0))).getPosition().getX(), ((MapFeature) (group.get(0))).getPosition().getY(), ((MapFeature) (group.get(0))).getPointId(), -1, mapView.getZoom(),
                        mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            } else if (profile.getLevel() >= 3) {
                ActivityLauncher.startAddPointActivity(context, 3, ((MapFeature) (group.get(0))).getPosition().getX(), ((MapFeature) (group.get(0))).getPosition().getY(), ((MapFeature) (group.get(0))).getPointId(), -1, mapView.getZoom(),
                        mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            }
        }

        @Override
        public void onPostExecute(final List<MapFeature> group) {
            // An empty group means the pending ids are used up. Only Normal mode closes; the other
            // modes stay open on the last shown points. A null result from a SQLException is
            // treated the same way.
            if (group == null || group.size() == 0) {
                finishIfNormal();
                return;
            }

            // Taking the id from the first point keeps currentGroup pointing at a point whose
            // group submitPoint can look up.
            currentGroup = group.get(0).getPointId();

            if (adapter == null) {
                adapter = new PointSubmissionAdapter(PointSubmissionActivity.this, group);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addItems(group);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            if (group.get(0).isGamifiable(PointSubmissionActivity.this)) {
                editFab.show();
                editFab.setOnClickListener((v) -> openEditor(group, v));
            } else editFab.hide();
        }

        /**
         * Takes the next pending id and returns that group's non-trap points. It recurses to the
         * next id when a group is skipped or has no points it can load, so one call may consume
         * several ids. It draws the markers before returning.
         */
        public final ArrayList<MapFeature> queryPoints() throws SQLException {
            ArrayList<MapFeature> group = new ArrayList<>();
            if (pendingIterator == null || !pendingIterator.hasNext()) return group;

            ResultSet set;
            int playerId = UserProfile.getInstance(PointSubmissionActivity.this).getPlayerId();

            // Skip groups the player has already submitted or edited
            int pendingID = pendingIterator.next();

            playerPointStatement.setInt(1, pendingID);
            playerPointStatement.setInt(2, playerId);
            set = playerPointStatement.executeQuery();

            // The skip applies only in Normal mode. The other modes show the group again even when
            // this player already answered or edited it.
            if (set.next() && mode == PointSubmissionActivity.SubmissionMode.Normal) {
                set.close();
                return queryPoints(); // This point is already validated by the player
            }


            groupPointStatement.setInt(1, pendingID);
            set = groupPointStatement.executeQuery();

            while (set.next()) {
                MapFeature p = LayerStyles.getPointById(PointSubmissionActivity.this, set.getInt(1));
                if (p == null) continue;
                p.setIcon(createNumberBitmap(group.size() + 1));
                group.add(p);
            }
            set.close();
            if (group.size() > 0) {
                showPoints(group);
                return group;
            }
            // None of the group's points could be loaded, so it moves on to the next pending id.
            return queryPoints();
        }
    }

    /**
     * The count of answers decides the source of the next group. tapCount is reset only after a
     * trap loader finishes.
     */
    public void loadNextPoints() {
        if (tapCount < nextTrapThreshold) {
            // Below threshold: show the next pending point group
            new PointSubmissionActivity.FallbackPointsLoader().execute();
        } else {
            // Threshold reached: show an unvalidated trap point
            new PointSubmissionActivity.InitialPointsLoader().execute();
        }
    }

    /**
     * Only Normal mode closes the screen and shows the no-point message. The other modes stay
     * open.
     */
    public final void finishIfNormal() {
        if (mode == PointSubmissionActivity.SubmissionMode.Normal) {
            finish();
            Toast.makeText(this, R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the marker layer on first use and adds it to the map once. After that, each call
     * replaces every marker with the given points.
     */
    public final void showPoints(List<MapFeature> points) {
        if (vectorSource == null) {
            vectorSource = new MarkerLayer(MapView.webMercatorProjection);
            mapView.getHelper().addLayer(new VectorLayer(vectorSource));
        }
        vectorSource.removeAll(vectorSource.getAll());
        for (MapFeature p : points) {
            vectorSource.add(new Marker(p.getPosition(), createMarkerStyle(p.getIcon())));
        }
        // Several points zoom to 14 on the first one. A single point zooms to 16 if the map is
        // below zoom 15, otherwise the map only pans and keeps its zoom.
        if (points.size() > 1)
            mapView.setFocusAndZoom(points.get(0).getPosition(), 14.0f, 0.5f);
        else if (mapView.getZoom() < 15)
            mapView.setFocusAndZoom(points.get(0).getPosition(), 16.0f, 0.5f);
        else mapView.setFocusPos(points.get(0).getPosition(), 0.5f);
        vectorSource.notifyChanged();
    }

    /**
     * Without a stored token it shows the registration dialog and calls itself again through
     * retrySubmit. Otherwise it writes the result for every point of the group, and in SinglePoint
     * mode it closes the screen.
     */
    public final void submitPoint(int selectedPoint, boolean isValid) {
        if (ProfileUtils.hasStoredToken(this)) {

            int group = -1;
            try {
                group = getGroupOfPoint(selectedPoint);
                // Only the selected point is marked valid. If the group has points 41 and 42 and
                // 42 is valid, then 41 gets false and 42 gets true. Passing 0 when the answer is
                // no means each point is compared with 0.
                updatePointStates(group, isValid ? selectedPoint : 0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mode == PointSubmissionActivity.SubmissionMode.SinglePoint) {
                if (isValid) {
                    Toast.makeText(this, R.string.validation_nopoint_tanks, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        } else {
            new RegistrationDialog(this, () -> retrySubmit(selectedPoint, isValid)).show2();
        }
    }

    /**
     * Sends one JobManager validate call for each point in the group, with true only for the point
     * whose id equals pointId.
     */
    public final void updatePointStates(int group, int pointId) throws SQLException {
        Connection connection = DatabaseHelper.getConnection(this);
        PreparedStatement statement = connection.prepareStatement("SELECT id from points WHERE `group`=?");
        statement.setInt(1, group);

        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            new JobManager(this).validate(resultSet.getInt(1), resultSet.getInt(1) == pointId);
        }
    }

    /**
     * Marks every point in the group of pointId as don't-know. SinglePoint mode then closes the
     * screen. A SQLException only prints its trace.
     */
    public final void removeGroupPoints(int pointId) {
        try {
            PreparedStatement stat = DatabaseHelper.getConnection(this).prepareStatement("SELECT id from points WHERE `group`=?");
            stat.setInt(1, getGroupOfPoint(pointId));
            ResultSet set = stat.executeQuery();
            while (set.next()) {
                new JobManager(this).dontKnow(set.getInt(1));
            }
            set.close();
            stat.close();
            if (mode == PointSubmissionActivity.SubmissionMode.SinglePoint) finish();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Markers are size 30 and stay visible when they overlap, so every numbered point can be seen.
     * They have a semi-transparent white tint with alpha 200 and placement priority 2.
     */
    public final MarkerStyle createMarkerStyle(Bitmap icon) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(icon));
        markerStyleBuilder.setSize(30);
        markerStyleBuilder.setHideIfOverlapped(false);
        markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        markerStyleBuilder.setPlacementPriority(2);
        return markerStyleBuilder.buildStyle();
    }

    /**
     * Centres the map on the point and zooms to 17.
     */
    public void moveToPoint(MapFeature point) {
        mapView.setFocusAndZoom(point.getPosition(), 17.0f, 0.5f);
    }

    public int getSubmittedCount() {
        return submittedCount;
    }

    public int getRapidTapCount() {
        return rapidTapCount;
    }

    /**
     * Shows a modal spinner that cannot be cancelled and closes itself after 2000 ms through a
     * Timer.
     */
    public void showWaitDialog() {
        final ProgressDialog progDailog = new ProgressDialog(this);
        progDailog.setTitle(getString(R.string.please_wait));
        progDailog.setMessage("Please wait.");
        progDailog.setIndeterminate(true);
        progDailog.setCancelable(false);
        progDailog.show();

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                progDailog.dismiss();
            }
        }, 2000);
    }

    public void setSubmittedCount(int submittedCount) {
        this.submittedCount = submittedCount;
    }

    /**
     * Codes 1, 2 and 3 mean valid, no and don't-know. Outside SinglePoint mode, a missing token
     * opens the registration dialog instead and returns false, so callers neither count nor load
     * the next group.
     */
    public boolean handleAction(int actionCode, int pointId) {
        if (!ProfileUtils.hasStoredToken(getBaseContext()) && mode != PointSubmissionActivity.SubmissionMode.SinglePoint) {
            new RegistrationDialog(this, () -> retryAction(actionCode, pointId)).show2();
            return false;
        }
        // Each accepted answer moves closer to the next trap threshold, including don't-know
        // answers and codes outside 1 to 3.
        tapCount++;
        switch (actionCode) {
            case 1:
                setResult(RESULT_OK);
                submitPoint(pointId, true);
                break;
            case 2:
                setResult(RESULT_CANCELED);
                submitPoint(pointId, false);
                break;
            case 3:
                setResult(RESULT_CANCELED);
                removeGroupPoints(pointId);
                break;
        }
        return true;
    }

    /**
     * Runs after registration, then counts the answer and loads the next group just as the buttons
     * do.
     */
    private void retryAction(int actionCode, int pointId) {
        if (handleAction(actionCode, pointId)) {
            submittedCount++;
            loadNextPoints();
        }
    }

    private void retrySubmit(int selectedPoint, boolean isValid) {
        submitPoint(selectedPoint, isValid);
    }
}
