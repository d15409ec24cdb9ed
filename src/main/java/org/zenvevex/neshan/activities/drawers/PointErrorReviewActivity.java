/*
 * Shows reported point errors one per swipe page, marks the point behind the current page on the
 * map, and sends an Accept, Reject or DontKnow verdict for it. onCreate runs setupViews,
 * styleButtons, readIntentData and bindListeners in that order. The pager adapter keeps the same
 * pointList object, so inserts and removals on that list change what the pager shows. The pager
 * opens on the last entry. Selecting page loadThreshold asks the server for more entries near
 * posX/posY and puts them in front, and submitting a verdict removes the current entry until the
 * list is empty and the screen closes.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallevia.core.MapPos;
import com.rallevia.graphics.Color;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;

import app.ui.fragment.PointReviewFragment;

import app.util.AppUtils;
import app.util.NotificationHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.data.LayerStyles;
import app.feature.MapFeature;
import app.map.geo.LocationTracker;
import app.map.overlay.MarkerLayer;
import app.model2.PointError;
import app.util2.BitmapHelper;
import app.util2.FontManager;

import database.DatabaseHelper;

import app.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

/**
 * PointErrorReviewActivity
 * -------------------
 * <p>
 * This activity allows users to review reported point errors on the map.
 * It supports swipe navigation between entries, on-map preview, and a set of action
 * buttons (Accept, Reject, Don’t Know) to submit review feedback.
 * <p>
 * Features:
 * - Displays point details in a ViewPager with fragments
 * - Marks each point on the map with custom icons
 * - Allows user to navigate using arrows or swipes
 * - Submits review decisions (accept, reject, don't know)
 * - Fetches more points when the threshold page is reached
 * - Accepts a preloaded point list passed in the intent
 */
public class PointErrorReviewActivity extends BaseActivity {
    // --- Swipe pager ---
    public ViewPager viewPager;

    // --- Map and overlay display ---
    public MapView mapView;
    /**
     * Created by the first showPointOnMap call and added to the map once; later calls reuse it.
     */
    public MarkerLayer markerLayer = null;

    // --- UI controls ---
    public TextView titleView;
    public TextView categoryView;
    public ImageView iconView;
    public ImageButton rightButton, leftButton;
    public Button acceptButton, rejectButton, dontKnowButton;
    public ProgressBar progressBar;

    // --- Data ---
    public List<PointError> pointList;
    /**
     * Sent with every page request. Taken from the intent extras "X" and "Y", or from the
     * tracker's last position when either of them is exactly 0.
     */
    public double posX = 0;
    public double posY = 0;

    // --- Pagination support ---
    public int page = 0;
    /**
     * Set when a fetch starts or a preloaded list is read, and cleared only when a response adds
     * at least one entry, so an empty, null or failed response blocks all later fetches.
     */
    public boolean loading = false;
    /**
     * Checked with exact equality in onPageSelected, so only selecting index 8 itself starts a
     * fetch.
     */
    public int loadThreshold = 8; // Page position that triggers loading more points

    /**
     * Enum for action types submitted by the user.
     */
    public enum ReviewAction {
        /**
         * The name() of each constant is the action string submitAction sends, so renaming a
         * constant changes what the server receives.
         */
        Accept, Reject, DontKnow
    }

    /**
     * Pager adapter to display each point in a separate review fragment.
     */
    public class ReviewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The list object the caller passes in, not a copy, so changes to pointList appear after
         * notifyDataSetChanged or when a new adapter is set.
         */
        public final List<PointError> items;

