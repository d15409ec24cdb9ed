/*
 * A map view that, when its layout attributes name a map file, loads that map and a render theme
 * and centers on the configured default, then serves as a two-point router. The origin and
 * destination markers decide the routing step. setOriginPoint and setDestinationPoint create those
 * markers on first use and move them afterwards. The first marker also lazily builds the marker
 * layer together with the way and point overlays. calculateRoute posts both marker positions and
 * options to the service chosen by transport type and wraps the JSON reply in a route object,
 * while clearRoute empties the overlays and can drop the markers so routing starts over.
 */
package org.zenvevex.neshan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.zenvevex.map.RISMapView;

import unnamed.AppContext;
import unnamed.CarRoute;
import unnamed.BusRoute;
import unnamed.DeviceIdProvider;
import unnamed.GeoPoint;
import unnamed.JsonHttpClient;
import unnamed.MapLoadResult;
import unnamed.MapMarker;
import unnamed.MapPosition;
import unnamed.MarkerLayer;
import unnamed.PointOverlay;
import unnamed.Route;
import unnamed.RoutingListener;
import unnamed.RoutingStep;
import unnamed.ServiceLocator;
import unnamed.TaxiRoute;
import unnamed.TransportType;
import unnamed.WayOverlay;

public class NeshanMapView extends RISMapView implements RoutingListener {
	protected MarkerLayer markerLayer = null;

	private PointOverlay pointOverlay;
	private WayOverlay wayOverlay;
	protected MapMarker originMarker = null;
	protected MapMarker destinationMarker = null;

	public NeshanMapView(Context context) throws  IOException {
        this(context, null);
    }

