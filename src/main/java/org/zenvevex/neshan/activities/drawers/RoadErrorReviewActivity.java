/*
 * Shows road error reviews one per page and lets the user accept, reject or mark each as unknown.
 * Reviews come from the launching intent and sit in one list that the pager adapter shares.
 * Selecting a page updates the title and icon, redraws that review's shape on the map and fits the
 * camera to it. Reaching the threshold page requests another server page around the stored center
 * and puts the results in front. Submitting an action sends the status, removes the review and
 * rebuilds the adapter, closing the screen once the list is empty.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.ScreenBounds;
import com.rallevia.core.ScreenPos;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.graphics.Color;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.LineJoinType;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import app.ui.fragment.RoadReviewFragment;

import app.util.RoadLookup;
import app.util.AppUtils;

import app.util2.FontManager;

import app.data.LayerStyles;

import app.map.overlay.MarkerLayer;

import app.map.geo.LocationTracker;

import app.model2.Review;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import database.DatabaseHelper;

import app.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.util2.StringUtils;

public class RoadErrorReviewActivity extends BaseActivity {

    private MapView mapView;
    private ViewPager viewPager;
    private TextView titleView;
    private ImageView iconView;
    private ImageButton rightButton;
    private ImageButton leftButton;
    private Button acceptButton;
    private Button rejectButton;
    private Button dontKnowButton;
    private ProgressBar progressBar;

    /**
     * The same list instance is handed to each pager adapter, so insertions and removals here
     * change the adapter's count and items directly.
     */
    private List<Review> reviews;
    /**
     * Page index that triggers a fetch; the check is an exact match, so only selecting index 8
     * starts a request, not swiping past it.
     */
    private int loadThreshold = 8;
    /**
     * Blocks a second request while one is pending; it is cleared only when a response adds at
     * least one review.
     */
    private boolean loading = false;
    /**
     * Last requested server page; it is incremented before each request, so the first fetch asks
     * for page 1.
     */
    private int page = 0;
    /**
     * Query center sent with every page request, taken from the intent extras or from the last
     * tracked position.
     */
    private double centerX = 0;
    private double centerY = 0;
    /**
     * Created with the first drawable shape and reused for every later review, so this screen adds
     * a single vector layer to the map.
     */
    private MarkerLayer roadSource = null;

    /* -------------------------------------------------------------------------- */
    /* --------------------------- Activity Lifecycle --------------------------- */
    /* -------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_error_review);

        // Views must be bound first because every later step reads these fields; the page listener
        // is attached last, so the initial page selection in setupData does not run the fetch
        // logic.
        bindViews();
        setupButtonColors();
        setupData();
        setupListeners();
    }

    /* -------------------------------------------------------------------------- */
    /* ----------------------------- View Binding ------------------------------- */
    /* -------------------------------------------------------------------------- */

    private void bindViews() {
        mapView = findViewById(R.id.map);
        viewPager = findViewById(R.id.vpMain);
        titleView = findViewById(R.id.tvTitle);
        iconView = findViewById(R.id.ivIcon);
        rightButton = findViewById(R.id.ibRight);
        leftButton = findViewById(R.id.ibLeft);
        acceptButton = findViewById(R.id.btnAccept);
        rejectButton = findViewById(R.id.btnReject);
        dontKnowButton = findViewById(R.id.btnDoNotKnow);
        progressBar = findViewById(R.id.pBar);
        // Starts empty so the screen always has a list, even when the intent carries none;
        // setupData may replace it.
        reviews = new ArrayList<>();
    }

    /* -------------------------------------------------------------------------- */
    /* ----------------------------- Listeners ---------------------------------- */
    /* -------------------------------------------------------------------------- */

    private void setupListeners() {

        // Arrow buttons move one page at a time and manage their own visibility.
        rightButton.setOnClickListener(this::showNextReview);
        leftButton.setOnClickListener(this::showPreviousReview);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // The title and map are refreshed before the arrows, and the fetch check runs last
                // with the newly selected index.
                showReview(position);
                updateNavigation();
                loadMoreIfNeeded(position);
            }

            // Fetches the next page at the threshold position; new reviews are inserted at the front.
            private void loadMoreIfNeeded(int position) {
                // Each request sends the login token, the incremented page and the stored center;
                // Retrofit on Android delivers the callback on the main thread, so the list and
                // pager can be touched there.
                if (position == loadThreshold && !loading) {
                    loading = true;
                    page++;
                    DatabaseHelper.getInstance()
                            .getRoadErrorReviews(AppUtils.getLoginToken(getBaseContext()), page, centerX, centerY)
                            .enqueue(new Callback<List<Review>>() {
                                @Override
                                public void onResponse(Call<List<Review>> apiCall, Response<List<Review>> response) {
                                    if (response != null && response.body() != null) {
                                        int oldSize = reviews.size();
                                        // Each item is inserted at index 0 in turn, so the batch
                                        // lands reversed ahead of the old reviews: response A, B,
                                        // C on R0..R8 gives C, B, A, R0..R8.
                                        for (Review r : response.body()) reviews.add(0, r);
                                        if (reviews.size() > oldSize) {
                                            loading = false;
                                            // Because getItemPosition returns POSITION_NONE, this
                                            // makes the pager drop and re-create its pages against
                                            // the grown list.
                                            viewPager.getAdapter().notifyDataSetChanged();
                                            // The selection is shifted by the batch size so the
                                            // same review stays on screen: with page 8 selected
                                            // and 3 new items it moves to 11, which still holds
                                            // the old R8; false skips the scroll animation.
                                            viewPager.setCurrentItem(response.body().size() + viewPager.getCurrentItem(), false);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<Review>> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });
                }
            }
        });

        acceptButton.setOnClickListener(this::onAcceptClicked);
        rejectButton.setOnClickListener(this::onRejectClicked);
        dontKnowButton.setOnClickListener(this::onDontKnowClicked);
    }

    /* -------------------------------------------------------------------------- */
    /* --------------------------- Initialization ------------------------------- */
    /* -------------------------------------------------------------------------- */

    private void setupData() {
        mapView.getOptions().setRotatable(false);
        viewPager.setOffscreenPageLimit(1);

        // Missing X or Y extras default to 0, which the next check treats as absent.
        centerX = getIntent().getDoubleExtra("X", 0);
        centerY = getIntent().getDoubleExtra("Y", 0);

        // If either coordinate is exactly 0 the tracker is started and its last position used; if
        // it has none, the center stays at 0.
        if (centerX == 0 || centerY == 0) {
            LocationTracker tracker = LocationTracker.getInstance(this, MapView.webMercatorProjection);
            tracker.start();
            MapPos pos = tracker.getLastPosition();
            if (pos != null) {
                centerX = pos.getX();
                centerY = pos.getY();
            }
        }

        progressBar.setVisibility(View.GONE);

        // A list passed in the intent replaces the empty one created in bindViews.
        List<Review> entityList = getIntent().getParcelableArrayListExtra("entity_list");
        if (entityList != null) reviews = entityList;

        ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviews);
        viewPager.setAdapter(adapter);
        // Opens on the last review, so earlier ones lie toward index 0, where fetched pages are
        // inserted.
        viewPager.setCurrentItem(reviews.size() - 1, false);

        // Called directly because the page listener is not attached yet and would not fire for
        // this initial selection.
        showReview(reviews.size() - 1);
        updateNavigation();
    }

    /**
     * Both arrows are hidden first, then shown only where a neighbour exists: left unless on index
     * 0, right unless on the last index; with one review both stay hidden.
     */
    private void updateNavigation() {
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        if (viewPager.getCurrentItem() != 0)
            leftButton.setVisibility(View.VISIBLE);
        if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1)
            rightButton.setVisibility(View.VISIBLE);
    }

    private void showReview(int position) {
        // A null or empty old name falls back to the no-name string resource.
        if (reviews.get(position).oldName == null || reviews.get(position).oldName.length() <= 0)
            titleView.setText(R.string.road_no_name);
        else
            titleView.setText(reviews.get(position).oldName);

        // The highway value is turned into a road category, and that category's icon is loaded
        // from the layer styles.
        iconView.setImageDrawable(LayerStyles.loadIcon(getBaseContext(), RoadLookup.toRoadCategory(reviews.get(position).highway)));

        drawReviewShape(position);
    }

    private void setupButtonColors() {
        FontManager.applyFonts(this);
        // SRC_ATOP tints the button backgrounds while keeping their shape.
        acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        // The right arrow starts hidden because setupData opens on the last page.
        rightButton.setVisibility(View.INVISIBLE);
    }

    /* -------------------------------------------------------------------------- */
    /* ------------------------------ Actions ----------------------------------- */
    /* -------------------------------------------------------------------------- */

    private void showNextReview(View v) {
        // The page moves only when a later one exists; the visibility check below runs either way,
        // so a tap on the last page just hides the arrow.
        if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            // After moving forward a previous page always exists, so the left arrow is tinted
            // white and shown.
            leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            leftButton.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1)
            rightButton.setVisibility(View.INVISIBLE);
        else
            rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors showNextReview in the direction of index 0, hiding the left arrow once the first
     * page is reached.
     */
    private void showPreviousReview(View v) {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            rightButton.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() == 0)
            leftButton.setVisibility(View.INVISIBLE);
        else
            leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each button sends its enum constant's name, so the status text is Accept, Reject or
     * DontKnow.
     */
    private void onAcceptClicked(View v) { submitAction(ReviewAction.Accept.name()); }
    private void onRejectClicked(View v) { submitAction(ReviewAction.Reject.name()); }
    private void onDontKnowClicked(View v) { submitAction(ReviewAction.DontKnow.name()); }

    private void submitAction(String status) {
        // With no reviews left the screen simply closes.
        if (reviews.size() != 0) {
            int position = viewPager.getCurrentItem();
            // The status call is fire-and-forget: both callbacks are empty and the review is
            // removed locally without waiting for the result.
            DatabaseHelper.getInstance()
                    .sendReviewStatus(reviews.get(position).id, AppUtils.getLoginToken(getBaseContext()), status)
                    .enqueue(new Callback<Boolean>() {
                        @Override public void onResponse(Call<Boolean> call, Response<Boolean> response) {}
                        @Override public void onFailure(Call<Boolean> call, Throwable t) {}
                    });

            reviews.remove(position);
            // The pager then shows the previous index, or stays on 0: removing index 3 of 5 leaves
            // 4 reviews and selects index 2, while removing index 0 selects the review that was at
            // index 1.
            position = position > 0 ? position - 1 : position;

            if (reviews.size() != 0) {
                // The old adapter is cleared and a fresh one set so the pager rebuilds every page
                // from the shortened list.
                ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviews);
                viewPager.setAdapter(null);
                viewPager.setAdapter(adapter);
                try {
                    // Pauses the calling thread for 100 ms before selecting the page; an interrupt
                    // is only logged.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                viewPager.setCurrentItem(position);

                // Title, icon and map are refreshed here directly rather than through the page
                // listener.
                showReview(position);
                updateNavigation();
            } else {
                // Acting on the last remaining review thanks the user and closes the screen.
                Toast.makeText(RoadErrorReviewActivity.this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            finish();
        }
    }

    /* -------------------------------------------------------------------------- */
    /* --------------------------- Map Handling --------------------------------- */
    /* -------------------------------------------------------------------------- */

    private void fitMapToData() {
        try {
            MapBounds mapBound = new MapBounds(roadSource.getDataExtent().getMin(), roadSource.getDataExtent().getMax());
            // The data extent is fitted into the middle third of the view: for a 900 by 1500 view
            // the box runs from (300, 500) to (600, 1000).
            int x = mapView.getWidth() / 3;
            int y = mapView.getHeight() / 3;

            // x is 0 only when the view is narrower than 3 pixels, which includes before layout.
            if (x != 0) {
                ScreenBounds screenBounds = new ScreenBounds(
                        new ScreenPos(x, y),
                        new ScreenPos(mapView.getWidth() - x, mapView.getHeight() - y));
                mapView.moveToFitBounds(mapBound, screenBounds, true, 0.5f);
            }
        } catch (Throwable ignore) {}
    }

    private void drawReviewShape(int position) {
        Review review = reviews.get(position);
        LineGeometry lineGeometry = null;

        try {
            WKTReader reader = new WKTReader();
            Geometry geometry = reader.read(review.shape);

            // Only a LineString yields a line; a parse error or any other geometry type leaves
            // lineGeometry null, nothing below runs, and the previous review's shape stays on the
            // map.
            if (geometry instanceof LineString) {
                Coordinate[] coords = ((LineString) geometry).getCoordinates();
                MapPosVector positions = new MapPosVector();
                // WKT x and y values are used unchanged as map positions.
                for (Coordinate c : coords)
                    positions.add(new MapPos(c.x, c.y));
                lineGeometry = new LineGeometry(positions);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (lineGeometry != null) {
            if (roadSource == null) {
                roadSource = new MarkerLayer(MapView.webMercatorProjection);
                mapView.getHelper().addLayer(new VectorLayer(roadSource));
            }

            // Clears the previous review's elements so only the current one is shown.
            roadSource.removeAll(roadSource.getAll());

            // A U-turn review with positive x and y draws only a size 15 white marker with alpha
            // 200 at that point, not the road line.
            if (review.uturn && review.x > 0 && review.y > 0) {
                MarkerStyleBuilder sb = new MarkerStyleBuilder();
                sb.setSize(15);
                sb.setHideIfOverlapped(false);
                sb.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
                sb.setPlacementPriority(2);
                roadSource.add(new Marker(new MapPos(review.x, review.y), sb.buildStyle()));
            } else if (review.closed ||
                    review.invalidName ||
                    review.roadPublic ||
                    review.shapeError ||
                    review.limitAccessError != Review.LimitAccessError.None ||
                    review.directionError != Review.DirectionError.None ||
                    !StringUtils.isEmpty(review.description)) {
                // Otherwise any error flag, a non-None access or direction error, or a non-empty
                // description draws the road as an 8-wide line with round joins; if none applies
                // the layer stays empty.
                LineStyleBuilder sb = new LineStyleBuilder();
                sb.setWidth(8);
                sb.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
                sb.setStretchFactor(10);
                sb.setColor(new Color(1610671615));
                roadSource.add(new Line(lineGeometry, sb.buildStyle()));
            }

            roadSource.notifyChanged();

            // The extent covers only the element just added, so the camera fits the current
            // review.
            MapBounds mapBound = new MapBounds(roadSource.getDataExtent().getMin(), roadSource.getDataExtent().getMax());
            int x = mapView.getWidth() / 3;
            int y = mapView.getHeight() / 3;

            if (x != 0) {
                ScreenBounds screenBounds = new ScreenBounds(
                        new ScreenPos(x, y),
                        new ScreenPos(mapView.getWidth() - x, mapView.getHeight() - y));
                mapView.moveToFitBounds(mapBound, screenBounds, true, 0.5f);
            } else {
                // Map not measured yet; retry fitting later.
                new Handler().postDelayed(this::fitMapToData, 1500);
            }
        }
    }

    /**
     * Constant names double as the status strings sent to the server.
     */
    public enum ReviewAction { Accept, Reject, DontKnow }

    /* -------------------------------------------------------------------------- */
    /* --------------------------- Pager Adapter -------------------------------- */
    /* -------------------------------------------------------------------------- */

    private class ReviewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the activity's own list rather than a copy, so count and items follow its changes.
         */
        private final List<Review> reviews;

        public ReviewPagerAdapter(FragmentManager fm, List<Review> reviews) {
            super(fm);
            this.reviews = reviews;
        }

        @Override
        public int getCount() { return reviews.size(); }

        /**
         * Item ids come from review ids; FragmentPagerAdapter tags its fragments with this id, so
         * a review keeps its fragment when its index moves.
         */
        @Override
        public long getItemId(int position) { return reviews.get(position).id; }

        /**
         * Reporting every page as gone makes notifyDataSetChanged re-bind each page instead of
         * keeping stale positions.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }

        @Override
        public Fragment getItem(int position) {
            // Arguments carry the error flags and texts; the "name" key holds invalidName, and
            // both enum values travel as ordinals, so the fragment must decode them in the same
            // constant order.
            Fragment fragment = new RoadReviewFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("name", reviews.get(position).invalidName);
            bundle.putString("newName", reviews.get(position).newName);
            bundle.putBoolean("shapeError", reviews.get(position).shapeError);
            bundle.putInt("directionError", reviews.get(position).directionError.ordinal());
            bundle.putBoolean("roadPublic", reviews.get(position).roadPublic);
            bundle.putBoolean("closed", reviews.get(position).closed);
            bundle.putInt("limitAccessError", reviews.get(position).limitAccessError.ordinal());
            bundle.putBoolean("uturn", reviews.get(position).uturn);
            bundle.putString("description", reviews.get(position).description);
            bundle.putString("highway", reviews.get(position).highway);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
