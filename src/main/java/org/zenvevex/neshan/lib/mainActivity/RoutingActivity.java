/*
 * Starts and tracks routing sessions through one RouteController created on first use.
 * startRouting clears the overlay layers, shows the routing layer, hides the slide-in panel and
 * refuses to start while a session runs. It then seeds the origin from the device location, when
 * that is enabled and inside the configured bounds, and from the given points. routeFromPoint and
 * routeToPoint fill just one end. onPostInit sets the traffic button icon from the saved traffic
 * preference.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import unnamed.GeoPoint;
import unnamed.AppContext;
import unnamed.ServiceLocator;
import unnamed.LocationTracker;
import unnamed.DrawableIds;
import unnamed.ViewIds;
import unnamed.ImageUtils;
import unnamed.RouteController;

public abstract class RoutingActivity extends ConnectedActivity {


	private RelativeLayout hiddenPanel;
	private RouteController routingController;

	public abstract void onRoutingStart();

	public void routeFromPoint(GeoPoint p) {
		startRouting(p, null);
	}

	public boolean startRouting(GeoPoint origin, GeoPoint destination) {
		overlayManager.clearLayers();
		overlayManager.setRoutingLayerVisible(true);
		hiddenPanel = (RelativeLayout) findViewById(ViewIds.hidden_panel);
		hideHiddenPanel();

		if (routingController == null) {
			routingController = new RouteController(this, mapView);
		} else if (routingController.isRunning()) {
			return false;
		}

		routingController.start();

		if (shouldStartRouting()) {
			GeoPoint loc = LocationTracker.getInstance(this).getLastLocation();
			if (loc != null) {
                final GeoPoint g = new GeoPoint(loc.getLatitude(), loc.getLongitude());
				if (ServiceLocator.get((AppContext) null).getConfig().getBounds().contains(g)) {
					// The device location is set first, so an explicit origin set next replaces
					// it.
					routingController.setOrigin(loc);
				}
			}
		}

		if (origin != null) {
			routingController.setOrigin(origin);
		}

		if (destination != null) {
			routingController.setDestination(destination);
		}

		return true;
	}

	public void hideHiddenPanel() {
		if (hiddenPanel != null) {
			if (hiddenPanel.getVisibility() == View.VISIBLE) {
				// Slides the panel 200 px down over 1000 ms. fillAfter keeps the end position, and
				// the view is set GONE right after the animation starts.
				TranslateAnimation animate = new TranslateAnimation(0, 0, 0,
						200);
				animate.setDuration(1000);
				animate.setFillAfter(true);
				hiddenPanel.startAnimation(animate);
				hiddenPanel.setVisibility(View.GONE);
			}
		}
	}

	protected boolean shouldStartRouting() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to true when the key has never been saved.
		boolean shouldStart = sharedPref.getBoolean("startroutng", true);
		return shouldStart;
	}

	public void routeToPoint(GeoPoint p) {
		startRouting(null, p);
	}

	@Override
	protected void onPostInit(Bundle savedInstanceState) {
		super.onPostInit(savedInstanceState);

		if (findViewById(ViewIds.btnRoutingTraffic) != null) {
			Boolean isShowTraffic = Boolean
					.valueOf(preferences.getBoolean("routeWithTraffic", false));
			// A false preference shows the pressed icon and a true one shows the plain icon.
			if (!isShowTraffic) {
				ImageUtils.setDrawable(
						findViewById(ViewIds.btnRoutingTraffic),
						getResources()
								.getDrawable(
                                        DrawableIds.routing_with_traffic_pressed));
			} else {
				ImageUtils.setDrawable(
						findViewById(ViewIds.btnRoutingTraffic),
						getResources()
								.getDrawable(
										DrawableIds.routing_with_traffic));
			}
		}
	}

	public boolean isRouting() {
		return routingController != null && routingController.isRunning();
	}

}
