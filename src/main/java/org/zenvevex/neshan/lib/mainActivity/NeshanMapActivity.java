/*
 * Holds the map view and overlay manager and drives the shared location tracker for the activity
 * chain. After the inherited post-init it builds the overlay manager from mapView. Then, only
 * once, it starts location tracking and adds a my-location overlay. onPause pauses the tracker,
 * onDestroy releases it, and suspendMap stops it.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import org.zenvevex.neshan.NeshanMapView;

import unnamed.MapEventListener;
import unnamed.ActivityMapEventListener;
import unnamed.LocationTracker;
import unnamed.MyLocationOverlay;
import unnamed.OverlayManager;
import unnamed.DrawableIds;
import unnamed.ActivityTouchListener;
import unnamed.LocationListener;
import unnamed.ActivityLocationListener;

public abstract class NeshanMapActivity extends BaseActivity {
    public View overlayView;
    public boolean paused = false;

    protected OverlayManager overlayManager;
    /**
     * The cast runs at construction, so any concrete subclass must be a NeshanActivity, or
     * creating it throws ClassCastException.
     */
    protected final MapEventListener mapEventListener = new ActivityMapEventListener(
            (NeshanActivity) this);
    protected final View.OnTouchListener touchListener = new ActivityTouchListener(
            this);
    protected boolean initialized = false;
    public NeshanMapView mapView = null;

    private boolean locationFlag = false;

    public static boolean getLocationFlag(NeshanMapActivity target) {
        return target.locationFlag;
    }

    public static boolean setLocationFlag(NeshanMapActivity target, boolean value) {
        target.locationFlag = value;
        return value;
    }

    protected final LocationListener mapListener = new ActivityLocationListener(
            this);

    public NeshanMapView getMapView() {
        return mapView;
    }
    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);
        // mapView must be set before this point. overlayManager is null until here, which is why
        // subclasses call super.onPostInit first.
        overlayManager = new OverlayManager(mapView);

        initMyLocation();
    }

    /**
     * The initialized flag, checked under the activity lock, makes repeated calls do nothing. The
     * overlay is added under the id "__mylocation", and the map event listener is attached only
     * after it is added.
     */
    protected synchronized void initMyLocation() {
        if (!initialized) {
            initialized = true;
            LocationTracker locationTracker = LocationTracker
                    .getInstance(this);

            locationTracker.addListener(mapListener);
            locationTracker.start();

            final Drawable myLocationIcon = this.getResources().getDrawable(
                    DrawableIds.my_location);

            MyLocationOverlay overlay = new MyLocationOverlay(myLocationIcon, true);
            overlayManager.addLayer(overlay, "__mylocation", true);

            overlay.setListener(mapEventListener);
        }
    }

    @Override
    protected void onDestroy() {
        LocationTracker.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LocationTracker locationTracker = LocationTracker.getInstance(this);
        locationTracker.pause();
        super.onPause();
    }

    /**
     * Resuming does not restart the tracker here.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public void suspendMap() {
        LocationTracker locationTracker = LocationTracker
                .getInstance(this);
        locationTracker.stop();
        paused = true;
    }
}