        public ReviewPagerAdapter(FragmentManager fm, List<PointError> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment cached under the page's
            // item id, so each call builds a fresh fragment from the entry's fields.
            Fragment fragment = new PointReviewFragment();
            Bundle args = new Bundle();
            args.putString("description", items.get(position).description);
            // Carries the errorType ordinal, so reordering that enum changes the number the
            // fragment receives.
            args.putInt("status", items.get(position).errorType.ordinal());
            args.putString("imageURL", items.get(position).imageURL);
            args.putInt("pointID", items.get(position).pointId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // The id comes from pointErrorId rather than the position, so cached fragments stay
            // tied to their point when entries are inserted before it. The entry with pointErrorId
            // 42 always yields "42".hashCode(), wherever it sits.
            return String.valueOf(items.get(position).pointErrorId).hashCode();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so notifyDataSetChanged rebuilds the visible pages
            // instead of keeping ones whose index has shifted.
            return POSITION_NONE;
        }
    }

    /**
     * Move to next point in the pager.
     */
    private void onNextClick(View v) {
        // Advances only when not on the last page, and shows the left arrow tinted white because a
        // previous page now exists.
        if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            leftButton.setVisibility(View.VISIBLE);
        }
        // Reads the index again after the move, so with 5 entries the right arrow hides once index
        // 4 is reached.
        if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Move to previous point in the pager.
     */
    private void onPrevClick(View v) {
        // Mirror of onNextClick: steps back unless on index 0, and shows the right arrow because a
        // later page now exists.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            rightButton.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Submit "Accept" action for current point.
     */
    private void onAcceptClick(View v) {
        submitAction(ReviewAction.Accept.name());
    }

    /**
     * Submit "Reject" action for current point.
     */
    private void onRejectClick(View v) {
        submitAction(ReviewAction.Reject.name());
    }

    /**
     * Submit "Don't Know" action for current point.
     */
    private void onDontKnowClick(View v) {
        submitAction(ReviewAction.DontKnow.name());
    }

    /**
     * Initialize all view references and lists.
     */
    public final void setupViews() {
        mapView = findViewById(R.id.map);
        viewPager = findViewById(R.id.vpMain);
        titleView = findViewById(R.id.tvTitle);
        categoryView = findViewById(R.id.tvCategory);
        iconView = findViewById(R.id.ivIcon);
        rightButton = findViewById(R.id.ibRight);
        leftButton = findViewById(R.id.ibLeft);
        acceptButton = findViewById(R.id.btnAccept);
        rejectButton = findViewById(R.id.btnReject);
        dontKnowButton = findViewById(R.id.btnDoNotKnow);
        progressBar = findViewById(R.id.pBar);
        // Starts empty. readIntentData may replace it with the intent's list, and any adapter
        // shares whichever list is current.
        pointList = new ArrayList<>();
    }

    /**
     * Set all button and pager click listeners.
     */
    public final void bindListeners() {
        rightButton.setOnClickListener(this::onNextClick);
        leftButton.setOnClickListener(this::onPrevClick);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // No-op
            }

            @Override
            public void onPageSelected(int position) {
                // The listener is attached after readIntentData, so the first setCurrentItem in
                // setupAdapter never reaches it, and setupAdapter calls these two methods itself.
                showPointDetails(position); // Update map and UI
                updateNavButtons();         // Show/hide arrows based on page index

                // Fetch more points once the threshold position is reached
                if (position == loadThreshold && !loading) {
                    // Set before the request goes out, so selecting the threshold page again while
                    // it is pending sends no second request.
                    loading = true;
                    // page starts at 0 and is raised before use, so the first fetch asks for page
                    // 1.
                    page++;
                    DatabaseHelper.getInstance()
                            .getPointErrorReviews(
                                    AppUtils.getLoginToken(getBaseContext()),
                                    page,
                                    posX,
                                    posY)
                            .enqueue(new Callback<List<PointError>>() {
                                @Override
                                public void onResponse(Call<List<PointError>> call,
                                                       Response<List<PointError>> response) {
                                    // A null response or body returns without clearing loading.
                                    if (response == null || response.body() == null) return;
                                    int oldSize = pointList.size();
                                    // Each entry goes in at index 0, so the response lands
                                    // reversed in front of the old entries: a body [A, B, C] gives
                                    // [C, B, A, old...].
                                    for (PointError item : response.body()) {
                                        pointList.add(0, item);
                                    }
                                    if (pointList.size() > oldSize) {
                                        loading = false;
                                        viewPager.getAdapter().notifyDataSetChanged();
                                        // Shifts the selection by the number of entries added so
                                        // the same point stays on screen. At position 8 with 5 new
                                        // entries the pager jumps to 13 without animation.
                                        viewPager.setCurrentItem(
                                                response.body().size() + viewPager.getCurrentItem(),
                                                false);
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<PointError>> call, Throwable t) {
                                    // Only logs the error. loading stays true, so no further page
                                    // is requested.
                                    t.printStackTrace();
                                }
                            });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // No-op
            }
        });

        acceptButton.setOnClickListener(this::onAcceptClick);
        rejectButton.setOnClickListener(this::onRejectClick);
        dontKnowButton.setOnClickListener(this::onDontKnowClick);
    }

