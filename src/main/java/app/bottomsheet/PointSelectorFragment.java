/*
 * Lets the user pick a map point by panning the map under a fixed marker, showing the name of the
 * nearest road as they go. A background FocusWatcher thread polls the map focus, waits until the
 * focus has stayed still, looks up the nearest road and posts the result to SelectorHandler, which
 * updates the label on the handler's thread. Touching the map hides the label and shows a spinner
 * until a new result arrives. The select button, or a quick tap on the marker, sends a
 * SELECT_LOCATION intent through MainActivity2, while cancel sends CLOSE_LOCATION_SELECTOR.
 * initData assigns mapView and starts the watcher, initListeners attaches the map touch listener
 * only if mapView is already set, and onStop interrupts the watcher.
 */
package app.bottomsheet;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import app.model2.RoadSegment;
import app.routing.PointCache;
import app.util.AppUtils;
import app.util.RoadLookup;
import app.util.SearchHistoryCache;
import app.util2.StringUtils;
import app.util2.ViewAnimation;

import app.ui.base.BaseFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class PointSelectorFragment extends BaseFragment {

    public ProgressBar progressBar;
    public TextView locationText;
    public TextView titleText;
    public ImageButton selectButton;
    public ImageButton cancelButton;
    public ImageView markerView;
    public View bottomHolder;
    public MapView mapView;
    /**
     * Created in initData; the watcher thread posts its road results through it, so label updates
     * run on the thread that built the handler rather than on the watcher thread.
     */
    public SelectorHandler messageHandler;
    public FocusWatcher focusWatcher;

    /**
     * Static and holding only a WeakReference, so messages still queued do not keep a removed
     * fragment reachable.
     */
    public static class SelectorHandler extends Handler {

        public WeakReference<PointSelectorFragment> ownerRef;

        public SelectorHandler(PointSelectorFragment fragment) {
            ownerRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PointSelectorFragment fragment = ownerRef.get();
            Object result = msg.obj;
            // Messages are dropped once the fragment is gone or isAdded() is false. A PointCache is
            // shown as is, a RoadSegment is given a title first, and anything else falls back to
            // the raw focus position.
            if (fragment != null && fragment.isAdded()) {
                if (result instanceof PointCache) {
                    handleSelection(fragment, (PointCache) result);
                } else if (result instanceof RoadSegment) {
                    handleRoadResult(fragment, (RoadSegment) result);
                } else {
                    handleCurrentLocation(fragment);
                }
            }
        }
    }

    /**
     * Polling loop over the map focus that reports a position only after the map has stopped
     * moving, with one lookup per resting position.
     */
    public class FocusWatcher extends Thread {
        public MapPos lastPosition;
        public MapView mapView;

        public FocusWatcher(MapView mapView, boolean online) {
            this.mapView = mapView;
        }

        @Override
        public void run() {
            try {
                // Each round reads the focus, sleeps 500 ms and reads it again; equal readings
                // mean the map held still for about half a second.
                while (true) {
                    MapPos position1 = mapView.getFocusPos();
                    Thread.sleep(500);
                    // Skips work when the focus matches the last reported position, so a resting
                    // map is looked up only once.
                    if (lastPosition == null || position1.getX() != lastPosition.getX() || position1.getY() != lastPosition.getY()) {
                        MapPos position2 = mapView.getFocusPos();
                        if (position1.getX() == position2.getX() && position1.getY() == position2.getY()) {
                            PointCache road = RoadLookup.findNearestRoad(getActivity(), position2);
                            // A road with an empty title is labelled with the formatted
                            // coordinates of the focus instead.
                            if (!StringUtils.isNotEmpty(road.getTitle())) {
                                road.setTitle(StringUtils.formatPos(position2));
                            }
                            // The focus is read again after the lookup, and the result is posted
                            // only if the map still has not moved, so a result found while the
                            // user was already panning elsewhere is dropped.
                            position2 = mapView.getFocusPos();
                            if (position1.getX() == position2.getX() && position1.getY() == position2.getY()) {
                                getMessageHandler(PointSelectorFragment.this).obtainMessage(0, road).sendToTarget();
                                // The next round compares the focus against the road result's
                                // getX2/getY2 values.
                                lastPosition = new MapPos(road.getX2(), road.getY2());
                            }
                        }
                    }
                    // Any exception ends the loop, including the InterruptedException that sleep
                    // throws once onStop interrupts the thread.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears the old name before hiding it, so confirmSelection sees empty text while a lookup is
     * pending and falls back to coordinates.
     */
    private void showLoading() {
        locationText.setText("");
        locationText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new ViewAnimation(getContext(), progressBar, R.anim.down_to_100, 200, 0).playAnimation();
    }

    /**
     * Returns false so the map still handles the touch and pans normally.
     */
    private boolean onMapTouch(View view, MotionEvent motionEvent) {
        if (isFragmentReady()) {
            ((MainActivity2) (getActivity())).getMapFragment().clearCenterPending();

            // Only runs while the name is visible, so repeated touches during loading do not queue
            // more spinner animations; the spinner appears 400 ms after the label starts sliding
            // out.
            if (locationText.isShown()) {

                new ViewAnimation(getContext(), locationText, R.anim.to_down_100, 200, 0).playAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                }, 400);
            }

        }
        return false;
    }

    private void onCancelClicked(View view) {
        ((MainActivity2) getActivity()).dispatchIntentTo(PointSelectorFragment.class.getName(), new Intent("CLOSE_LOCATION_SELECTOR"));
    }

    /**
     * The sent x and y always come from the current map focus, not from the PointCache in the
     * label's tag. A non-empty label becomes the title, and a tagged PointCache is also saved to
     * search history; a JSONException there is only printed and the intent is still sent. An empty
     * label gives the formatted coordinates as the title.
     */
    private void confirmSelection() {
        if (this.isFragmentReady()) {
            Intent intent = new Intent();
            intent.setAction("SELECT_LOCATION");
            MapPos pos = mapView.getFocusPos();
            intent.putExtra("x", pos.getX());
            intent.putExtra("y", pos.getY());
            if (StringUtils.isNotEmpty(locationText.getText().toString())) {
                intent.putExtra("title", locationText.getText().toString());
                if (locationText.getTag() != null && locationText.getTag() instanceof PointCache) {
                    try {
                        SearchHistoryCache.getInstance(getContext()).saveSearch((PointCache) locationText.getTag());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                intent.putExtra("title", StringUtils.formatPos(pos));
            }

            ((MainActivity2) getActivity()).dispatchIntentTo(PointSelectorFragment.class.getName(), intent);
        }
    }

    /**
     * The 200 ms delay lets the bottom panel and marker exit animations start before the selection
     * is dispatched.
     */
    private void onSelectClicked(View view) {
        new ViewAnimation(getContext(), bottomHolder, R.anim.to_down_100, 200, 100).playAnimation();
        new ViewAnimation(getContext(), markerView, R.anim.fade_out, 150, 0).playAnimation();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmSelection();
            }
        }, 200);
    }

    /**
     * The marker sits over the map, so its touches are passed on to the map. An ACTION_UP less
     * than 250 ms after the down counts as a tap: for example, a down at 1000 ms and an up at 1180
     * ms gives 180 ms, so the event's action is changed to ACTION_CANCEL before the map gets it,
     * and the select button is clicked. An up at 1300 ms gives 300 ms and is forwarded as an
     * ordinary end of a drag.
     */
    private boolean onMarkerTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getDownTime() - event.getEventTime()) < 250L) {
            MotionEvent copy = event;
            copy.setAction(MotionEvent.ACTION_CANCEL);
            mapView.dispatchTouchEvent(copy);
            selectButton.performClick();
        } else {
            mapView.dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * Runs from a delayed post, so it checks that the fragment is still attached before touching
     * views.
     */
    private void showLocationName() {
        if (getActivity() != null && (getContext() != null && this.isAdded())) {
            progressBar.setVisibility(View.GONE);
            locationText.setVisibility(View.VISIBLE);
            new ViewAnimation(getContext(), locationText, R.anim.down_to_100, 200, 0).playAnimation();
        }
    }

    /**
     * Only caches the child views; mapView is not part of this layout and is taken from the
     * activity in initData.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_point_selector_fragment, null);
        progressBar = (ProgressBar) view.findViewById(R.id.pbLoad);
        locationText = (TextView) view.findViewById(R.id.tvLocationName);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        selectButton = (ImageButton) view.findViewById(R.id.ibSelect);
        cancelButton = (ImageButton) view.findViewById(R.id.ibCancel);
        markerView = (ImageView) view.findViewById(R.id.ivMarker);
        bottomHolder = view.findViewById(R.id.vBottomHolder);
        return view;
    }

    @Override
    public void initListeners() {
        if (mapView != null) {
            mapView.setOnTouchListener((view, motionEvent) -> onMapTouch(view, motionEvent));
        }
        cancelButton.setOnClickListener((view) -> onCancelClicked(view));
        selectButton.setOnClickListener((view) -> onSelectClicked(view));
        markerView.setOnTouchListener((v, event) -> onMarkerTouch(v, event));
    }

    /**
     * Requires arguments holding "title" and an int "marker" drawable id, where 0 keeps the
     * layout's own marker image. The watcher starts here, so mapView must be assigned first. The
     * GPS button is hidden and the map action is moved to 70 dp only when the host is a
     * MainActivity2 and the fragment is added.
     */
    @Override
    public void initData() {
        titleText.setText(getArguments().getString("title"));
        mapView = ((MainActivity2) getActivity()).getMapView();
        int marker = getArguments().getInt("marker");
        if (marker != 0) {
            markerView.setImageResource(marker);
        }
        new ViewAnimation(getContext(), progressBar, R.anim.down_to_100, 200, 200).playAnimation();
        messageHandler = new SelectorHandler(this);
        focusWatcher = new FocusWatcher(mapView, AppUtils.isNetworkConnected(
                getActivity()));
        focusWatcher.start();
        if (getActivity() != null && getActivity() instanceof MainActivity2 && isAdded()) {
            ((MainActivity2) getActivity()).getMapFragment().hideGpsButton();
            ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtDp(70);
        }
    }

    /**
     * Interrupting ends the polling loop; the field is cleared so a later onStop does not
     * interrupt the same thread again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (focusWatcher != null) {
            focusWatcher.interrupt();
            focusWatcher = null;
        }
    }

    @Override
    public void initViews() {
        new ViewAnimation(getContext(), bottomHolder, R.anim.down_to_100, 150, 0).playAnimation();
        new ViewAnimation(getContext(), markerView, R.anim.fade_in, 200, 100).playAnimation();
    }

    /**
     * Fallback used by the handler for messages that are neither a PointCache nor a RoadSegment.
     * It labels the focus with its formatted coordinates.
     */
    public final void pickCurrentLocation() {
        if (isFragmentReady()) {
            PointCache loc = new PointCache();
            MapPos pos = ((MainActivity2) getActivity()).getMapView().getFocusPos();
            loc.setTitle(StringUtils.formatPos(pos));
            loc.setX(pos.getX());
            loc.setY(pos.getY());
            showLocation(loc);
        }
    }

    /**
     * A null title is ignored and the current label stays. If the spinner is showing, it animates
     * out and the label is revealed 200 ms later. The text and the tag are set at once, so
     * confirmSelection can already read them.
     */
    public final void showLocation(PointCache loc) {
        if (loc.getTitle() != null) {
            if (progressBar.isShown()) {
                new ViewAnimation(getContext(), progressBar, R.anim.to_down_100, 200, 0).playAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLocationName();
                    }
                }, 200);
            } else if (!locationText.isShown()) {
                locationText.setVisibility(View.VISIBLE);
                new ViewAnimation(getContext(), locationText, R.anim.down_to_100, 200, 0).playAnimation();
            }

            locationText.setText(loc.getTitle());
            // The tag keeps the whole PointCache so confirmSelection can save it to search
            // history.
            locationText.setTag(loc);
        }
    }

    /**
     * The type word is chosen in this order: a fixed label if bridge equals 1, another if tunnel
     * equals 1, otherwise toPersianRoadType of highway. A road without a name gets the type word
     * followed by an "unnamed" suffix.
     */
    public final void showRoad(RoadSegment road) {
        String name;
        if (road.bridge != null && road.bridge == 1) {
            name = "پل";
        } else {
            if (road.tunnel != null && road.tunnel == 1) {
                name = "تونل";
            } else {
                name = RoadLookup.toPersianRoadType(road.highway);
            }
        }
        if (!road.hasName(getActivity())) {
            road.name = name + " بدون نام";
        } else {
            // Arabic yeh is replaced with the Persian form so the contains checks match names
            // written either way. Names that already hold the square or boulevard words or the
            // type word are kept; any other name gets the type word as a prefix, for example type
            // word T and name N give "T N".
            String tmp = road.name.replace("ي", "ی");
            if (tmp.contains("میدان") || tmp.contains(name) || tmp.contains("بلوار") || tmp.contains("بولوار")) {
                road.name = tmp;
            } else {
                road.name = name + " " + tmp;
            }
        }

        PointCache loc = new PointCache();
        loc.setTitle(road.name);
        loc.setX(road.x);
        loc.setY(road.y);
        loc.setRoad(true);
        // Road results carry the negated road id, e.g. road 42 becomes -42.
        loc.setId(road.id * -1);
        if (StringUtils.isNotEmpty(road.icon)) {
            loc.setIcon(road.icon);
        } else {
            loc.setIcon("street");
        }
        showLocation(loc);
    }

    /**
     * Static entry points used by SelectorHandler and FocusWatcher to reach the fragment.
     */
    public static SelectorHandler getMessageHandler(PointSelectorFragment selectorFragment) {
        return selectorFragment.messageHandler;
    }

    public static void handleSelection(PointSelectorFragment selectorFragment, PointCache loc) {
        selectorFragment.showLocation(loc);
    }

    public static void handleRoadResult(PointSelectorFragment selectorFragment, RoadSegment road) {
        selectorFragment.showRoad(road);
    }

    public static void handleCurrentLocation(PointSelectorFragment selectorFragment) {
        selectorFragment.pickCurrentLocation();
    }
}
