/*
 * Shows the map in a fragment, with a rotation button that follows the map's heading. The "single"
 * layer is added on a background thread. mapLock makes that thread and onDestroyView take turns,
 * so no layer is added to a map view that has been deleted. Touches turn the button to match the
 * map. A click turns the button and the map back to the nearer of 0 or 360 degrees over one
 * second.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.util2.MapLayers;

public class MapBaseFragment extends Fragment {
    public ImageView rotationButton;
    /**
     * Heading in degrees last shown on the button; it is the start angle for the next animation.
     */
    public float lastRotation;
    public MapView mapView;
    private final Object mapLock = new Object();

    private void addSingleLayer() {
        synchronized (mapLock) {
            FragmentActivity activity = getActivity();
            // The view may already be torn down by the time the thread runs, so it bails out
            // rather than use a null map or activity.
            if (mapView == null || activity == null) {
                return;
            }
            MapLayers.addLayerByName(activity, mapView, "single");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews(View rootView) {
        mapView = rootView.findViewById(R.id.map);
        new Thread(this::addSingleLayer).start();
        mapView.setOnTouchListener(this::onMapTouch);
        rotationButton = rootView.findViewById(R.id.map_rotation);
        rotationButton.setOnClickListener(this::onRotationButtonClick);
        // The button starts hidden.
        rotationButton.setVisibility(View.GONE);
    }

    /**
     * A zero-duration animation with fillAfter snaps the button from the old heading to the map's
     * current one and holds it there. Returning false lets the map still handle the touch.
     */
    private boolean onMapTouch(View v, MotionEvent event) {
        float rotation = mapView.getMapRotation();

        RotateAnimation animation = new RotateAnimation(
                lastRotation, rotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animation.setDuration(0);
        animation.setFillAfter(true);

        rotationButton.startAnimation(animation);
        lastRotation = rotation;
        return false;
    }

    private void onRotationButtonClick(View v) {
        // Picks the nearer way back to north: 270 turns up to 360, while 90 or 180 turns down to
        // 0.
        float targetAngle = lastRotation > 180 ? 360 : 0;

        RotateAnimation animation = new RotateAnimation(
                lastRotation, targetAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animation.setDuration(1000);
        animation.setFillAfter(true);


        // Runs for the same 1000 ms as the button animation, so the map and the button turn
        // together.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(lastRotation, targetAngle);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(this::onRotationAnimationUpdate);
        valueAnimator.start();

        rotationButton.startAnimation(animation);
        // Reset to 0 right away, since 0 and 360 are the same heading and the next touch starts
        // from there.
        lastRotation = 0;
    }

    private void onRotationAnimationUpdate(ValueAnimator valueAnimator) {
        Float rotation = (Float) valueAnimator.getAnimatedValue();
        // the view may be gone before the animation ends
        if (mapView == null) return;
        mapView.setMapRotation(rotation, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_drawer_map, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Holding the lock keeps addSingleLayer from adding a layer during the delete. Layers are
        // deleted before the view, and mapView is set to null so the animation listener and the
        // layer thread skip it afterwards.
        synchronized (mapLock) {
            if (mapView != null) {
                mapView.getLayers().delete();
                mapView.delete();
                mapView = null;
            }
        }
        super.onDestroyView();
    }
}
