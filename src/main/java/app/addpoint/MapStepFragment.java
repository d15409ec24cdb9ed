/*
 * Map step of adding a point: the user taps to place a marker, and confirming copies its position
 * into AddPointActivity, then either moves the pager on or saves the point. The activity's
 * add-point type decides whether the back button shows, whether similar points are loaded and
 * whether confirming saves at once. Saving needs a stored profile token and shows a registration
 * dialog otherwise. It then writes the point through PointStore, queues a JobManager edit and,
 * unless "isFirstTime" is set, finishes the activity with the layer and coordinates. Next moves
 * the pager to a lower index, back to a higher one, and the hardware back key follows the back
 * button.
 */
package app.addpoint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapRange;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.MarkerStyle;

import app.geo.LegacyMapPos;
import app.data.saved.JobManager;
import app.layers.DraggableMarkerOverlay;
import app.map.geo.LocationTracker;
import app.map.geo.RegistrationDialog;
import app.map.overlay.MarkerItem;
import app.data.recent.PointStore;
import app.data.LayerStyles;
import app.util.ProfileUtils;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;

public class MapStepFragment extends BaseAddPointFragment {

    /**
     * Back button row; onBackKeyPressed clicks it to step the pager back.
     */
    public LinearLayout backLayout;
    public Typeface typeface;

    public MapView mapView;

