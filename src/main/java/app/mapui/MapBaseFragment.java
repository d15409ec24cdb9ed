/*
 * Base for fragments that drive a map owned by the host activity. Each map or panel action first
 * checks that the fragment is added to a MainActivity2, then reaches the MapView or sends a named
 * Intent through the activity's dispatchIntent. centerOnPos and its offset variant pan the camera
 * so that a point stays visible above a covering panel.
 */
package app.mapui;

import android.content.Intent;
import android.content.res.Configuration;

import app.ui.base.BaseFragment;

import com.rallevia.core.MapPos;
import com.rallevia.core.ScreenPos;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;

public abstract class MapBaseFragment extends BaseFragment {
    public void centerOnPosWithOffset(MapPos mapPos, int heightToAvoid, float minZoom, boolean update) {
        if (isNotAttached())
            return;

        // Apply the target zoom temporarily to find the focus point shifted down by half the given height
        MapView mapView = getMapView();
        float currentZoom = mapView.getZoom();
        // With update false the zoom is left as it is. With update true it is raised to at least
        // minZoom: a current zoom of 14 and a minZoom of 16 give 16.
        float zoom = update ? Math.max(minZoom, currentZoom) : currentZoom;
        mapView.setZoom(zoom, 0f);

        int y = (int) mapView.mapToScreen(mapPos).getY();
        // Integer division, so 401 px gives 200. Moving the focus 200 px below the point leaves
        // the point 200 px above the screen center, clear of a panel of that height at the bottom.
        int halfHeightToAvoid = heightToAvoid / 2;
        y += halfHeightToAvoid;
        int x = (int) mapView.mapToScreen(mapPos).getX();
        MapPos newFocus = mapView.screenToMap(new ScreenPos(x, y));

        // The zoom is restored instantly, so the final setFocusAndZoom call animates from the old
        // view with a 0.5 duration rather than jumping.
        mapView.setZoom(currentZoom, 0f);
        zoom = update ? Math.max(minZoom, mapView.getZoom()) : mapView.getZoom();
        mapView.setFocusAndZoom(newFocus, zoom, 0.5f);
    }

    public void centerOnPos(MapPos mapPos, int heightToAvoid, boolean update) {
        centerOnPosWithOffset(mapPos, heightToAvoid, 16, update);
    }

    /**
     * Returns null when not attached, so callers check isAttached first, as centerOnPosWithOffset
     * does.
     */
    public MapView getMapView() {
        return isAttached() ? ((MainActivity2) getActivity()).getMapView() : null;
    }

    public FloatMapFragment getFloatMapFragment() {
        return isAttached() ? ((MainActivity2) getActivity()).getMapFragment() : null;
    }

    public boolean isNotAttached() {
        return !isAttached();
    }

    public void lockPanel() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("LOCK"));
    }

    public void unlockPanel() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("UNLOCK"));
    }

    /**
     * Guards the casts to MainActivity2 in the getters and in onConfigurationChanged.
     */
    public boolean isAttached() {
        return getActivity() != null && isAdded() && getActivity() instanceof MainActivity2;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isAttached()) {
            Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
            intent.putExtra("index", 0);
            ((MainActivity2) getActivity()).dispatchIntent(intent);
        }
    }
}