    /**
     * Read position and point list from Intent.
     */
    public final void readIntentData() {
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        posX = getIntent().getDoubleExtra("X", 0);
        posY = getIntent().getDoubleExtra("Y", 0);

        // Fall back to the tracked location if coordinates are missing
        if (posX == 0 || posY == 0) {
            // The tracker is started and its last position is read right away. If that position is
            // null, both coordinates keep their intent values.
            LocationTracker tracker = LocationTracker.getInstance(this, MapView.webMercatorProjection);
            tracker.start();
            MapPos pos = tracker.getLastPosition();
            if (pos != null) {
                posX = pos.getX();
                posY = pos.getY();
            }
        }

        // Handle preloaded list
        if (getIntent().hasExtra("entity_list")) {
            // Cancels the notification with id 50 when the list arrives through the intent.
            NotificationHelper.cancelNotification(this, 50);
            ArrayList<PointError> pointErrors = getIntent().getParcelableArrayListExtra("entity_list");
            if (pointErrors != null) {
                pointList = pointErrors;
                // Because loading is now true and only a fetch response can clear it, the
                // threshold fetch never runs for a preloaded list.
                loading = true;
            }
            // If the extra held null, pointList is still the empty list from setupViews and the
            // activity finishes.
            if (pointList.size() > 0) {
                progressBar.setVisibility(View.GONE);
                setupAdapter();
            } else {
                finish(); // Nothing to review
            }
        }
    }