    /**
     * Overlay holding the chosen marker; it is null until a point is placed, and onConfirmClicked
     * refuses to go on while it is null.
     */
    public DraggableMarkerOverlay pointSource = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));
        return createView(inflater);
    }

    public final View createView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.fragment_add_point_step_2, null);
        TextView nextTextView = (TextView) root.findViewById(R.id.nextTextView);
        TextView backTextView = (TextView) root.findViewById(R.id.backTextView);
        ImageView nextImageView = (ImageView) root.findViewById(R.id.nextImageView);
        ImageView backImageView = (ImageView) root.findViewById(R.id.backImageView);
        TextView hintTextView = (TextView) root.findViewById(R.id.hintTextView);
        LinearLayout nextLinearLayout = (LinearLayout) root.findViewById(R.id.nextLinearLayout);
        backLayout = (LinearLayout) root.findViewById(R.id.backLinearLayout);
        mapView = (MapView) root.findViewById(R.id.map);
        hintTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);
        nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // For these types the back button is made invisible rather than gone, so it keeps its
        // space in the row.
        switch (((AddPointActivity) getActivity()).getAddPointType()) {
            case 2:
            case 3:
            case 6:
            case 7:
            case 4:
            case 8:
            case 9:
            case 10:
                backLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                backLayout.setVisibility(View.VISIBLE);
                break;
        }
        // With type 10 the next button becomes a submit button, matching onConfirmClicked, which
        // saves directly for that type.
        if (((AddPointActivity) getActivity()).getAddPointType() == 10) {
            nextImageView.setImageResource(R.drawable.ic_check);
            nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            nextTextView.setText(getString(R.string.submit));

        }
        nextLinearLayout.setOnClickListener(this::onConfirmClicked);
        backLayout.setOnClickListener(this::onForwardClicked);
        setupMap();
        // The root must be focusable and focused to receive the key events handled in
        // onBackKeyPressed.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(this::onBackKeyPressed);

        return root;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (getActivity() != null && isAdded()) {
                if (getActivity() instanceof AddPointActivity) {
                    if (((AddPointActivity) getActivity()).getToolbar() != null) {
                        ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
                    }
                }
            }
        }
    }

    public String getTitle() {
        return getString(R.string.add_step_2_title);
    }

    /**
     * Without a marker only an error toast is shown. Otherwise the overlay's pressed position
     * becomes the activity's point before the next page is chosen.
     */
    private void onConfirmClicked(View v) {
        if (pointSource == null) {
            Toast.makeText(getActivity(), R.string.AddPoint_step2selectPointError, Toast.LENGTH_SHORT).show();
        } else {
            ((AddPointActivity) getActivity()).setPointX(pointSource.getPressedPos().getX());
            ((AddPointActivity) getActivity()).setPointY(pointSource.getPressedPos().getY());
            // Similar points are loaded only for types other than 2, 3, 6, 7 and 10; the empty
            // branch does nothing for those.
            if (((AddPointActivity) getActivity()).getAddPointType() == 2 || ((AddPointActivity) getActivity()).getAddPointType() == 3 || ((AddPointActivity) getActivity()).getAddPointType() == 10 || ((AddPointActivity) getActivity()).getAddPointType() == 6 || ((AddPointActivity) getActivity()).getAddPointType() == 7) {
            } else {
                ((AddPointActivity) getActivity()).loadSimilarPoints();
            }
                // A failed distance check ends here and leaves the user on the map.
                boolean ok = ((AddPointActivity) getActivity()).checkDistance();
                if (ok) {
                    // Types 8, 9 and 12, or any type once the activity holds points, move the
                    // pager one index down.
                    if (((AddPointActivity) getActivity()).getAddPointType() == 8 || ((AddPointActivity) getActivity()).getAddPointType() == 9 || ((AddPointActivity) getActivity()).getAddPointType() == 12 || ((AddPointActivity) getActivity()).getPoints().size() != 0) {
                        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
                    } else {
                        if (((AddPointActivity) getActivity()).getAddPointType() == 10) {
                            requestLocationThenSave();
                        } else {
                            // With no points and any other type, the pager jumps two indexes down,
                            // or saves when that would go below 0: from index 1, 1 - 2 = -1, so
                            // the point is saved; from index 3 it goes to 1.
                            if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 2 < 0) {
                                requestLocationThenSave();
                            } else {

                                ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 2, true);
                            }
                        }
                    }
                }
            }
        }

    /**
     * Callback from RegistrationDialog; the token is checked again, so if none is stored when it
     * runs, nothing is saved.
     */
    private void onLocationEnabled() {
        if (ProfileUtils.hasStoredToken(getActivity())) {
            savePoint();
        }
    }

    /**
     * Back moves the pager one index up, the opposite of next.
     */
    private void onForwardClicked(View v) {
        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
    }

    /**
     * Acts only on key release, so one press acts once. On the pager's last page it returns false
     * to leave back to the activity; elsewhere it clicks the back button and consumes the key.
     */
    private boolean onBackKeyPressed(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1) {
                    return false;
                } else {
                    backLayout.performClick();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the camera from the activity's position, zoom and rotation. The starting zoom is at
     * least 14, so an activity zoom of 12 becomes 14.
     */
    public final void setupMap() {
        mapView.getOptions().setZoomRange(new MapRange(0, 19));
        mapView.setFocusAndZoom(((AddPointActivity) getActivity()).getMapPos(), Math.max(14, ((AddPointActivity) getActivity()).getMapZoom()), 0);
        mapView.setMapRotation(((AddPointActivity) getActivity()).getMapRotation(), 0);
        // -1 for both coordinates means no point has been chosen yet
        if (((AddPointActivity) getActivity()).getPointX() != -1 || ((AddPointActivity) getActivity()).getPointY() != -1) {
            addPointMarker(new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY()));
            mapView.setFocusAndZoom(new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY()), Math.max(16.5f, ((AddPointActivity) getActivity()).getMapZoom()), 0);
        } else if (LocationTracker.getInstance(getActivity(), MapView.webMercatorProjection).getLastPosition() != null) {
            // Without a chosen point, the last tracked location centres the map: a zoom below 16.5
            // is raised to 16.5, otherwise only the focus moves.
            if (((AddPointActivity) getActivity()).getMapZoom() < 16.5) {
                mapView.setFocusAndZoom(LocationTracker.getInstance(getActivity(), MapView.webMercatorProjection).getLastPosition(), 16.5f, 0.6f);
            } else {
                mapView.setFocusPos(LocationTracker.getInstance(getActivity(), MapView.webMercatorProjection).getLastPosition(), 0.4f);
            }
        }
        mapView.setOnTouchListener(MapStepFragment::onMapTouch);
        mapView.setOnTapListener(this::onMapTap);
    }

    /**
     * While a finger is down the parent view may not intercept the touches, so drags pan the map
     * instead of being taken by the pager; ACTION_UP hands control back.
     */
    public static boolean onMapTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;

        }
            // The event is passed to the map itself and always reported as handled.
            v.onTouchEvent(event);
        return true;
    }


    /**
     * Only the first tap creates a marker; later taps leave pointSource as it is. A tap while
     * zoomed out below 15 also zooms to 16.5 on that spot.
     */
    private boolean onMapTap(MapPos mapPos, MapView mapView) {
        if (pointSource == null) {
            addPointMarker(mapPos);
        }
        if (mapView.getZoom() < 15) {
            mapView.setFocusAndZoom(mapPos, 16.5f, 0.5f);
        }
        return false;
    }

    /**
     * Each call makes a new overlay and a new VectorLayer and replaces pointSource. Callers add a
     * marker only when none exists: on the first tap, or in setupMap when restoring the stored
     * point.
     */
    public final void addPointMarker(MapPos mapPos) {
        pointSource = new DraggableMarkerOverlay(mapView.getOptions().getBaseProjection());
        // Marker style uses the pointer drawable at size 30.
        MarkerStyle markerStyle = LayerStyles.createMarkerStyle(getResources(), R.drawable.ic_pointer, 30);
        MarkerItem item = new MarkerItem(mapPos, markerStyle);
        item.setMetaData("AB", 1);
        pointSource.addItem(item);
        VectorLayer layer = new VectorLayer(pointSource);
        mapView.getHelper().addLayer(layer);
    }

    /**
     * insertPoint returns 0 on failure, so only a positive id queues the JobManager edit linking
     * the new id to the activity's point id. Unless the isFirstTime preference is true, the layer
     * id and x, y go back as RESULT_OK and the activity finishes; the success toast shows either
     * way.
     */
    public final void savePoint() {
        int id = insertPoint();
        if (id > 0) {
            JobManager addPointJobManager = new JobManager(getActivity());
            addPointJobManager.editPoint(id, ((AddPointActivity) getActivity()).getPointId());
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isFirstTime", false)) {
                Intent i = new Intent();
                i.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());
                i.putExtra("x", ((AddPointActivity) getActivity()).getPointX());
                i.putExtra("y", ((AddPointActivity) getActivity()).getPointY());
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }
            Toast.makeText(getActivity(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves at once when a profile token is stored; otherwise it shows the registration dialog,
     * whose callback runs onLocationEnabled.
     */
    public final void requestLocationThenSave() {
        if (ProfileUtils.hasStoredToken(getActivity())) {
            savePoint();
        } else {
            new RegistrationDialog(getActivity(), () -> MapStepFragment.this.onLocationEnabled()).show2();
        }
    }

    /**
     * Writes the chosen coordinates for the activity's point id through PointStore.reloadPoint and
     * marks the returned id with setValidate(id, 1). Any exception is printed and reported as 0,
     * which savePoint treats as failure.
     */
    public final int insertPoint() {
        try {
            LegacyMapPos mapPos;
            mapPos = new LegacyMapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY());
            PointStore pointStore = new PointStore(getActivity());
            int id = pointStore.reloadPoint(((AddPointActivity) getActivity()).getPointId(), mapPos, null);
            pointStore.setValidate(id, 1);
            return id;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return 0;
    }
}