	/**
	 * Without a "mapfile" attribute the constructor only makes the view clickable; no map, center
	 * or theme is set.
	 */
	public NeshanMapView(Context context, AttributeSet attributeSet) throws IOException {
		super(context, attributeSet);
		String mapFile = null;
		String themeFile = null;

		setClickable(true);

		if (attributeSet != null && attributeSet.getAttributeValue(null, "mapfile") != null) {
            boolean mapCompress = attributeSet.getAttributeBooleanValue(null, "mapCompress", false);
            String assetMapPath = attributeSet.getAttributeValue(null, "mapfile");
            mapFile = getAssetPath(assetMapPath, mapCompress);

			String assetThemePath = attributeSet.getAttributeValue(null, "theme");
            themeFile = copyAssetToCache(assetThemePath);

			MapLoadResult loadResult = loadMapFile(new File(mapFile));
			// A failed load is only reported in a long toast; construction goes on and still sets
			// the center and the theme.
			if (!loadResult.isValid()) {
				Toast.makeText(getContext(), loadResult.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			setCenterAndZoom(new MapPosition(ServiceLocator.get((AppContext) null).getConfig().getDefaultCenter(),
					ServiceLocator.get((AppContext) null).getConfig().getDefaultZoom()));

			File theme = new File(themeFile);
			try {
				// A missing theme file is printed and ignored, so the constructor does not throw
				// for it.
				setRenderTheme(theme);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null unless both markers are placed, or when the post yields no JSON; otherwise the
	 * reply becomes a BusRoute, CarRoute or TaxiRoute. The request carries, in order, the method
	 * by type, the module from setRoutingModule, isEnglish=1 when the config is not Persian,
	 * maxDistance=500, robin=1, traffic=1 only when the "routeWithTraffic" preference is on,
	 * resName, both points as p1 and p2 lat and lng, and the device uuid.
	 */
	@Override
	public Route calculateRoute(TransportType type) {
		Route route = null;
		if (getRoutingStep() == RoutingStep.readyToDirection) {

			GeoPoint p1 = originMarker.getPosition(), p2 = destinationMarker.getPosition();

			JsonHttpClient jSONParser = new JsonHttpClient();
			ArrayList<NameValuePair> params = new ArrayList<>(
					2);
			// A type other than BUS, CAR or TAXI gets no method and, below, no post, so json stays
			// null and null is returned.
			if (type == TransportType.BUS) {
				params.add(new BasicNameValuePair("method", "getBusRoute"));
			} else if (type == TransportType.CAR) {
				params.add(new BasicNameValuePair("method", "getCarRoute"));
			} else if (type == TransportType.TAXI) {
				params.add(new BasicNameValuePair("method", "getPaths"));
			}
			// Here the module is "Route_taxi" for every transport type; a subclass changes it by
			// overriding setRoutingModule.
			setRoutingModule(params);
			if (!ServiceLocator.get((AppContext) null).getConfig().isPersian()) {
				params.add(new BasicNameValuePair("isEnglish", "1"));
			}
			params.add(new BasicNameValuePair("maxDistance", "500"));
			params.add(new BasicNameValuePair("robin", "1"));
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (sharedPref.getBoolean("routeWithTraffic", false)) {
				params.add(new BasicNameValuePair("traffic", "1"));
			}
			params.add(new BasicNameValuePair("resName", "res"));
			params.add(new BasicNameValuePair("p1[lat]", String.valueOf(p1.getLatitude())));
			params.add(new BasicNameValuePair("p1[lng]", String
					.valueOf(p1.getLongitude())));
			params.add(new BasicNameValuePair("p2[lat]", String.valueOf(p2.getLatitude())));
			params.add(new BasicNameValuePair("p2[lng]", String.valueOf(p2.getLongitude())));
			params.add(new BasicNameValuePair("uuid",
					DeviceIdProvider.getInstance(null).getUuid().toString()));
			JSONObject json = null;

			if (type == TransportType.BUS) {
				json = jSONParser.post(ServiceLocator.get((AppContext) null).getConfig().getBusUrl(), params);
			} else if (TransportType.CAR == type) {
				json = jSONParser.post(ServiceLocator.get((AppContext) null).getConfig().getCarUrl(), params);
			} else if (TransportType.TAXI == type) {
				json = jSONParser.post(ServiceLocator.get((AppContext) null).getConfig().getTaxiUrl(), params);
			}

			if (json != null) {
				if (type == TransportType.BUS) {
					route = new BusRoute(json,getContext());
				} else if (type == TransportType.CAR) {
					route = new CarRoute(json,getContext());
				} else {
					route = new TaxiRoute(json,getContext());
				}

			}
		}
		return route;
	}

	/**
	 * Runs on the first setOriginPoint or setDestinationPoint. The marker layer enters the overlay
	 * list before the way and point overlays. A NullPointerException is printed and rethrown, so
	 * the calling setter fails as well.
	 */
	private void initMarkerLayer() {
        try {
            final Drawable defaultMarker = ServiceLocator.get((AppContext) null).getIcons().getOriginIcon();
            markerLayer = new MarkerLayer(defaultMarker);

            getOverlays().add(markerLayer);

            initOverlays();
        } catch (NullPointerException e){
            e.printStackTrace();
            throw e;
        }
	}

	/**
	 * One green stroke paint serves as both paint arguments of the way overlay: antialiased, width
	 * 6, alpha 92 of 255 (about 36% opaque).
	 */
	private void initOverlays() {
		Paint paintStroke0 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke0.setStyle(Paint.Style.STROKE);
		paintStroke0.setColor(Color.GREEN);
		paintStroke0.setAlpha(92);
		paintStroke0.setStrokeWidth(6);

		wayOverlay = new WayOverlay(
				paintStroke0, paintStroke0);

		Drawable point = ServiceLocator.get((AppContext) null).getIcons().getPointIcon();
		pointOverlay = new PointOverlay(point);


		getOverlays().add(wayOverlay);
		getOverlays().add(pointOverlay);
	}

	/**
	 * Route overlays are cleared whenever they exist. Markers are dropped only when clearMarker is
	 * true, and nulling both returns getRoutingStep to firstPoint.
	 */
	@Override
	public void clearRoute(boolean clearMarker) {
		if (wayOverlay != null) {
			wayOverlay.clear();
		}
		if (pointOverlay != null) {
			pointOverlay.clear();
		}
		if (markerLayer != null && clearMarker) {
			originMarker = null;
			destinationMarker = null;
			markerLayer.reset();
		}

	}

	@Override
	public WayOverlay getWayOverlay() {
		return wayOverlay;
	}

	@Override
	public PointOverlay getPointOverlay() {
		return pointOverlay;
	}

	/**
	 * The step follows only from which markers exist. No origin gives firstPoint even if a
	 * destination is set, an origin without a destination gives secondPoint, and both give
	 * readyToDirection.
	 */
	@Override
	public RoutingStep getRoutingStep() {
		RoutingStep step = (originMarker == null) ? RoutingStep.firstPoint
				: (destinationMarker == null) ? RoutingStep.secondPoint
						: RoutingStep.readyToDirection;
		return step;
	}

	/**
	 * The first call creates marker "A" with the origin icon and, if needed, the marker layer.
	 * Later calls only move that same marker object.
	 */
	@Override
	public void setOriginPoint(GeoPoint point) {
		if (originMarker == null) {
            originMarker = new MapMarker(point, "A", "aaa", PointOverlay
                    .createIcon(ServiceLocator.get((AppContext) null).getIcons().getOriginIcon()));

			if (markerLayer == null) {
				initMarkerLayer();
			}

			markerLayer.setMarker(originMarker);
		} else {
			originMarker.setPosition(point);
		}

		invalidate();
	}

	/**
	 * Same as setOriginPoint, but for marker "B" with the destination icon.
	 */
	@Override
	public void setDestinationPoint(GeoPoint point) {
		if (destinationMarker == null) {
			destinationMarker = new MapMarker(point, "B", "aaa", PointOverlay
                    .createIcon(ServiceLocator.get((AppContext) null).getIcons().getDestinationIcon()));

			if (markerLayer == null) {
				initMarkerLayer();
			}

			markerLayer.setMarker(destinationMarker);
		} else {

			destinationMarker.setPosition(point);
		}
		invalidate();
	}

	/**
	 * Positions are swapped, and the marker layer told to swap too, only when both markers exist;
	 * the method returns false in every case.
	 */
	@Override
	public boolean swapPoints() {
		RoutingStep step = getRoutingStep();

		if (step == RoutingStep.readyToDirection) {
			GeoPoint p1 = originMarker.getPosition();

			originMarker.setPosition(destinationMarker.getPosition());
			destinationMarker.setPosition(p1);
			markerLayer.swap();
		}
		return false;
	}

	protected void setRoutingModule(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("module", "Route_taxi"));
	}

	public void setZoomCentre(GeoPoint point, byte zoom) {
        super.setCenterAndZoom(new MapPosition(point, zoom));
	}

	/**
	 * Hiding and showing do nothing until the first marker has created the layer.
	 */
	@Override
	public void hideMarkers() {
		if (markerLayer != null) {
			markerLayer.hide();
		}
	}

	@Override
	public void showMarkers() {
		if (markerLayer != null) {
			markerLayer.show();
		}
	}
}
