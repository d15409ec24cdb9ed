/*
 * Runs a floating search panel over the map: it takes typed or spoken text, waits for typing to
 * pause, runs a background place search narrowed by three category toggles, and streams the
 * matches into a list. When idle, it shows saved search history, the user's personal points and
 * action buttons instead. setViewState records a ViewState and picks which child views are
 * visible; animateVisibility hides every view in animatedViews that is not passed to it. Typing
 * schedules triggerSearch, which starts a SearchTask; the task restarts itself in onPostExecute if
 * the text or filters changed while it ran. Picking a row saves it to history and sends a
 * SELECT_POI intent to the hosting activity, which also receives CLOSE_SEARCH, SHOW_SEARCH and
 * other action intents.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import app.data.LayerStyles;
import app.feature.MapFeature;
import app.routing.IconRecord;
import app.routing.PointCache;
import app.search.PlaceSearcher;
import app.util.AppUtils;
import app.util.SearchHistoryCache;
import app.util2.BitmapHelper;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.GeoUtils;
import app.util2.StringUtils;
import app.util2.ViewAnimation;

import app.ui.base.BaseFragment;

import points.PersonalPointsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import kotlin.collections.CollectionsKt;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.widget.InteractiveScrollView;

public class SearchFragment extends BaseFragment {
    /**
     * The last state accepted by setViewState. SearchTask.onPostExecute and loadHistoryRows branch
     * on whether it is Default.
     */
    public ViewState viewState;
    /**
     * Read from the "showSearchBar" argument. When true, the search field stays open, the keyboard
     * is requested on resume, and closing or picking a result does not collapse the panel.
     */
    public boolean showSearchBar;
    public boolean showChooseOnMap;
    public boolean showMyLocation;
    public boolean showStoreRoute;
    public String hintText;
    public String buttonText;
    /**
     * Set by hideMyLocationButton and cleared by showMyLocationButton. While true,
     * showDefaultState leaves the my-location button out even if showMyLocation is set.
     */
    public boolean myLocationHidden;
    public boolean showAdditionalOption;
    public boolean loadPersonalPoints;
    public boolean loadHistory;
    public boolean openSpeechCommand;
    /**
     * True from showSearchMode until the panel is collapsed or a result is opened. It lets
     * showDefaultState keep the search field visible when showSearchBar is false.
     */
    public boolean searchMode;
    /** Cleared while the search guide runs over this panel. */
    public boolean interactionEnabled = true;


    public View searchField;
    public View bodyView;
    public ImageButton closeSearchButton;
    public EditText searchEdit;
    public ImageButton clearSearchButton;
    public ProgressBar searchProgress;
    public ImageButton speechButton;
    public View moreActionView;
    public Button searchButton;
    public Button myLocationButton;
    public Button chooseOnMapButton;
    public Button loadStoreRouteButton;
    public LinearLayout baseLayout;

    /**
     * Result rows beyond the first 15 of a finished search. They are held here until the scroll
     * view reaches its bottom and showPendingResults appends them.
     */
    public List<PointCache> pendingResults;
    public View historyHeader;
    public TextView historyTitle;
    public ImageButton clearHistoryButton;
    public LinearLayout loadedHistory;
    public TextView searchHelpText;
    public TextView searchingText;
    public LinearLayout searchResults;
    public InteractiveScrollView mainScroll;
    public View additionalOption;
    public TextView moreText;
    public View dataNotFoundView;
    public TextView busesText;
    public TextView pointText;
    public TextView roadText;
    /**
     * One-shot flag for forcing the soft keyboard. It is cleared when the keyboard is shown and
     * set again in onStop, so the keyboard is forced at most once per visible period.
     */
    public boolean keyboardRequested = true;
    /**
     * Trimmed text shorter than this does not search. For example "ab" (length 2) only moves the
     * view to BeforeSearch.
     */
    public int minSearchLength = 3;
    /**
     * Debounce timer recreated on every edit. SearchTask applies its UI changes in onPreExecute
     * and onPostExecute only when this is non-null.
     */
    public Timer searchTimer;
    /**
     * Only assigned when onPostExecute chains a new task; triggerSearch starts tasks without
     * storing them.
     */
    public AsyncTask searchTask;
    /**
     * The three filter flags are flipped by the road, point and bus labels. doInBackground reads
     * them live, and onPostExecute compares them with the task's captured copies.
     */
    public boolean pointFilterOn = true;
    public boolean roadFilterOn = true;
    public boolean busFilterOn = true;
    /**
     * True from a task's onPreExecute until its onPostExecute settles. While set, triggerSearch
     * does nothing and the clear button keeps the text.
     */
    public boolean searchInProgress = false;

    /**
     * Platform short animation duration in milliseconds. It is used for the show and hide helpers
     * and as the lock period in toggleExpandView.
     */
    public int animTime;
    /**
     * Lock for toggleExpandView; postDelayed clears it after animTime so taps during an expand or
     * collapse are ignored.
     */
    public boolean animating = false;
    /**
     * The views whose visibility animateVisibility controls. Views outside this list are only ever
     * made visible by it, never hidden.
     */
    public ArrayList<View> animatedViews;

    /**
     * Holds up to 50 decoded icons keyed by icon name. The default LruCache size counts entries,
     * not bytes.
     */
    public androidx.collection.LruCache<String, BitmapDrawable> iconCache = new androidx.collection.LruCache<>(50);

    /**
     * Default is the idle panel with history and actions, BeforeSearch shows help for text that is
     * too short, Searching shows the waiting text, and Search shows the result list.
     */
    public enum ViewState {
        Default, Search, BeforeSearch, Searching
    }

    /**
     * Hides with GONE every animated view not listed in the arguments, resetting its alpha and
     * cancelling its animations, then makes each argument VISIBLE. For example, passing
     * searchField and searchHelpText hides the other nine animated views. It is synchronized on
     * the fragment, the same lock setViewState uses.
     */
    public final synchronized void animateVisibility(View... views) {
        //cancel all other animations
        ArrayList<View> shownViews = new ArrayList<>(Arrays.asList(views));
        // subtract yields the elements of animatedViews that are not in the set built from the
        // arguments, so only views that are leaving get reset.
        for (Iterator iterator = CollectionsKt.subtract(animatedViews, Collections.unmodifiableSet(CollectionsKt.toHashSet(shownViews))).iterator(); iterator.hasNext(); ) {
            View currentView = (View) iterator.next();
            currentView.setVisibility(View.GONE);
            // Alpha goes back to 1 so a view hidden in the middle of a fade is not left
            // semi-transparent when it is shown later.
            currentView.setAlpha(1.0f);
            currentView.clearAnimation();
            currentView.animate().cancel();
        }
        for (View newView : views) {
            newView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the current view references, so it has to run after the fields are bound; createView
     * calls it right after its findViewById calls.
     */
    public final void collectAnimatedViews() {
        animatedViews = new ArrayList<>();
        animatedViews.add(historyHeader);
        animatedViews.add(loadedHistory);
        animatedViews.add(searchHelpText);
        animatedViews.add(searchingText);
        animatedViews.add(searchResults);
        animatedViews.add(dataNotFoundView);
        animatedViews.add(searchProgress);
        animatedViews.add(searchField);
        animatedViews.add(moreActionView);
        animatedViews.add(searchButton);
        animatedViews.add(myLocationButton);
    }

    /**
     * Set only when a search completes with overflow rows. New progress, a new task and
     * showPendingResults clear it.
     */
    public boolean hasPendingResults = false;

    @Override
    public void onResume() {
        super.onResume();
        // Follows the same steps as showKeyboard, but only when the search bar is permanent.
        if (showSearchBar) {
            this.searchEdit.setFocusableInTouchMode(true);
            this.searchEdit.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Stops when there is no input manager or the keyboard was already forced since the
            // last onStop.
            if (mgr == null || !keyboardRequested) {
                return;
            }
            keyboardRequested = false;
            mgr.showSoftInput(this.searchEdit, InputMethodManager.SHOW_FORCED);
        }

    }


    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with no parent; the base class decides where the returned view is attached.
        View view = inflater.inflate(R.layout.float_search_fragment, null);

        searchField = view.findViewById(R.id.vSearchField);
        closeSearchButton = (ImageButton) view.findViewById(R.id.ibCloseSearchMode);
        searchEdit = (EditText) view.findViewById(R.id.etSearchWord);
        clearSearchButton = (ImageButton) view.findViewById(R.id.ibClearSearchWord);
        searchProgress = (ProgressBar) view.findViewById(R.id.pbSearch);
        speechButton = (ImageButton) view.findViewById(R.id.ibSpeechToText);
        moreActionView = view.findViewById(R.id.vMoreAction);
        searchButton = (Button) view.findViewById(R.id.btnSearch);
        myLocationButton = (Button) view.findViewById(R.id.btnMyLocation);
        chooseOnMapButton = (Button) view.findViewById(R.id.btnChooseOnMap);
        loadStoreRouteButton = (Button) view.findViewById(R.id.btnLoadStoreRouting);
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);
        bodyView = view.findViewById(R.id.vBody);

        historyHeader = view.findViewById(R.id.vHistoryHeader);
        historyTitle = (TextView) view.findViewById(R.id.tvHistoryTitle);
        clearHistoryButton = (ImageButton) view.findViewById(R.id.ibClearHistory);
        loadedHistory = (LinearLayout) view.findViewById(R.id.llLoadedHistory);
        searchHelpText = (TextView) view.findViewById(R.id.tvSearchHelp);
        searchingText = (TextView) view.findViewById(R.id.tvSearching);
        searchResults = (LinearLayout) view.findViewById(R.id.llSearch);
        mainScroll = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        dataNotFoundView = view.findViewById(R.id.vDataNotFind);
        additionalOption = view.findViewById(R.id.vAdditionalOption);
        moreText = (TextView) view.findViewById(R.id.tvMore);
        busesText = (TextView) view.findViewById(R.id.tvBuses);
        pointText = (TextView) view.findViewById(R.id.tvPoint);
        roadText = (TextView) view.findViewById(R.id.tvRoad);

        // Read once here because DimenUtils calls and the toggle lock all use this duration.
        animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        collectAnimatedViews();

        return view;
    }

    @Override
    public void initListeners() {
        // Each edit cancels the pending timer and schedules a new one, so a search runs 500 ms
        // after the last keystroke. Typing "park" quickly makes four edits, and only the last
        // timer fires.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Hidden because the "more" link belongs to the previous result set.
                moreText.setVisibility(View.INVISIBLE);
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, so the fragment is checked before
                        // reaching the activity.
                        if (!isFragmentReady()) return;
                        // triggerSearch changes views, so it is posted to the UI thread.
                        getActivity().runOnUiThread(() -> triggerSearch());
                    }
                }, 500);
                // The spinner appears right away for long enough text, even though the search
                // itself starts 500 ms later.
                if (searchEdit.getText().toString().trim().length() >= minSearchLength) {
                    searchProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        closeSearchButton.setOnClickListener((v) -> onCloseSearchClick(v));
        clearHistoryButton.setOnClickListener((v) -> onClearHistoryClick(v));
        speechButton.setOnClickListener((v) -> onSpeechClick(v));
        clearSearchButton.setOnClickListener(v -> onClearSearchClick(v));
        searchButton.setOnClickListener((v) -> onSearchClick(v));
        chooseOnMapButton.setOnClickListener(v -> onChooseOnMapClick(v));
        myLocationButton.setOnClickListener(v -> onMyLocationClick(v));
        roadText.setOnClickListener(v -> onRoadFilterClick(v));
        pointText.setOnClickListener(v -> onPointFilterClick(v));
        busesText.setOnClickListener(v -> onBusFilterClick(v));
        // Reaching the bottom of the scroll flushes the overflow rows that were kept back after
        // the first 15.
        mainScroll.setOnBottomReachedListener(() -> showPendingResults());
        moreText.setOnClickListener(v -> onMoreClick(v));
        loadStoreRouteButton.setOnClickListener(v -> onLoadStoreRouteClick(v));
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void initData() {
        // Assumes arguments were supplied; each missing key reads as false.
        this.showSearchBar = getArguments().getBoolean("showSearchBar");
        this.showChooseOnMap = getArguments().getBoolean("showChooseOnMap");
        this.showMyLocation = getArguments().getBoolean("showMyLocation");
        this.showStoreRoute = getArguments().getBoolean("showStoreRoute");
        this.showAdditionalOption = getArguments().getBoolean("showAdditionalOption");
        // The argument key is "loadPersonalPoint", without the trailing s.
        this.loadPersonalPoints = getArguments().getBoolean("loadPersonalPoint");
        this.loadHistory = getArguments().getBoolean("loadHistory");
        this.openSpeechCommand = getArguments().getBoolean("openSpeechCommand");
        // hintText and buttonText may have been set through setHints before the views existed, so
        // they are applied again here.
        if (StringUtils.isNotEmpty(hintText)) {
            searchEdit.setHint(hintText);
        }
        if (StringUtils.isNotEmpty(buttonText)) {
            searchButton.setText(buttonText);
        }

        // Default is shown first, so the idle panel appears before personal points finish loading.
        setViewState(ViewState.Default);

        if (loadPersonalPoints) {
            LoadPersonalPointsTask task = new LoadPersonalPointsTask(getContext());
            // Runs on the thread pool rather than the serial executor that SearchTask.execute
            // uses, so loading points does not wait behind a search.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (openSpeechCommand) {
            // Request code 2500 is the one onActivityResult checks to copy the spoken text into
            // the field.
            AppUtils.startVoiceInput(getActivity(), "صحبت کنید", 2500);
        }

    }

    @Override
    public void onStop() {
        // Hides the keyboard and re-arms keyboardRequested so the next resume can force it open
        // again.
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        }
        keyboardRequested = true;
        super.onStop();
    }


    /**
     * Loads personal points off the UI thread. On completion it either builds their expandable
     * section into baseLayout or hides baseLayout when there are none.
     */
    public class LoadPersonalPointsTask extends AsyncTask<Void, Void, List<IconRecord>> {
        public Context context;

        public LoadPersonalPointsTask(Context context) {
            this.context = context;
        }

        @Override
        public List<IconRecord> doInBackground(Void... voids) {
            return PersonalPointsLoader.load(context);
        }

        @Override
        public void onPostExecute(List<IconRecord> iconRecords) {
            super.onPostExecute(iconRecords);
            // The fragment may have been detached while loading, and its views must not be touched
            // then.
            if (!isFragmentReady()) {
                return;
            }
            if (iconRecords.size() > 0) {
                addPersonalPointsView(iconRecords);
            } else {
                // With no points the container is removed from layout, although showDefaultState
                // still lists it when loadPersonalPoints is set.
                baseLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initViews() {

        //set color filter
        historyTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        closeSearchButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        speechButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);

        // The action buttons and filter labels use the theme color, and the header and search
        // icons use the routing icon color.
        searchButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        myLocationButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        chooseOnMapButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        loadStoreRouteButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        roadText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        pointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        moreText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.more), PorterDuff.Mode.SRC_ATOP);
        busesText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public boolean allowsBackNavigation() {
        if (searchEdit != null && StringUtils.isNotEmpty(searchEdit.getText().toString())) {
            clearSearchButton.setVisibility(View.GONE);
            // setText("") fires the text watcher, which creates a fresh timer; the cancel just
            // below stops that new timer, so no empty search follows.
            searchEdit.setText("");
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            setViewState(ViewState.Default);
            return false;
        }
        if (!showSearchBar && searchField != null && searchField.isShown()) {
            ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            DimenUtils.show(this.searchButton, animTime);
            if (showStoreRoute) {
                DimenUtils.show(this.loadStoreRouteButton, animTime);
            }
            // The state reset runs only after the hide animation finishes.
            DimenUtils.hideThen(this.searchField, animTime, () -> resetToDefault());
            return false;
        }
        return true;
    }

    /**
     * One search run. The query and filter flags are captured at creation. Matches are published
     * one by one; the first 15 become rows and the rest are collected in results for later.
     */
    public class SearchTask extends AsyncTask<Void, PointCache, Void> {
        public String query;
        public boolean pointFilter;
        public boolean roadFilter;
        public boolean busFilter;
        public List<PointCache> results;
        public MapPos position;

        public SearchTask(String query, boolean pointFilter, boolean roadFilter, boolean busFilter) {
            this.query = query;
            this.pointFilter = pointFilter;
            this.roadFilter = roadFilter;
            this.busFilter = busFilter;
            // The position is captured here, on the calling UI thread, and stays null if any link
            // in the chain is missing. A null position turns off distance sorting.
            if (isFragmentReady() && ((MainActivity2) getActivity()).getMapFragment() != null && ((MainActivity2) getActivity()).getMapFragment().getLocationProvider() != null) {
                this.position = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider().getLastPosition();
            }
            results = new ArrayList<>();
        }

        @Override
        public Void doInBackground(Void... voids) {
            List<MapFeature> searchResults = null;
            try {
                if (isFragmentReady()) {
                    // The bus filter adds types 3 and 2, points add 1 and roads add 0. 99 is used
                    // when every filter is off so the list is never empty. With only roads on the
                    // list is [0].
                    ArrayList<Integer> searchTypes = new ArrayList<>();
                    if (busFilterOn) {
                        searchTypes.add(3);
                        searchTypes.add(2);
                    }
                    if (pointFilterOn) {
                        searchTypes.add(1);
                    }
                    if (roadFilterOn) {
                        searchTypes.add(0);
                    }
                    if (searchTypes.isEmpty()) {
                        searchTypes.add(99);
                    }

                    // Runs only while the fragment is ready; otherwise searchResults stays null
                    // and the method returns at once.
                    searchResults = new PlaceSearcher(getActivity()).search(query.trim(), 100, searchTypes);
                }

                if (searchResults == null) {
                    return null;
                }
                // Sorts by distance divided by score, so a higher score pulls a farther match
                // forward. For example, 2000 m with score 4 gives 500 and ranks ahead of 800 m
                // with score 1, which gives 800. If the comparator throws, the list keeps whatever
                // order it has.
                if (position != null) {
                    try {
                        Collections.sort(searchResults, (f1, f2) -> compareByDistance(f1, f2));
                    } catch (Exception e) {
                        /* Ignored*/
                    }
                }

                // At most 50 matches are published, each after a 20 ms pause, so rows appear one
                // at a time. With 120 matches, 50 rows arrive over about one second.
                for (MapFeature feature : searchResults.subList(0, Math.min(searchResults.size(), 50))) {
                    try {
                        Thread.sleep(20);
                        publishProgress(new PointCache(feature));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns 1 when f1's distance-to-score ratio is larger and -1 otherwise, equal ratios
         * included.
         */
        private int compareByDistance(MapFeature f1, MapFeature f2) {

            double d1 = GeoUtils.haversineDistance(f1.getPosition(), position) / f1.getScore();
            double d2 = GeoUtils.haversineDistance(f2.getPosition(), position) / f2.getScore();

            if (d1 > d2) {
                return 1;
            }
            return -1;
        }

        @Override
        public void onProgressUpdate(PointCache... values) {
            // Each item is dropped if the field text no longer matches this task's query, so late
            // results from an old query never mix in.
            if (isFragmentReady()) {
                hasPendingResults = false;
                if (query.equals(searchEdit.getText().toString().trim())) {
                    // Called per item; the first item switches the panel from Searching to Search.
                    setViewState(ViewState.Search);
                    PointCache element = values[0];
                    // This searchResults is the fragment's row layout, not the local list in
                    // doInBackground. Once it holds 15 rows, further items are kept back and the
                    // "more" link appears.
                    if (searchResults.getChildCount() < 15) {
                        addHistoryRow(element, position);
                    } else {
                        results.add(element);
                        moreText.setVisibility(View.VISIBLE);
                    }
                }
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isFragmentReady()) {
                searchProgress.setVisibility(View.GONE);
                // All follow-up is skipped when no typing timer exists.
                if (searchTimer != null) {
                    clearSearchButton.setVisibility(View.VISIBLE);

                    // Restarts at once with the current text if the text changed, a filter was
                    // toggled (resultsStale), or the live flags differ from the captured ones.
                    // triggerSearch ignores requests while searchInProgress is true, so this is
                    // where those requests get served, and searchInProgress stays true across the
                    // chained run.
                    if ((!query.equals(searchEdit.getText().toString().trim())) ||
                            resultsStale || pointFilter != pointFilterOn ||
                            roadFilter != roadFilterOn ||
                            busFilter != busFilterOn) {
                        if (searchEdit.getText().toString().trim().length() >= minSearchLength) {
                            searchTask = new SearchTask(searchEdit.getText().toString().trim(), pointFilterOn, roadFilterOn, busFilterOn).execute();
                            resultsStale = false;
                            return;
                        }
                    }

                    // Text cut below the minimum during the run, such as "ab", shows the help
                    // state.
                    if ((searchEdit.getText().toString().trim().length() < minSearchLength) && searchEdit.getText().toString().trim().length() > 0) {
                        setViewState(ViewState.BeforeSearch);
                        searchInProgress = false;
                    } else if (searchEdit.getText().toString().trim().length() == 0) {
                        if (viewState != ViewState.Default) {
                            setViewState(ViewState.Search);
                        }
                        searchInProgress = false;
                    } else {
                        // A finished search hands its overflow to pendingResults for the scroll
                        // listener. Zero rendered rows replaces the searching text with the
                        // not-found view.
                        searchInProgress = false;
                        pendingResults = results;
                        hasPendingResults = true;
                        if (searchResults.getChildCount() == 0) {
                            searchingText.setVisibility(View.GONE);
                            dataNotFoundView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Overflow from an earlier run is dropped before the rows are cleared, so the scroll
            // listener cannot append stale results.
            hasPendingResults = false;
            pendingResults = null;
            if (searchTimer != null) {
                searchInProgress = true;
                searchResults.removeAllViews();
                setViewState(ViewState.Searching);
                searchProgress.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.GONE);
                dataNotFoundView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set by the filter toggles so an in-flight task knows to run again; cleared whenever a new
     * task starts.
     */
    public boolean resultsStale = false;

    /**
     * Does nothing while a search runs. Otherwise it uses the trimmed length: 3 or more starts a
     * task, 1 or 2 shows the help state, and 0 resets to Default. Whitespace-only text counts as
     * empty.
     */
    public final void triggerSearch() {
        if (!searchInProgress) {
            if (searchEdit.getText().toString().trim().length() >= minSearchLength) {
                resultsStale = false;
                // The task is not stored in searchTask.
                new SearchTask(searchEdit.getText().toString().trim(), pointFilterOn, roadFilterOn, busFilterOn).execute();
            } else if (searchEdit.getText().toString().trim().length() > 0) {
                setViewState(ViewState.BeforeSearch);
            } else if (searchEdit.getText().toString().trim().length() == 0) {
                setViewState(ViewState.Default);
                clearSearchButton.setVisibility(View.GONE);
            } else {
                setViewState(ViewState.Search);
            }
        }
    }

    public final void markResultsStale() { resultsStale = true; }

    /**
     * Builds one result row and appends it to searchResults. When a position is given, the
     * distance is computed and written back into pointCache. The distance is shown only when it is
     * not negative and the point is not a bus line. If loading the icon fails, the layout's own
     * image stays.
     */
    public final void addHistoryRow(PointCache pointCache, MapPos currentPosition) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
        FontManager.applyFontsToViews(getContext(), (ViewGroup) view);
        TextView textView = (TextView) view.findViewById(R.id.tv);
        TextView textView2 = (TextView) view.findViewById(R.id.tv2);
        TextView textView3 = (TextView) view.findViewById(R.id.tvDistance);
        TextView textView4 = (TextView) view.findViewById(R.id.tvTransparentWarning);
        ImageView icon = (ImageView) view.findViewById(R.id.iv);

        if (pointCache.getDetail() != null && pointCache.getDetail().length() > 0) {
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(pointCache.getDetail());
        }
        textView.setText(pointCache.getTitle());
        if (currentPosition != null) {
            // Distances are measured to the X2/Y2 coordinates, the same pair toPoiNode places on
            // the map.
            pointCache.setDistance(GeoUtils.haversineDistance(currentPosition, new MapPos(pointCache.getX2(), pointCache.getY2())));
        }
        if (pointCache.isTransparent()) {
            textView4.setVisibility(View.VISIBLE);
        }
        if (pointCache.getDistance() >= 0 && !pointCache.isBusLine()) {
            textView3.setVisibility(View.VISIBLE);
            textView3.setText(StringUtils.formatDistance(pointCache.getDistance()));
        }
        if (pointCache.getIcon() != null) {
            try {
                icon.setImageDrawable(loadIcon(pointCache.getIcon()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The tag carries the point to onHistoryItemClick.
        view.setTag(pointCache);
        view.setOnClickListener(view1 -> onHistoryItemClick(view1));
        searchResults.addView(view);
    }

    /**
     * Runs once per install. While the flag is unset, it copies each entry of the
     * default_point_cache array into search history. Each entry is a nested array of title, icon,
     * x and y. Ids are 0, -1, -2 and so on, and every entry is marked as a road, so openPoi builds
     * their map features with toPoiNode.
     */
    public final void seedDefaultPoints() {
        SharedPreferences prefs = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        if (prefs.getBoolean("first_show_routing", true)) {
            try {
                TypedArray array = getResources().obtainTypedArray(R.array.default_point_cache);
                for (int i = 0; i < array.length(); i++) {

                    TypedArray currentPointArray = getResources().obtainTypedArray(array.getResourceId(i, 0));

                    PointCache pointCache = new PointCache();
                    pointCache.setId(i*-1);
                    pointCache.setTitle(currentPointArray.getString(0));
                    pointCache.setIcon(currentPointArray.getString(1));
                    pointCache.setX(Double.parseDouble(currentPointArray.getString(2)));
                    pointCache.setY(Double.parseDouble(currentPointArray.getString(3)));
                    pointCache.setRoad(true);
                    SearchHistoryCache.getInstance(getContext()).saveSearch(pointCache);
                    Thread.sleep(10);
                    currentPointArray.recycle();
                }
                array.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor edit = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            edit.putBoolean("first_show_routing", false);
            edit.apply();
        }
    }

    /**
     * Looks up the icon in three places: the in-memory cache, a PNG under the app cache directory,
     * then the bundled assets. A missing asset falls back to marker.png, which is then saved and
     * cached under the requested name, so later lookups return the marker too.
     */
    public final Drawable loadIcon(String iconName) throws IOException {
        BitmapDrawable drawable = iconCache.get(iconName);
        if (drawable != null) {
            return drawable;
        }

        String dir = getContext().getCacheDir() + "/icons/";
        File file = new File(dir + iconName + ".png");
        if (!file.exists()) {
            InputStream is;
            try {
                is = getContext().getAssets().open("icons/" + iconName + ".png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                is = getContext().getAssets().open("icons/marker.png");
            }
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // The decoded bitmap is handed to BitmapHelper with the cache directory and icon name,
            // so the next miss in memory can read it from disk.
            BitmapHelper.saveBitmapToDir(bitmap, dir, iconName);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            iconCache.put(iconName, bitmapDrawable);
            return bitmapDrawable;
        } else {
            // A PNG already present in the cache directory is decoded directly and the assets are
            // skipped.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(dir + iconName + ".png"));
            iconCache.put(iconName, bitmapDrawable);
            return bitmapDrawable;
        }
    }

    /**
     * Converts a stored point into a hidden map feature. Road, bus-station and bus-line flags
     * become the selected, highlighted and locked flags, the line number becomes the category, and
     * the bus direction becomes the sub id. The icon name fills both icon arguments.
     */
    public final MapFeature toPoiNode(PointCache pointCache) {
        MapFeature featureItem = new MapFeature(
                pointCache.getId(), new MapPos(pointCache.getX2(), pointCache.getY2()),
                pointCache.getTitle(), "",
                pointCache.getIcon(), pointCache.getIcon()
        );
        featureItem.setSelected(pointCache.isRoad());
        featureItem.setHighlighted(pointCache.isBusStation());
        featureItem.setLocked(pointCache.isBusLine());
        featureItem.setCategory(pointCache.getLineNumber());
        featureItem.setSubId(pointCache.getBusDirection());

        // Icon size comes from the icon name: alley 18, street, boulevard and square 16.5, area
        // 14, and anything else 15.
        switch (pointCache.getIcon()) {
            case "street":
                featureItem.setIconSize(16.5f);
                break;
            case "alley":
                featureItem.setIconSize(18f);
                break;
            case "boulevard":
                featureItem.setIconSize(16.5f);
                break;
            case "square":
                featureItem.setIconSize(16.5f);
                break;
            case "area":
                featureItem.setIconSize(14f);
                break;
            default:
                featureItem.setIconSize(15f);
                break;
        }
        featureItem.setVisible(false);
        return featureItem;
    }

    /**
     * The flag is kept so later showDefaultState calls leave the button out. The view may still be
     * null before createView runs.
     */
    public void hideMyLocationButton() {
        this.myLocationHidden = true;
        if (myLocationButton != null) {
            this.myLocationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard, brings the search and saved-route buttons back, and collapses the field.
     * onSearchHidden then resets the text and state after the animation.
     */
    public void closeSearch() {
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(this.searchEdit.getApplicationWindowToken(), 0);
        }
        DimenUtils.show(this.searchButton, animTime);
        if (showStoreRoute) {
            DimenUtils.show(this.loadStoreRouteButton, animTime);
        }
        DimenUtils.hideThen(this.searchField, animTime, () -> onSearchHidden());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK and 2500 is the voice input request. The first recognized phrase goes
        // into the field, and its text watcher then schedules a search.
        if (resultCode == -1 && requestCode == 2500 && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            searchEdit.setText(results.get(0));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Click handler for search result rows. The choice is saved to history before the point is
     * opened; a JSON failure while saving is printed and the point still opens.
     */
    private void onHistoryItemClick(View click) {
        if (click.getTag() == null || !(click.getTag() instanceof PointCache)) {
            return;
        }
        PointCache pointCache = (PointCache) click.getTag();
        try {
            SearchHistoryCache.getInstance(getContext()).saveSearch(pointCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openPoi(pointCache);
    }

    private void onSearchHidden() {
        this.clearSearchButton.setVisibility(View.GONE);
        // setText("") fires the watcher and creates a new timer, which the cancel below stops.
        this.searchEdit.setText("");
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        searchMode = false;
        setViewState(ViewState.Default);
    }

    private void onCloseSearchClick(View v) {
        ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
        if (!showSearchBar) {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            closeSearch();
        }
    }

    private void onClearHistoryClick(View v) {
        // Rebuilding with empty history disables the clear button and, in Default state, shows the
        // not-found view.
        SearchHistoryCache.getInstance(getContext()).clearAll();
        loadHistoryRows();
    }

    /**
     * Runs when the scroll reaches its bottom, and only after a search has finished with overflow.
     * It appends every kept-back row using a fresh position; with 50 matches, 15 were shown at
     * once and the other 35 are appended here.
     */
    private void showPendingResults() {
        if (hasPendingResults && pendingResults != null && pendingResults.size() > 0) {
            if (!isFragmentReady()) return;
            MapPos currentPosition = null;
            if (((MainActivity2) getActivity()).getMapFragment() != null && ((MainActivity2) getActivity()).getMapFragment().getLocationProvider() != null) {
                currentPosition = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider().getLastPosition();
            }
            for (PointCache pointCache : pendingResults) {
                addHistoryRow(pointCache, currentPosition);
            }
            pendingResults.clear();
            hasPendingResults = false;
        }
    }

    private void onMoreClick(View v) {
        ((MainActivity2) getActivity()).searchByWord(searchEdit.getText().toString().trim());
    }

    private void onLoadStoreRouteClick(View v) {
        // Started from the activity with request code 9898, so the result goes to the activity
        // rather than to this fragment.
        getActivity().startActivityForResult(new Intent(getActivity(), SavedRouteActivity.class), 9898);
    }

    private void onSpeechClick(View v) {
        AppUtils.startVoiceInput(getActivity(), "صحبت کنید", 2500);
    }

    private void onClearSearchClick(View v) {
        // While a search runs, the text is kept, but the panel still resets to Default and the
        // clear button is hidden.
        if (!searchInProgress) {
            searchEdit.setText("");
            if (searchTimer != null) {
                searchTimer.cancel();
            }
        }
        clearSearchButton.setVisibility(View.GONE);
        setViewState(ViewState.Default);
    }

    private void onSearchClick(View v) {
        showSearchMode();
    }

    private void onChooseOnMapClick(View v) {
        // Hides the keyboard before asking the activity to switch to choosing a point on the map.
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (mgr != null) {
            mgr.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        }

        ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), new Intent("SHOW_CHOOSE_ON_MAP"));
    }

    private void onMyLocationClick(View v) {
        ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), new Intent("CHOOSE_MY_LOCATION"));
    }

    /**
     * Each filter toggle flips its flag, greys out or re-tints the label and its right-hand icon,
     * and marks results stale. triggerSearch then reruns the search, or, with short text, just
     * refreshes the view state.
     */
    private void onRoadFilterClick(View v) {
        if (roadFilterOn) {
            roadFilterOn = false;
            roadText.setTextColor(getResources().getColor(R.color.gray));
            roadText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        } else {
            roadFilterOn = true;
            roadText.setTextColor(getResources().getColor(R.color.theme_color));
            roadText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        markResultsStale();
        triggerSearch();
    }

    private void onPointFilterClick(View v) {
        if (pointFilterOn) {
            pointFilterOn = false;
            pointText.setTextColor(getResources().getColor(R.color.gray));
            pointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        } else {
            pointFilterOn = true;
            pointText.setTextColor(getResources().getColor(R.color.theme_color));
            pointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        markResultsStale();
        triggerSearch();
    }

    private void onBusFilterClick(View v) {
        if (busFilterOn) {
            busFilterOn = false;
            busesText.setTextColor(getResources().getColor(R.color.gray));
            busesText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        } else {
            busFilterOn = true;
            busesText.setTextColor(getResources().getColor(R.color.theme_color));
            busesText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        markResultsStale();
        triggerSearch();
    }

    private void clearAnimating() {
        animating = false;
    }

    /**
     * Collapses the section if it is on screen and expands it otherwise, swapping the arrow icon.
     * The new state is saved in preferences, and addPersonalPointsView reads it the next time it
     * builds the section.
     */
    private void toggleExpandView(View view, Button button, View v) {
        if (animating) {
            return;
        }
        if (view.isShown()) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null);
            button.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
            DimenUtils.hide(view, animTime);
            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", false).apply();
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
            button.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
            DimenUtils.show(view, animTime);
            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true).apply();

        }
        animating = true;
        // The Handler is bound to the calling thread's looper, here the UI thread, and releases
        // the lock after one animation time.
        new Handler().postDelayed(() -> clearAnimating(), animTime);
    }

    /**
     * Builds a bare point from the record's title and coordinates. Its id of 0 makes openPoi use
     * toPoiNode rather than the id lookup.
     */
    private void onPersonalPointClick(IconRecord line, View row) {
        PointCache pointCache = new PointCache();
        pointCache.setId(0);
        pointCache.setX(line.getX());
        pointCache.setY(line.getY());
        pointCache.setTitle(line.getTitle());
        openPoi(pointCache);
    }

    /**
     * Click handler for history rows built by loadHistoryRows. It saves the point again before
     * opening it, and any exception from saving is printed and ignored.
     */
    private void onHistoryRowClick(View row) {
        if (row.getTag() == null || !(row.getTag() instanceof PointCache)) {
            return;
        }
        PointCache pointCache = (PointCache) row.getTag();
        try {
            SearchHistoryCache.getInstance(getContext()).saveSearch(pointCache);
        } catch (Exception e) {
            e.printStackTrace();
        }
        openPoi(pointCache);
    }

    private void resetToDefault() {
        searchMode = false;
        setViewState(ViewState.Default);
    }

    /**
     * Focus is always taken; the keyboard is forced only once until onStop re-arms
     * keyboardRequested.
     */
    private void showKeyboard() {
        this.searchEdit.setFocusableInTouchMode(true);
        this.searchEdit.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr == null || !keyboardRequested) {
            return;
        }
        keyboardRequested = false;
        mgr.showSoftInput(this.searchEdit, InputMethodManager.SHOW_FORCED);
    }

    public final void showBeforeSearchState() {
        animateVisibility(searchField, searchHelpText);
    }

    /**
     * Builds the list of idle views and plays entrance animations for those not already on screen,
     * staggered by 100 ms from 250 ms. With a permanent search bar and nothing shown yet, the
     * field starts at 250 ms, the action area at 350 ms and the history body at 450 ms.
     */
    public final void showDefaultState() {
        int delay = 250;
        List<View> views = new ArrayList<>();
        if (showSearchBar || searchMode) {
            views.add(searchField);
            if (!searchField.isShown()) {
                if (showSearchBar) {
                    ViewAnimation animation = new ViewAnimation(getContext(), searchField, R.anim.routing_main_items, 350L, delay);
                    delay += 100;
                    animation.playAnimation();
                } else if (searchMode) {
                    DimenUtils.showAnimated(searchField, animTime, DimenUtils.dpToPx(getContext(), 56f), null);
                }
            }
        }

        // The action area appears when the search field is collapsible or when any action or
        // personal points section is enabled.
        if ((!showSearchBar) || showChooseOnMap || showMyLocation || loadPersonalPoints || showStoreRoute) {
            views.add(moreActionView);
            if (!moreActionView.isShown()) {
                ViewAnimation animation2 = new ViewAnimation(getContext(), moreActionView, R.anim.routing_main_items, 350L, delay);
                delay += 100;
                animation2.playAnimation();
            }
            // The search button is offered only while the field is collapsed.
            if (!showSearchBar && !searchMode) {
                if (!searchButton.isShown()) {
                    DimenUtils.show(searchButton, animTime);
                }
                views.add(searchButton);
            }

            if (showChooseOnMap) {
                views.add(chooseOnMapButton);
            }

            if (showStoreRoute) {
                views.add(loadStoreRouteButton);
            }

            if (showMyLocation && !myLocationHidden) {
                views.add(myLocationButton);
            }

            if (loadPersonalPoints) {
                views.add(baseLayout);
            }
        }

        // History rows are rebuilt every time Default is shown; when the history is empty, the
        // not-found view is added.
        if (loadHistory) {
            if (!loadedHistory.isShown()) {
                ViewAnimation animation = new ViewAnimation(getContext(), bodyView, R.anim.routing_main_items, 350L, delay);
                animation.playAnimation();
            }

            views.add(historyHeader);
            views.add(loadedHistory);

            if (!loadHistoryRows()) {
                views.add(dataNotFoundView);
            }
        }

        // additionalOption is not an animated view, so animateVisibility never hides it once
        // shown.
        if (showAdditionalOption) {
            if (!additionalOption.isShown()) {
                ViewAnimation animation = new ViewAnimation(getContext(), additionalOption, R.anim.down_to_100, 300L, 0);
                animation.playAnimation();
            }
            additionalOption.setVisibility(View.VISIBLE);
        }
        animateVisibility(views.toArray(new View[views.size()]));
    }

    /**
     * Ignores calls while the fragment is not ready; viewState is then left unchanged.
     */
    public final synchronized void setViewState(ViewState state) {
        if (!isFragmentReady()) return;
        viewState = state;
        switch (state) {
            case Default:
                showDefaultState();
                break;
            case BeforeSearch:
                showBeforeSearchState();
                break;
            case Searching:
                showSearchingState();
                break;
            case Search:
                showSearchState();
                break;
        }
    }

    /**
     * Builds the expandable personal points section and adds it to baseLayout. The content starts
     * GONE and is shown when the saved expand flag is true, which it is by default.
     */
    public final void addPersonalPointsView(List<IconRecord> iconRecords) {
        View personalPointsLayout = View.inflate(getContext(), R.layout.layout_routing_personal, null);
        FontManager.applyFontsToViews(getContext(), (ViewGroup) personalPointsLayout);

        View headerLayout = personalPointsLayout.findViewById(R.id.view_expandable_headerLayout);
        View contentLayout = personalPointsLayout.findViewById(R.id.view_expandable_contentLayout);
        contentLayout.setVisibility(View.GONE);

        Button headerButton = (Button) headerLayout.findViewById(R.id.btnCategory);
        headerButton.setText("نقاط شخصی من");
        headerButton.setTextColor(getResources().getColor(R.color.routing_text_color));

        headerButton.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);

        headerButton.setOnClickListener(v -> toggleExpandView(contentLayout, headerButton, v));

        LinearLayout subLayout = (LinearLayout) contentLayout.findViewById(R.id.llSub);
        ScrollView subScroll = (ScrollView) contentLayout.findViewById(R.id.svSub);
        // The scroll height fits every row: 40 dp per row plus 1 dp per divider. Three records
        // give 3 * 40 + 2 = 122 dp.
        subScroll.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DimenUtils.dpToPx(getContext(),
                        iconRecords.size() * 40 + (iconRecords.size() - 1) //sub + divider
                )));

        for (int i = 0; i < iconRecords.size(); i++) {
            IconRecord line = iconRecords.get(i);
            View lineRow = View.inflate(getContext(), R.layout.row_routing_personal, null);
            FontManager.applyFontsToViews(getContext(), (ViewGroup) lineRow);
            TextView textView = (TextView) lineRow.findViewById(R.id.tv);
            textView.setText(line.getTitle());

            Drawable drawable = null;
            // Only home, work and other types get a marker icon, tinted with the record's color
            // string; any other type shows text only.
            switch (line.getIconType()) {
                case "home":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_home);
                    break;
                case "work":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_work);
                    break;
                case "other":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_other);
                    break;
            }
            if (drawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable.mutate(), null);
                textView.getCompoundDrawables()[2].setColorFilter(Color.parseColor(line.getIconColor()), PorterDuff.Mode.SRC_ATOP);
            }
            lineRow.setOnClickListener(view -> onPersonalPointClick(line, view));
            subLayout.addView(lineRow);
            // A 1 dp divider goes between rows but not after the last one.
            if (i < iconRecords.size() - 1) {
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 1f)));
                imageView.setBackgroundColor(getResources().getColor(R.color.routing_background));
                subLayout.addView(imageView);
            }
        }
        baseLayout.addView(personalPointsLayout);

        // The header starts with the up arrow, matching the expanded state the preference usually
        // restores.
        headerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        headerButton.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);

        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true)) {
            DimenUtils.show(contentLayout, animTime);
        }

    }

    /**
     * Seeds the default points on first use, then rebuilds one row per saved search. It returns
     * false only when history is empty and the state is Default, in which case it also shows the
     * not-found view. The clear button is enabled exactly when rows exist.
     */
    public boolean loadHistoryRows() {
        seedDefaultPoints();
        ArrayList<PointCache> pointCaches = SearchHistoryCache.getInstance(getContext()).loadSearches();
        loadedHistory.removeAllViews();
        loadedHistory.setVisibility(View.VISIBLE);
        MapPos startPosition = null;
        if (isFragmentReady() && ((MainActivity2) getActivity()).getMapFragment() != null && ((MainActivity2) getActivity()).getMapFragment().getLocationProvider() != null && ((MainActivity2) getActivity()).getMapFragment().getLocationProvider().getLastPosition() != null) {
            startPosition = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider().getLastPosition();
        }
        for (PointCache pointCache : pointCaches) {
            // Distances are refreshed only for non-bus-line points when a position is known; other
            // points keep their stored distance, which is shown if it is not negative.
            if (startPosition != null && !pointCache.isBusLine()) {
                pointCache.setDistance(GeoUtils.haversineDistance(startPosition, new MapPos(pointCache.getX2(), pointCache.getY2())));
            }

            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
            FontManager.applyFontsToViews(getContext(), (ViewGroup) view);
            TextView textView = (TextView) view.findViewById(R.id.tv);
            TextView textView2 = (TextView) view.findViewById(R.id.tv2);
            TextView textView3 = (TextView) view.findViewById(R.id.tvDistance);
            TextView textView4 = (TextView) view.findViewById(R.id.tvTransparentWarning);
            ImageView icon = (ImageView) view.findViewById(R.id.iv);
            if (StringUtils.isNotEmpty(pointCache.getDetail())) {
                textView2.setVisibility(View.VISIBLE);
                textView2.setText(pointCache.getDetail());
            }
            textView.setText(pointCache.getTitle());
            if (pointCache.isTransparent()) {
                textView4.setVisibility(View.VISIBLE);
            }
            if (pointCache.getDistance() >= 0) {
                textView3.setVisibility(View.VISIBLE);
                textView3.setText(StringUtils.formatDistance(pointCache.getDistance()));
            }
            if (pointCache.getIcon() != null) {
                try {
                    icon.setImageDrawable(loadIcon(pointCache.getIcon()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            view.setTag(pointCache);
            view.setOnClickListener(view1 -> onHistoryRowClick(view1));
            loadedHistory.addView(view);
        }
        if (pointCaches.size() > 0) {
            clearHistoryButton.setEnabled(true);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearHistoryButton.setEnabled(false);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);
            if (viewState == ViewState.Default) {
                dataNotFoundView.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    public void showSearchState() {
        animateVisibility(searchField, searchResults);
    }

    public final void showSearchingState() {
        animateVisibility(searchField, searchingText);
    }

    /**
     * Clears the map's route and point layer, hides the keyboard, and sends a SELECT_POI intent
     * carrying the chosen feature. It then fades the panel out and back in, and, if the field is
     * collapsible, also closes the search and resets to Default.
     */
    public final void openPoi(PointCache pointCache) {
        ((MainActivity2) getActivity()).getMapFragment().clearRoute();
        ((MainActivity2) getActivity()).getMapFragment().clearPoiLayer();
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
        Intent intent = new Intent();
        intent.setAction("SELECT_POI");
        // Only points that are not roads or bus items and have a positive id are looked up by id.
        // Seeded defaults (id 0 or less, marked as roads) and personal points (id 0) are built
        // with toPoiNode.
        if (!pointCache.isRoad() && !pointCache.isBusLine() && !pointCache.isBusStation() && pointCache.getId() > 0) {
            intent.putExtra("poiNode", LayerStyles.getPointById(getContext(), pointCache.getId()));
        } else {
            intent.putExtra("poiNode", toPoiNode(pointCache));
        }
        ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), intent);

        // Both parts fade out over 150 ms, then play the entrance animation after 200 and 300 ms.
        ViewAnimation animation1 = new ViewAnimation(getContext(), moreActionView, R.anim.fade_out, 150L, 0);
        animation1.playAnimation();
        ViewAnimation animation2 = new ViewAnimation(getContext(), bodyView, R.anim.fade_out, 150L, 0);
        animation2.playAnimation();
        ViewAnimation animation3 = new ViewAnimation(getContext(), moreActionView, R.anim.routing_main_items, 350L, 200);
        animation3.playAnimation();
        ViewAnimation animation4 = new ViewAnimation(getContext(), bodyView, R.anim.routing_main_items, 350L, 300);
        animation4.playAnimation();
        if (!showSearchBar) {
            ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            searchMode = false;
            this.clearSearchButton.setVisibility(View.GONE);
            this.searchEdit.setText("");
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            setViewState(ViewState.Default);
        }
    }

    /**
     * Stores the texts so initData can apply them if the views do not exist yet.
     */
    public void setHints(String hint, String buttonText) {
        this.hintText = hint;
        this.buttonText = buttonText;
        if (this.searchEdit != null) {
            this.searchEdit.setHint(hint);
        }
        if (this.searchButton != null) {
            this.searchButton.setText(buttonText);
        }
    }

    public void showMyLocationButton() {
        this.myLocationHidden = false;
        if (this.myLocationButton != null) {
            this.myLocationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells the activity that search is opening, hides the search and saved-route buttons, and
     * expands the field to 56 dp; the keyboard is requested once the expansion ends.
     */
    public void showSearchMode() {
        ((MainActivity2) getActivity()).dispatchIntentTo(SearchFragment.class.getName(), new Intent("SHOW_SEARCH"));
        searchMode = true;
        DimenUtils.hide(this.searchButton, animTime);
        if (showStoreRoute) {
            DimenUtils.hide(this.loadStoreRouteButton, animTime);
        }
        DimenUtils.showAnimated(this.searchField, animTime, DimenUtils.dpToPx(getContext(), 56f), () -> showKeyboard());
    }

}