    /**
     * Show/hide navigation buttons based on current position in pager.
     */
    public final void updateNavButtons() {
        // Requires an adapter, since its count is read. With a single entry, both arrows stay
        // hidden.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        if (viewPager.getCurrentItem() != 0) {
            leftButton.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set up the ViewPager adapter and initialize the first point display.
     */
    public final void setupAdapter() {
        ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), pointList);
        viewPager.setAdapter(adapter);
        // Opens on the last entry, so review moves from the end toward index 0. In a list longer
        // than 9 entries, that direction passes loadThreshold.
        viewPager.setCurrentItem(pointList.size() - 1, false);
        showPointDetails(pointList.size() - 1);
        updateNavButtons();
    }

    /**
     * Show marker and UI for the currently selected point in the pager.
     */
    public final void showPointDetails(int index) {
        try {
            // Looks up the locally stored feature by the server pointId. Any exception, such as an
            // index outside pointList or a failure in showPointOnMap, is caught and logged.
            MapFeature point = LayerStyles.getPointByServerId(getBaseContext(), pointList.get(index).pointId);
            if (point != null) {
                showPointOnMap(point);

                if (point.getDisplayTitle() != null) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(point.getDisplayTitle());
                } else {
                    titleView.setVisibility(View.GONE);
                }

                if (point.getNote() != null) {
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(point.getNote());
                } else {
                    categoryView.setVisibility(View.GONE);
                }

                // Shown only for a found feature. Otherwise the default marker drawable is used
                // below.
                iconView.setImageDrawable(LayerStyles.loadIcon(getBaseContext(), point.getIconName()));

            } else {
                // Fallback display
                titleView.setVisibility(View.GONE);
                categoryView.setVisibility(View.GONE);
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.marker));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Style the navigation and action buttons.
     */
    public final void styleButtons() {
        FontManager.applyFonts(this);
        acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        // The right arrow starts hidden. updateNavButtons sets its real state once an adapter
        // exists.
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Create a custom marker style from a bitmap.
     */
    public final MarkerStyle createMarkerStyle(Bitmap bitmap) {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapHelper.toCartoBitmap(bitmap));
        // The marker is size 15, stays visible when overlapped, is tinted white at alpha 200 of
        // 255, and has placement priority 2.
        builder.setSize(15);
        builder.setHideIfOverlapped(false);
        builder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        builder.setPlacementPriority(2);
        return builder.buildStyle();
    }

    /**
     * Submit user review action and remove point from list.
     */
    public final void submitAction(String action) {
        if (pointList.size() > 0) {
            // The current page index selects both the entry to report and the entry to remove.
            int index = viewPager.getCurrentItem();
            // The request runs asynchronously and its result is ignored. The entry is removed
            // locally right away, whatever the server answers.
            DatabaseHelper.getInstance()
                    .submitReview(pointList.get(index).pointErrorId, AppUtils.getLoginToken(getBaseContext()), action)
                    .enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            // No-op
                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {
                            // No-op
                        }
                    });

            pointList.remove(index);
            // Keeps the user next to the removed entry. Removing index 3 of 5 leaves 4 entries and
            // shows index 2, while removing index 0 stays at 0 and shows the entry that was at
            // index 1.
            if (index > 0) index--;

            if (pointList.size() > 0) {
                ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), pointList);
                // Clearing the adapter and then setting a new one over the same list makes the
                // pager build its pages again from the shortened list.
                viewPager.setAdapter(null);
                viewPager.setAdapter(adapter);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                viewPager.setCurrentItem(index);
                // Called directly so the map and arrows match the new index even if no
                // page-selected callback fires.
                showPointDetails(index);
                updateNavButtons();
            } else {
                Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // With nothing left to review, the screen just closes.
            finish();
        }
    }

    /**
     * Display selected point on map and move the map to it.
     */
    public final void showPointOnMap(MapFeature point) {
        if (markerLayer == null) {
            markerLayer = new MarkerLayer(MapView.webMercatorProjection);
            mapView.getHelper().addLayer(new VectorLayer(markerLayer));
        }

        // Clears all earlier markers, so only the current point is marked.
        markerLayer.removeAll(markerLayer.getAll());

        // The cast needs loadIcon to return a BitmapDrawable. A failure here goes up to the catch
        // in showPointDetails.
        BitmapDrawable drawable = (BitmapDrawable) LayerStyles.loadIcon(this, point.getIconName());
        Marker marker = new Marker(point.getPosition(), createMarkerStyle(drawable.getBitmap()));
        markerLayer.add(marker);

        // Below zoom 15 the map zooms to 16 while centering. At 15 or more it only pans and keeps
        // the user's zoom. Both calls pass 0.5f as the transition argument.
        if (mapView.getZoom() < 15) {
            mapView.setFocusAndZoom(point.getPosition(), 16, 0.5f);
        } else {
            mapView.setFocusPos(point.getPosition(), 0.5f);
        }

        // Signals the layer to redraw after the old markers are removed and the new one is added.
        markerLayer.notifyChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_error_review);

        // The views and pointList must exist before readIntentData can build the adapter.
        // bindListeners runs last, so the initial page selection does not reach the page listener.
        setupViews();
        styleButtons();
        readIntentData();
        bindListeners();
    }

}
