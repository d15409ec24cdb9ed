/*
 * Runs the main map screen. It wires the map view's tap, long-press, touch and move callbacks, the
 * compass, GPS, connection, zoom and tilt controls, the orientation sensor and the location
 * tracker, and turns their events into camera moves or detail screens on the hosting
 * MainActivity2. Overlay content lives in named layers ("__PIN", "__PIN_CLICKABLE", "__POI",
 * "__ACCURACY", "__POLYGON", "__RESULT", "__user_layer") held by a shared layer manager, and each
 * is either created lazily or replaced whole. The shared flags followLocation, centerOnNextFix and
 * rotationArmed decide when location fixes recentre the map and when sensor readings rotate it.
 * Station and point lookups run spatial SQL against the local database, and geo intents are parsed
 * after a delay and sent to routing or detail screens.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.ScreenBounds;
import com.rallevia.core.ScreenPos;
import com.rallevia.core.Variant;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.graphics.Color;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.styles.PointStyle;
import com.rallevia.styles.PointStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.Point;
import com.rallevia.vectorelements.Polygon;
import com.rallevia.vectorelements.VectorElement;

import app.layers.BaseMapOverlay;
import app.layers.UserMarkerLayer;
import app.layers.LayerManager;
import app.layers.MapLayerManager;
import app.layers.LocationMarker;

import app.map.overlay.MarkerLayer;
import app.map.overlay.DbMarkerItem;
import app.map.geo.LocationTracker;
import app.map.geo.GeoIntentParser;
import app.feature.MapFeature;
import app.feature.BusLine;
import app.feature.MetroLine;
import app.feature.LineFeature;
import app.data.LayerStyles;
import app.model.Feature;
import app.ui.base.BaseFragment;
import app.util2.BitmapHelper;
import app.util2.MapLayers;
import app.util2.DimenUtils;

import app.image.BitmapUtils2;
import app.map.MapCenter;
import database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.PublicTransportStation;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.services.PingService;

import static app.util2.DimenUtils.dpToPx;
import static app.util2.StringUtils.isNotEmpty;
import static app.util.ActivityLauncher.startPingService;
import static app.util.AppUtils.isNetworkConnected;
import static app.util.AppUtils.isPingOnline;
import static app.util.AppUtils.requestLocationPermission;
import static app.util.AppUtils.showGpsRequiredDialog;
import static app.util.AppUtils.showNoInternetDialog;
import static app.util.NavigatorServiceUtils.stopNavigator;

/**
 * onClick serves all five buttons and switches on view id; the SensorEventListener side receives
 * the orientation sensor registered in onResume.
 */
public class FloatMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener {

    public MapView mapView;
    public ImageButton compassButton;
    public SeekBar tiltSeekBar;
    public ImageButton gpsButton;
    public ImageButton connectionButton;
    public View zoomControls;
    public View mapActionView;
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    public TextView copyrightView;
    public LocationTracker locationProvider;
    public VectorLayer userLayer;
    public LocationMarker locationMarker;



    /**
     * Set by the GPS button so that the next location fix centres the map once; any touch on the
     * map clears it, and so does every fix.
     */
    public boolean centerOnNextFix = false;
    /**
     * Map rotation derived from the latest averaged heading, after negation and
     * display-orientation correction.
     */
    public float azimuth = 0f;
    public SensorManager sensorManager;
    /**
     * Holds rounded headings until two are present; they are then averaged and the list is
     * cleared, so it never holds more than two.
     */
    public ArrayList<Float> sensorValues;
    public MarkerStyle pinStyle;
    public MarkerLayer pinLayer;
    public Line routeLine;
    public LineStyle routeLineStyle;
    public MapPosVector routePositions;
    public LayerManager layerManager;
    public BaseMapOverlay clickablePinLayer;
    public List<String> layerIds;
    /**
     * Last rotation applied to the compass button or the map; onSensorChanged compares the new
     * azimuth against it to choose between animated and immediate rotation.
     */
    public float compassRotation;
    /**
     * Position of the most recent location fix, null until the first one arrives.
     */
    public MapPos lastPos = null;
    public BaseMapOverlay poiLayer;
    /**
     * Starts true so that the first fix centres the map; onLocationUpdate clears it on any fix.
     */
    public boolean followLocation = true;
    /**
     * Guards the nearby-points check so it runs once, on the first fix handled while the flag is
     * false and the fragment is added.
     */
    public boolean hasCenteredOnLocation = false;
    /**
     * While true, and no fragment is stacked on the activity, sensor readings rotate the map; it
     * is set 650 ms after the arming compass click and cleared by the next one.
     */
    public boolean rotationArmed = false;


    private void armRotation() {
        rotationArmed = true;
    }




    @Override
    public void onPause() {
        super.onPause();
        // Stops orientation updates and discards the tracker singleton; onResume registers the
        // sensor again, and startLocationUpdates gets a fresh tracker and attaches a new listener.
        sensorManager.unregisterListener(this);
        LocationTracker.destroyInstance();
        layerManager.refreshDynamicLayers();

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).resetMapState();
        // SENSOR_DELAY_FASTEST delivers readings as often as the device allows; onSensorChanged
        // averages them in pairs to smooth them.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_FASTEST);

        startLocationUpdates();
        // Zoom and tilt controls follow the current settings on each resume, so changes made in
        // the settings screen take effect when the map returns.
        if (!SettingsActivity.isZoomEnabled(getActivity()))
            zoomControls.setVisibility(View.INVISIBLE);
        else
            zoomControls.setVisibility(View.VISIBLE);
        if (!SettingsActivity.isTiltControllerEnabled(getActivity()))
            ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
        else
            ((View) tiltSeekBar.getParent()).setVisibility(View.VISIBLE);
        layerManager.stopDynamicLayers();
    }

    /**
     * Handles each fix. The map is centred only while following or after the GPS button asked for
     * it, and the zoom is raised to at least 16: at zoom 12 it moves to 16, while at zoom 18 it
     * stays at 18.
     */
    private boolean onLocationUpdate(Location location, MapPos mapPos) {
        if (followLocation || centerOnNextFix) {
            getMap().setFocusAndZoom(mapPos, Math.max(16f, getMap().getZoom()), 0.5f);
        }

        // Both flags are cleared on every fix, so after the first fix or a GPS-button fix the map
        // stops following until one of them is set again.
        followLocation = false;
        centerOnNextFix = false;
        this.lastPos = mapPos;

        // The marker moves on every fix, even when the camera does not.
        locationMarker.setPosition(mapPos, location.getAccuracy(), getMap().getZoom(), true);

        // isAdded guards the activity cast, since the fragment may be detached when a fix arrives.
        if (!hasCenteredOnLocation && isAdded()) {
            hasCenteredOnLocation = true;
            ((MainActivity2) getActivity()).checkNearbyPoints(mapPos);
        }
        return false;
    }

    /**
     * Removes the layer that showPolygon adds under the same name.
     */
    public void clearPolygon() {
        getLayerManager()
                .removeLayer(
                        "__POLYGON",
                        false
                );
    }

    public void hideTiltControls() {
        ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
    }

    public void hideZoomControls() {
        zoomControls.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the views and the objects the rest of the class relies on: the map view, the sensor
     * manager, the user layer, the location marker and the layer manager are all assigned here.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.float_map_fragment, null);

        ((MainActivity2) getActivity()).setMapFragment(this);

        mapView = (MapView) rootView.findViewById(R.id.mvMain);
        compassButton = (ImageButton) rootView.findViewById(R.id.ibCompass);
        tiltSeekBar = (SeekBar) rootView.findViewById(R.id.tiltSeekBar);
        gpsButton = (ImageButton) rootView.findViewById(R.id.ibGPS);
        connectionButton =
                (ImageButton) rootView.findViewById(R.id.ibConnectionStatus);
        zoomControls = rootView.findViewById(R.id.vZoom);
        mapActionView = rootView.findViewById(R.id.vMapAction);
        zoomInButton = (ImageButton) rootView.findViewById(R.id.ibZoomIn);
        zoomOutButton = (ImageButton) rootView.findViewById(R.id.ibZoomOut);
        copyrightView = (TextView) rootView.findViewById(R.id.tvCopyright);

        tiltSeekBar.setMax(0);
        tiltSeekBar.setMax(50);
        // Progress maps tilt 40–90 degrees onto 0–50 as tilt minus 40, floored at 0: tilt 65 gives
        // progress 25, and tilt 30 gives 0.
        tiltSeekBar.setProgress((int) ((getMap().getTilt() > 40) ? getMap().getTilt() - 40 : 0));


        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorValues = new ArrayList<>();


        // The user layer carries the location marker. Its overlay returns true for Point elements,
        // opening road details at the element's centre, and returns false for every other element
        // type.
        userLayer =
                new VectorLayer(
                        new BaseMapOverlay() {
                            private void openRoadDetail(VectorElement vectorElement) {
                                if (((MainActivity2) getActivity()).isMapVisible())
                                    ((MainActivity2) getActivity()).showRoadDetailByPos(vectorElement.getGeometry().getCenterPos());
                            }

                            @Override
                            public boolean accept(VectorElement vectorElement) {
                                if (vectorElement instanceof Point) {
                                    // The detail screen is opened on the UI thread, and only while
                                    // the map is visible.
                                    getActivity().runOnUiThread(() -> openRoadDetail(vectorElement));
                                    return true;
                                }

                                return false;
                            }
                        }
                );

        locationMarker = new LocationMarker(getActivity(), userLayer);


        // The layer manager comes from the activity-wide MapLayerManager singleton and is bound to
        // this map view; initViews binds it again after adding the user layer.
        layerManager = MapLayerManager.getInstance((MainActivity2) getActivity()).getLayers();
        layerManager.setMapView(getMap());

        layerIds = new ArrayList<>();

        return rootView;
    }

    @Override
    public void initData() {
        // The long-press, tap, touch and move listeners delegate to the private handlers below.
        mapView.setOnLongPressListener((mapPos, mapView) -> onMapLongPress(mapPos, mapView));
        mapView.setOnTapListener((mapPos, mapView) -> onMapTap(mapPos, mapView));
        // A one-element array lets the touch lambda remember the last tilt it pushed to the seek
        // bar; the start value of -1 makes the first touch always sync.
        final float[] currentTilt = {-1};
        mapView.setOnTouchListener((view, motionEvent) -> onMapTouch(currentTilt, view, motionEvent));
        mapView.setOnMapMovedListener((mapView) -> onMapMoved(mapView));
        tiltSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Only user drags move the map. The setProgress calls from onMapTouch and
                        // onMapMoved arrive with fromUser false, so they do not feed back into
                        // setTilt. Progress 10 sets tilt 50 with no animation.
                        if (b) getMap().setTilt(progress + 40, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        compassButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);
        connectionButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
    }

    /**
     * Keeps the seek bar in step with the map tilt while the user touches the map, and cancels a
     * pending GPS-centre request so a later fix does not pull the map away from a gesture.
     */
    private boolean onMapTouch(float[] currentTilt, View view, MotionEvent motionEvent) {
        float xTilt = getMap().getTilt();
        float tt = (xTilt > 40f) ? xTilt - 40f : 0f;

        if (tt != currentTilt[0]) {
            tiltSeekBar.setProgress((int) tt);
            currentTilt[0] = tt;
        }


        clearCenterPending();
        // Returning false leaves the touch event to the map view's own handling.
        return false;
    }

    private void updateCompassFromMap() {
        setCompassRotation(getMap().getMapRotation());
        LocationMarker marker = this.locationMarker;
        if (marker != null) {
            marker.setZoom(getMap().getZoom());
        }
    }

    private void onMapMoved(MapView movedMap) {
        tiltSeekBar.setProgress(movedMap.getTilt() > 40f ? (int) (movedMap.getTilt() - 40f) : 0);
        // The compass button rotation and the marker zoom are updated on the UI thread.
        getActivity().runOnUiThread(() -> updateCompassFromMap());
    }

    /**
     * Sets a top margin of 68 dp (80 minus 12) and a left margin of 18 dp; positionCompassAtDp
     * takes any top margin instead.
     */
    public void positionCompass() {
        if (compassButton != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
            lp.setMargins(dpToPx(getContext(), 18), dpToPx(getContext(), 80.0f - 12.0f), 0, 0);
            compassButton.requestLayout();
        }
    }

    public void positionCompassAtDp(int dp) {
        if (compassButton != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
            lp.setMargins(dpToPx(getContext(), 18), dpToPx(getContext(), dp), 0, 0);
            compassButton.requestLayout();
        }
    }

    public void positionMapAction() {
        if (mapActionView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapActionView.getLayoutParams();
            lp.setMargins(0, 0, dpToPx(getContext(), 18), dpToPx(getContext(), isNotEmpty(MapCenter.copyrightText) ? 68.0f : 60.0f));
            mapActionView.requestLayout();
        }
    }

    public void positionMapActionAtDp(int dp) {
        if (mapActionView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapActionView.getLayoutParams();
            lp.setMargins(0, 0, dpToPx(getContext(), 18), dpToPx(getContext(), dp));
            mapActionView.requestLayout();
        }
    }

    /**
     * Takes the bottom margin in raw pixels, unlike the dp variant; the right margin stays 18 dp.
     */
    public void positionMapActionAtPx(int px) {
        if (mapActionView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapActionView.getLayoutParams();
            lp.setMargins(0, 0, dpToPx(getContext(), 18), px);
            mapActionView.requestLayout();
        }
    }

    private boolean onMapTap(MapPos mapPos, MapView mapView) {
        PublicTransportStation station = null;
        // Station lookup runs only at zoom 16 or above. The zoom is truncated, so 16.8 uses the
        // radius for 16. findNearestStation returns a none-typed station rather than null when
        // nothing is found, and openStation ignores that type.
        if (getMap().getZoom() >= 16) {
            int zoom = (int) getMap().getZoom();
            station = findNearestStation(mapPos, zoom);
        }
        if (station != null) {
            PublicTransportStation tappedStation = station;
            getActivity().runOnUiThread(
                    () -> openStation(tappedStation)
            );
        }
        // Returns false whether or not a station was found.
        return false;
    }

    private boolean onMapLongPress(MapPos mapPos, MapView mapView) {
        getActivity().runOnUiThread(
                () -> showLongPressMenu(mapPos)
        );
        // The long press is reported handled; road details open only if the map is visible.
        return true;
    }

    private void openStation(PublicTransportStation station) {
        // Nothing opens while the map is hidden; station types other than bus and metro reach
        // default and do nothing.
        if (((MainActivity2) getActivity()).isMapVisible())
            switch (station.type) {
                case bus:
                    ((MainActivity2) getActivity()).showBusStationDetail(station.id);
                    break;
                case metro:
                    ((MainActivity2) getActivity()).showMetroStationDetail(station.id);
                    break;
                default:
                    break;
            }
    }

    private void showLongPressMenu(MapPos mapPos) {
        if (((MainActivity2) getActivity()).isMapVisible())
            ((MainActivity2) getActivity()).showRoadDetailByPos(mapPos);
    }

    @Override
    public void initViews() {
        // Map options come from the first layer item held by the application.
        MapLayers.configureMapOptions(
                getActivity(),
                getMap(),
                (LayerItem) ((NeshanApplication) getActivity().getApplication()).getLayerItems().get(0)
        );

        // The user layer built in createView is first put on the map here.
        getMap().getHelper().addLayer(userLayer);
        layerManager.setMapView(getMap());

        String text = MapCenter.copyrightText;
        if (isNotEmpty(text)) {
            copyrightView.setVisibility(View.VISIBLE);
            copyrightView.setText(text);
        } else {
            copyrightView.setVisibility(View.GONE);
        }

        compassButton.setVisibility(View.VISIBLE);

        ((View) tiltSeekBar.getParent()).setVisibility(View.GONE);

        // The first connectivity check runs 5 seconds later.
        scheduleConnectionCheck();

    }

    @Override
    public void initListeners() {
        // mutate gives each button its own drawable state, so the tint does not change other users
        // of the same drawable resource.
        gpsButton
                .getDrawable()
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        connectionButton
                .getDrawable()
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        zoomInButton
                .getDrawable()
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        zoomOutButton
                .getDrawable()
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        if (!isNotEmpty("http://lbs.example/"))
            updateConnectionStatus();
    }

    /**
     * Drops every earlier pin and route point first, so the map shows only the new pin.
     */
    public void selectLocation(MapPos mapPos) {
        clearRoute();
        addPin(mapPos);
    }

    public void setLayerConfig(Feature feature, boolean z) {
        MapLayerManager.getInstance((MainActivity2) getActivity()).toggleLayer(feature, z);
    }

    public final void scheduleConnectionCheck() {
        // Handler() binds to the calling thread's looper, so this must be called on a thread that
        // has one, such as the UI thread.
        new Handler().postDelayed(this::checkConnectivity, 5000L);
    }

    /**
     * Three outcomes: ping online hides the button; network without a successful ping shows it and
     * starts the ping service; no network only shows it.
     */
    private void checkConnectivity() {
        if (isPingOnline(getActivity()))
            updateConnectionStatus();
        else if (isNetworkConnected(getActivity())) {
            showConnectionStatus();
            startPingService(getActivity());
        } else showConnectionStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibZoomOut:
                // Each zoom button changes the zoom by 1.5 levels over 0.4 seconds.
                getMap().zoom(-1.5f, 0.4f);
                break;
            case R.id.ibZoomIn:
                getMap().zoom(1.5f, 0.4f);
                break;
            case R.id.ibCompass:
                onCompassClick();
                break;
            case R.id.ibGPS: {
                // With permission granted, a failed tracker restart shows the GPS dialog and a
                // successful one shows a searching toast. In both cases the next fix recentres the
                // map and the user layer is re-added.
                if (requestLocationPermission(getActivity())) {
                    if (!locationProvider.restart()) {
                        showGpsRequiredDialog(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                    }
                    centerOnNextFix = true;
                    refreshUserLayer();
                }
                break;
            }
            case R.id.ibConnectionStatus: {
                // No network shows a dialog; network without a ping starts the ping service;
                // otherwise the connection status is refreshed.
                if (!isNetworkConnected(getActivity())) {
                    showNoInternetDialog(getActivity());
                } else if (!isPingOnline(getActivity())) {
                    startPingService(getActivity());
                    Long pingTime = getActivity()
                            .getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                            .getLong("ping_time", 0L);
                    // getLong defaults to 0, so the no-ping toast appears only once some ping time
                    // has been stored.
                    if (pingTime != 0L)
                        Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                } else {
                    updateConnectionStatus();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cycles the compass. From north-up with no fragment open, the first click tilts to 50 and
     * arms rotation. The next click enables rotation, tilts to 90 and resets to north. Any other
     * click resets to north.
     */
    public final void onCompassClick() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("MAP_MOVE"));
        // Falls through to the north reset below, which ends sensor-driven rotation because
        // rotationArmed is now false.
        if (rotationArmed) {
            getMap().getOptions().setRotatable(true);
            rotationArmed = false;
            getMap().setTilt(90f, 0.6f);
        } else if (getMap().getMapRotation() == 0f && ((MainActivity2) getActivity()).getFragmentCount() == 0) {
            getMap().setTilt(50f, 0.6f);

            // compass-follow rotation is enabled once the tilt animation has finished
            new Handler().postDelayed(
                    this::armRotation, 650);
            return;
        }
        // The map turns back to north over 0.5 seconds, and the stored rotation is reset to match.
        getMap().setMapRotation(0f, 0.5f);
        compassRotation = 0;
    }

    public final void startLocationUpdates() {
        // With the web Mercator projection, fixes reach onLocationUpdate as map positions in the
        // same system the layers use.
        locationProvider = LocationTracker.getInstance(getActivity(), MapView.webMercatorProjection);
        locationProvider.addListener(this::onLocationUpdate);
        locationProvider.start();

    }

    public void addPin(MapPos mapPos) {
        // Creates the pin layer and style on first use, so the caller needs no setup.
        ensurePinLayer();
        pinLayer.add(new Marker(mapPos, pinStyle));
    }

    /**
     * Creates the pin layer and a size-20 marker style from the marker drawable on first use;
     * overlap does not hide the marker. The layer is registered under "__PIN" only when absent, so
     * repeated calls do not add it twice.
     */
    public final void ensurePinLayer() {
        if (pinLayer == null)
            pinLayer = new MarkerLayer(MapView.webMercatorProjection);
        if (pinStyle == null) {
            MarkerStyleBuilder buildStyle = new MarkerStyleBuilder();
            buildStyle.setSize(20.0f);
            buildStyle.setBitmap(
                    BitmapHelper.toCartoBitmap(BitmapUtils2.drawableToBitmap(getResources().getDrawable(R.drawable.ic_marker))));
            buildStyle.setHideIfOverlapped(false);
            pinStyle = buildStyle.buildStyle();
        }

        if (!layerManager.hasLayer("__PIN"))
            layerManager.addVectorLayer(pinLayer, "__PIN", false);
    }

    /**
     * The three metadata values are stored as strings; the overlay's accept reads the same keys
     * back, so the names must match on both sides.
     */
    public void addClickableMarker(MapPos mapPos, MarkerStyle markerStyle, String id, String userId, boolean accessible) {

        ensurePinClickLayer();
        Marker marker = new Marker(mapPos, markerStyle);
        marker.setMetaDataElement("machineId", new Variant(id));
        marker.setMetaDataElement("lineId", new Variant(userId));
        marker.setMetaDataElement("is_accessibility", new Variant(String.valueOf(accessible)));
        clickablePinLayer.add(marker);
    }

    public final void ensurePinClickLayer() {
        if (clickablePinLayer == null) {
            clickablePinLayer =
                    new BaseMapOverlay() {
                        // The id is parsed as an int and the user id as a long; a malformed value
                        // is caught and printed, and no screen opens.
                        private void showDetail(String id, String userId, boolean is_accessbility, MapPos position) {
                            try {
                                ((MainActivity2) getActivity()).showBusDetail(Integer.parseInt(id), Long.parseLong(userId), is_accessbility, position);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public boolean accept(VectorElement vectorElement) {
                            MapPos position = vectorElement.getGeometry().getCenterPos();
                            String id = vectorElement.getMetaDataElement("machineId").getString();
                            String userId = vectorElement.getMetaDataElement("lineId").getString();
                            boolean is_accessibility = Boolean.valueOf(vectorElement.getMetaDataElement("is_accessibility").getString());

                            // Details open only when both ids are non-empty.
                            if (isNotEmpty(id) && isNotEmpty(userId)) {
                                getActivity().runOnUiThread(() -> showDetail(id, userId, is_accessibility, position));
                            }
                            // Returns true for every element, including one with empty metadata.
                            return true;
                        }
                    };
        }

        if (!layerManager.hasLayer("__PIN_CLICKABLE"))
            layerManager.addVectorLayer(clickablePinLayer, "__PIN_CLICKABLE", false);
    }

    /**
     * Prepares the route style and position list, and takes the previous line off the pin layer so
     * addRoutePoint can add one fresh line covering all points. pinLayer must already exist, for
     * example through addPin.
     */
    public final void ensureRouteLine() {
        if (routeLineStyle == null) {
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(0xA0FFBA7A));
            lineStyleBuilder.setWidth(3.2f);
            routeLineStyle = lineStyleBuilder.buildStyle();
        }
        if (routePositions == null) {
            routePositions = new MapPosVector();
        }
        if (routeLine != null) {
            pinLayer.removeElement(routeLine);
        }
    }

    /**
     * Each call rebuilds the whole line from the collected positions: after three calls the line
     * has three vertices, and only the newest Line object is on the layer.
     */
    public void addRoutePoint(MapPos mapPos) {
        ensureRouteLine();
        routePositions.add(mapPos);
        routeLine = new Line(routePositions, routeLineStyle);

        pinLayer.add(routeLine);
    }

    /**
     * Runs the detail screen for the selected item on the UI thread.
     */
    public synchronized void onSelectionUpdated(final DbMarkerItem dbMarkerItem) {
        getActivity().runOnUiThread(
                () -> onRouteSelected(dbMarkerItem)
        );
    }

    private void onRouteSelected(DbMarkerItem dbMarkerItem) {
        ((MainActivity2) getActivity()).showPointDetail(dbMarkerItem.getDataId(), false);
    }

    public void showSearchResult(MapFeature mapFeature) {

        ((MainActivity2) getActivity()).detachTopFragment(false);

        clearPoiLayer();

        // A null feature still detaches the top fragment and clears the POI layer before
        // returning.
        if (mapFeature == null)
            return;

        getActivity().runOnUiThread(
                () -> openSearchResult(mapFeature)
        );

        // The camera moves when the map is visible, or whenever the result is a bus or metro item.
        if (((MainActivity2) getActivity()).isMapVisible() || mapFeature.getIconName().equals("bus") || mapFeature.getIconName().equals("metro")) {
            // The icon size sets the target zoom: 0 becomes 15, values under 14 gain 1.5 (12
            // becomes 13.5), and 14 or more is kept.
            float zoom = mapFeature.getIconSize();
            if (zoom == 0)
                zoom = 15;
            else if (zoom < 14)
                zoom = zoom + 1.5f;
            // The class comparison is exact. BusLine, LineFeature and MetroLine results fit the
            // POI extent that openSearchResult fills; subclasses and all other features are
            // centred on their position.
            if (mapFeature.getClass() == BusLine.class || mapFeature.getClass() == LineFeature.class || mapFeature.getClass() == MetroLine.class) {
                fitPoiBounds();
            } else {
                // Below 16 the derived zoom is used as is; from 16 up the map never zooms out, so
                // a derived 17 at a current zoom of 18 stays 18.
                getMap().setFocusAndZoom(mapFeature.getPosition(), zoom < 16 ? zoom : Math.max(zoom, getMap().getZoom()), 0.5f);
            }

        }

    }

    public void clearCenterPending() {
        centerOnNextFix = false;
    }

    /**
     * Dispatches on the icon name to the matching detail screen; an empty name does nothing and
     * adds nothing to the layer.
     */
    private void openSearchResult(MapFeature mapFeature) {
        if (isNotEmpty(mapFeature.getIconName())) {
            switch (mapFeature.getIconName()) {
                case "taxi":
                    ((MainActivity2) getActivity()).showTaxiDetail(mapFeature.getPointId());
                    break;
                case "bus":
                    MapPos mapPos = null;
                    String realKind;
                    try {
                        // A bus result that is not a BusLine throws ClassCastException; its
                        // category then stands in for the line name, and no position is passed.
                        realKind = ((BusLine) mapFeature).getLineName();
                        mapPos = mapFeature.getPosition();
                    } catch (ClassCastException ex) {
                        realKind = mapFeature.getCategory();
                    }
                    ((MainActivity2) getActivity()).showBusLineDetail(mapFeature.getLongId(), realKind, mapPos);
                    break;
                case "busstations":
                    ((MainActivity2) getActivity()).showBusStationDetail(mapFeature.getPointId());
                    break;
                case "metro":
                    ((MainActivity2) getActivity()).showMetroLineDetail(mapFeature.getPointId());
                    break;
                default:
                    // An unselected point with a positive id opens point details and returns
                    // before the feature is added to the POI layer.
                    if (!mapFeature.isSelected() && mapFeature.getPointId() > 0) {
                        ((MainActivity2) getActivity()).showPointDetail(mapFeature.getPointId(), true);
                        return;
                    }
                    ((MainActivity2) getActivity()).showRoadDetailByNode(mapFeature);
            }

            // Every path except that early return draws the feature on the POI layer.
            mapFeature.addToLayer(getActivity(), poiLayer);
        }
    }

    /**
     * The list must not be empty, since its first element supplies the tooltip and the icon name.
     */
    public void showResultList(List<MapFeature> list, String title) {


        ((MainActivity2) getActivity()).detachTopFragment(false);


        // When the layer styles have no name for the icon, bus, taxi and metro fall back to fixed
        // labels; any other icon keeps the empty name.
        String tooltip = LayerStyles.getLayerName(getActivity(), list.get(0).getIconName());
        if (tooltip.isEmpty()) {
            switch (list.get(0).getIconName()) {
                case "bus":
                    tooltip = getString(R.string.busLine);
                    break;
                case "taxi":
                    tooltip = getString(R.string.taxiLine);

                    break;
                case "metro":
                    tooltip = getString(R.string.metroLine);
                    break;
            }
        }
        // With no title the suffix is the near label; a bus list titled X reads the bus label, " -
        // " and X.
        if (!isNotEmpty(title)) {
            tooltip += " - " + getActivity().getString(R.string.near);
        } else
            tooltip += " - " + title;

        ((MainActivity2) getActivity()).showMessage(tooltip, list.get(0).getIconName(), R.color.theme_color);

        clearPoiLayer();

        for (MapFeature mapFeature : list) {

            mapFeature.addToLayer(getActivity(), poiLayer);
        }
        // An infinite minimum X means the layer has no extent to fit, so the method returns before
        // moving the camera.
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX())) return;
        MapBounds mapBounds =
                new MapBounds(poiLayer.getDataExtent().getMin(), poiLayer.getDataExtent().getMax());

        // Screen insets are in raw pixels of the whole display: 48 on the left, top and right, and
        // 92 at the bottom.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        ScreenBounds screenBounds =
                new ScreenBounds(
                        new ScreenPos(48, 48),
                        new ScreenPos(width - 48, height - 92));
        getMap().moveToFitBounds(mapBounds, screenBounds, true, 0.5f);
    }

    /**
     * Copies the corners of the POI extent into a temporary data source and fits that extent
     * inside the map view, with dp padding of 12 at the sides, 32 at the top and 16 at the bottom.
     */
    public final void fitPoiBounds() {
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX())) return;
        PointStyle ps = new PointStyleBuilder().buildStyle();
        LocalVectorDataSource source = new LocalVectorDataSource(MapView.webMercatorProjection);
        source.add(new Point(poiLayer.getDataExtent().getMin(), ps));
        source.add(new Point(poiLayer.getDataExtent().getMax(), ps));

        MapBounds mapBounds =
                new MapBounds(source.getDataExtent().getMin(), source.getDataExtent().getMax());

        ScreenBounds screenBounds = new ScreenBounds(
                new ScreenPos(DimenUtils.dpToPx(getContext(), 12.0f), DimenUtils.dpToPx(getContext(), 32.0f)),
                new ScreenPos(getMap().getWidth() - DimenUtils.dpToPx(getContext(), 12.0f), getMap().getHeight() - DimenUtils.dpToPx(getContext(), 16.0f)));

        getMap().moveToFitBounds(mapBounds, screenBounds, false, false, true, 0.5f);
    }

    /**
     * Removes the user layer and adds it again through the map helper.
     */
    public void refreshUserLayer() {
        MapView mapView = getMap();
        mapView.getLayers().remove(userLayer);
        mapView.getHelper().addLayer(userLayer);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] of the orientation sensor is the heading in degrees, rounded to whole degrees
        // before averaging.
        float degree = Math.round(sensorEvent.values[0]);
        degree -= 0;
        sensorValues.add(degree);

        // the bearing is the average of every two readings
        if (!(sensorValues.size() < 2)) {
            float total = 0;
            for (int i = 0; i < sensorValues.size(); i++) {
                total += sensorValues.get(i);
            }
            // The list holds exactly two readings here, so dividing by 2 gives their mean: 10 and
            // 13 give 11.5.
            float average = total / 2;

            sensorValues.clear();

            // The marker bearing follows every averaged reading, even while the map does not
            // rotate.
            locationMarker.setBearing(average);

            if (!rotationArmed || ((MainActivity2) getActivity()).getFragmentCount() > 0)
                return;

            // The rotation is the negated heading, corrected for display orientation: heading 30
            // at ROTATION_90 gives -30 - 90 = -120.
            azimuth = -average;
            int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            switch (rotation) {
                case Surface.ROTATION_180:
                    azimuth += 180f;
                    break;
                case Surface.ROTATION_270:
                    azimuth += 90f;
                    break;
                case Surface.ROTATION_90:
                    azimuth -= 90f;
                    break;
                case Surface.ROTATION_0:
                default:
                    break;
            }
            // Jumps of more than 10 degrees are animated over 210 milliseconds, passed to
            // setMapRotation in seconds. Smaller changes are applied immediately to avoid jitter.
            if (Math.abs(compassRotation - azimuth) > 10f) {
                getMap().setMapRotation(azimuth, 210f / 1000f);
            } else {
                getMap().setMapRotation(azimuth, 0f);
            }
            // Storing the applied value makes the next reading's jump measure against what the map
            // now shows.
            compassRotation = azimuth;
        }
    }

    /**
     * onMapMoved calls this with the map's own rotation, so manual rotation also updates the
     * stored value.
     */
    public void setCompassRotation(float f) {
        compassButton.setRotation(f);
        compassRotation = f;
    }

    /**
     * Replaces any earlier circle with a polygon buffered around the position by the accuracy
     * value, drawn in a translucent colour on its own layer.
     */
    public void showAccuracyCircle(MapPos mapPos, int accuracy) {

        layerManager.removeLayer("__ACCURACY", false);

        Polygon polygon = MapLayers.createPolygon(0x99FFBA7A, MapLayers.bufferPoint(mapPos, accuracy));

        MarkerLayer markerLayer = new MarkerLayer(MapView.webMercatorProjection);
        markerLayer.add(polygon);
        layerManager.addVectorLayer(
                markerLayer,
                "__ACCURACY",
                false
        );
    }

    public void clearAccuracy() {
        getLayerManager().removeLayer("__ACCURACY", false);
    }

    /**
     * Replaces any earlier polygon; clearPolygon removes it.
     */
    public void showPolygon(Polygon polygon) {
        layerManager.removeLayer("__POLYGON", false);

        MarkerLayer markerLayer = new MarkerLayer(MapView.webMercatorProjection);
        markerLayer.add(polygon);
        layerManager.addVectorLayer(
                markerLayer,
                "__POLYGON",
                false
        );
    }

    public LocationTracker getLocationProvider() {
        return this.locationProvider;
    }

    /**
     * Whether the map follows the user's location: it does from the start, and from the next fix
     * after the GPS button.
     */
    public class TrackingController {
        /**
         * Reports whether a coming fix would recentre the map, using the same test as
         * onLocationUpdate.
         */
        public boolean isActive() {
            return followLocation || centerOnNextFix;
        }

        /** Stops following until the GPS button is pressed again. */
        public void deactivate() {
            followLocation = false;
            centerOnNextFix = false;
        }

        /** Stops following now; a fix the GPS button asked for still centres the map. */
        public void pause() {
            followLocation = false;
        }

        /**
         * Disabling also drops a pending GPS-button centre; enabling leaves that flag as it is.
         */
        public void setEnabled(boolean enabled) {
            followLocation = enabled;
            if (!enabled)
                centerOnNextFix = false;
        }
    }

    /**
     * The inner class shares the fragment's flags, so its calls change the same state that
     * onLocationUpdate reads.
     */
    public final TrackingController trackingController = new TrackingController();

    public TrackingController getTrackingController() {
        return trackingController;
    }

    /**
     * Stops following and the navigator, then parses the intent 1.5 seconds later on the calling
     * thread's looper; the parser reports back through onRouteResult.
     */
    public void delayRouting(Intent intent) {
        followLocation = false;
        stopNavigator(getActivity());
        new Handler().postDelayed(
                () -> startRouteRequest(intent), 1500
        );
    }

    private void startRouteRequest(Intent intent) {
        new GeoIntentParser(getActivity(), intent, this::onRouteResult);
    }

    private void onRouteResult(GeoIntentParser geoIntentParser) {

        // Any route drawn by the routing fragment is cleared before the new result is shown.
        RoutingFloatFragment fragment = (RoutingFloatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("routing");
        if (fragment != null)
            fragment.clearRouteLayers();

        GeoIntentParser result = geoIntentParser;
        // Direction intents need a valid destination, and open routing from A to B; an invalid
        // destination only shows a toast.
        if (result.mode == GeoIntentParser.Mode.direction) {
            if (result.isPointBValid())
                ((MainActivity2) getActivity()).openRouting(
                        result.pointA,
                        result.titleA,
                        result.pointB,
                        result.titleB,
                        false,
                        false,
                        true
                );
            else
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
        } else {
            if (result.isPointAValid()) {
                // Index resolution: 0 on a point intent becomes the nearest local point id; a
                // nonzero index is a server id mapped to the local point id, or to 0 when no point
                // matches.
                if (result.index == 0 && result.mode == GeoIntentParser.Mode.point)
                    result.index = findNearestPointId(result.pointA);
                else if (result.index != 0) {
                    MapFeature mapFeature = LayerStyles.getPointByServerId(getActivity(), result.index);
                    if (mapFeature != null)
                        result.index = mapFeature.getPointId();
                    else
                        result.index = 0;
                }

                // A resolved point gets a result marker and its detail screen; otherwise road
                // details open at point A. Both cases then focus on A at zoom 17.5.
                if (result.index != 0) {
                    showStationResult(result.index);
                    getActivity().runOnUiThread(() -> showRouteToStation(result));
                } else
                    getActivity().runOnUiThread(() -> showRouteToPoint(result));
                getMap().setFocusAndZoom(result.pointA, 17.5f, 0.5f);
            } else
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
        }

    }

    private void showRouteToStation(GeoIntentParser geoIntentParser) {
        ((MainActivity2) getActivity()).resetToMap();
        ((MainActivity2) getActivity()).showPointDetail(geoIntentParser.index, true);
    }

    private void showRouteToPoint(GeoIntentParser geoIntentParser) {
        ((MainActivity2) getActivity()).resetToMap();
        ((MainActivity2) getActivity()).showRoadDetailByPos(geoIntentParser.pointA);
    }

    /**
     * Finds the nearest point whose geometry meets a 5-unit buffer around the position: && keeps
     * bounding-box matches, and ordering by distance picks the closest. Locale.UK keeps a dot as
     * the decimal separator in the WKT text. Returns 0 when nothing matches or the query throws.
     */
    public final int findNearestPointId(MapPos mapPos) {
        try {
            PreparedStatement preparedStatement = DatabaseHelper.getInstance(getContext()).prepareStatement("SELECT id FROM points WHERE ST_BUFFER(ST_GEOMFROMTEXT(?1),5) && GEOMETRY order by st_distance(ST_GEOMFROMTEXT(?1),GEOMETRY) LIMIT 1");
            preparedStatement.setString(1, String.format(Locale.UK, "POINT(%f %f)", mapPos.getX(), mapPos.getY()));
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                return rs.getInt("id");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Searches bus and metro stations together, tagging each row with a type literal, inside a
     * zoom-based buffer in SRID 3857, the web Mercator system the map positions use. valueOf turns
     * the type text into the enum. Never returns null: no hit or an SQL error gives id 0 of type
     * none.
     */
    public final PublicTransportStation findNearestStation(MapPos mapPos, int zoom) {
        try {

            PreparedStatement preparedStatement = DatabaseHelper.getInstance(getContext()).prepareStatement("SELECT * " +
                    "FROM   " +
                    "(SELECT      " +
                    " ID,GEOMETRY,'bus' as type  " +
                    " FROM BUS_STATIONS  " +
                    " UNION  " +
                    " SELECT       " +
                    " ID,GEOMETRY,'metro' as type  " +
                    " FROM METRO_STATIONS) res " +
                    "WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), ?2)" +
                    "ORDER BY " +
                    "ST_DISTANCE(GEOMETRY, ST_GEOMFROMTEXT(?1, 3857))" +
                    "LIMIT 1;");
            try {

            preparedStatement.setString(1, String.format(Locale.UK, "POINT(%f %f)", mapPos.getX(), mapPos.getY()));
            preparedStatement.setInt(2, searchRadiusFor(zoom));
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                return new PublicTransportStation(rs.getInt("ID"), PublicTransportStation.StationType.valueOf(rs.getString("type")));
            }
            } finally {
                // the connection is opened for this query alone
                Connection connection = preparedStatement.getConnection();
                // The statement and its connection are closed whether or not a row was found.
                preparedStatement.close();
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new PublicTransportStation(0, PublicTransportStation.StationType.none);
    }

    /**
     * The search radius shrinks as zoom rises: 3 at 20, 12 at 16 and 17, 50 at 13 and 11. Any
     * other zoom, including 12 and anything above 20, gives 0. The value is used as the buffer
     * size in the station query.
     */
    public final int searchRadiusFor(int zoom) {
        int accuracy = 0;
        switch (zoom) {
            case 20:
                accuracy = 3;
                break;
            case 19:
                accuracy = 4;
                break;
            case 18:
                accuracy = 5;
                break;
            case 17:
                accuracy = 12;
                break;
            case 16:
                accuracy = 12;
                break;
            case 15:
                accuracy = 25;
                break;
            case 14:
                accuracy = 25;
                break;
            case 13:
                accuracy = 50;
                break;
            case 11:
                accuracy = 50;
                break;
        }
        return accuracy;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public MapPos getLastPos() {
        return lastPos;
    }

    /**
     * Replaces any earlier result marker with one for the point, using the point's own icon at
     * size 15; an unknown id leaves the old marker in place.
     */
    public final void showStationResult(int pointId) {

        MapFeature mapPoint = LayerStyles.getPointById(getActivity(), pointId);
        if (mapPoint != null) {
            layerManager.removeLayer("__RESULT", false);
            MarkerLayer markerLayer = new MarkerLayer(MapView.webMercatorProjection);
            MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
            markerStyle.setBitmap(BitmapHelper.toCartoBitmap(BitmapUtils2.drawableToBitmap(LayerStyles.loadIcon(getActivity(), mapPoint.getIconName()))));
            markerStyle.setSize(15.0f);
            markerStyle.setHideIfOverlapped(false);
            Marker marker = new Marker(mapPoint.getPosition(), markerStyle.buildStyle());
            markerLayer.add(marker);
            layerManager.addVectorLayer(markerLayer, "__RESULT", false);
        }
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public void updateTiltVisibility() {
        if (!SettingsActivity.isTiltControllerEnabled(getActivity()))
            ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
        else
            ((View) tiltSeekBar.getParent()).setVisibility(View.VISIBLE);
    }

    public MapView getMap() {
        return mapView;
    }

    /**
     * A machine id of 0 is ignored; any other id replaces the previous user layer.
     */
    public void addUserLayer(int machineId) {
        if (machineId != 0) {
            UserMarkerLayer userMarkerLayer = new UserMarkerLayer(getActivity(), machineId);
            layerManager.removeLayer("__user_layer", false);
            layerManager.addVectorLayer(userMarkerLayer, "__user_layer", false);
        }
    }

    /**
     * Records a layer id so that clearAddedLayers can remove it later.
     */
    public void addLayerId(String layerId) {
        if (layerIds == null)
            layerIds = new ArrayList<>();
        layerIds.add(layerId);
    }

    /**
     * Removes each recorded layer through the shared manager, passing true where this class's own
     * removals pass false, then empties the list; the list is cleared even when the map view is
     * missing.
     */
    public void clearAddedLayers() {
        if (layerIds == null)
            layerIds = new ArrayList<>();
        MapView map = this.mapView;
        if (map != null && map.getLayers() != null) {
            if (layerIds != null && layerIds.size() > 0) {
                for (String layerId : layerIds) {
                    MapLayerManager.getInstance((MainActivity2) getActivity()).getLayers().removeLayer(layerId, true);
                }
            }
        }
        layerIds.clear();
    }

    /**
     * Creates the POI overlay on first use. Its accept reads "id" and "type" metadata and opens
     * point details or a bus-station result; later calls only re-register it when "__POI" is
     * absent.
     */
    public final void ensurePoiLayer() {
        if (poiLayer == null) {
            poiLayer =
                    new BaseMapOverlay() {
                        private void openPoi(String id, String type, VectorElement vectorElement) {
                            try {
                                int pointId = Integer.parseInt(id);
                                switch (type) {
                                    case "point":
                                        ((MainActivity2) getActivity()).showPointDetail(pointId, false);
                                        break;
                                    case "busstations":
                                        // A bus-station tap goes through showSearchResult with a
                                        // feature built at the element's centre, and that call
                                        // clears this same POI layer before opening the station.
                                        FloatMapFragment.this.showSearchResult(new MapFeature(pointId, vectorElement.getGeometry().getCenterPos(), "", "", "busstations", ""));
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public boolean accept(VectorElement vectorElement) {
                            String id = vectorElement.getMetaDataElement("id").getString();
                            String type = vectorElement.getMetaDataElement("type").getString();
                            if (isNotEmpty(id) && isNotEmpty(type)) {
                                try {
                                    getActivity().runOnUiThread(() -> openPoi(id, type, vectorElement));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Returns true for every element, including one whose metadata is
                            // empty.
                            return true;
                        }
                    };
            layerManager.addVectorLayer(poiLayer, "__POI", false);
        } else if (!layerManager.hasLayer("__POI")) {
            layerManager.addVectorLayer(poiLayer, "__POI", false);
        }
    }

    public BaseMapOverlay getPoiLayer() {
        // Calling this ensures the layer exists and is registered before it is returned.
        ensurePoiLayer();
        return poiLayer;
    }

    public void updateZoomVisibility() {
        if (!SettingsActivity.isZoomEnabled(getActivity()))
            zoomControls.setVisibility(View.INVISIBLE);
        else
            zoomControls.setVisibility(View.VISIBLE);
    }

    public void showGpsButton() {
        if (gpsButton != null)
            gpsButton.setVisibility(View.VISIBLE);
    }

    public void hideGpsButton() {
        if (gpsButton != null)
            gpsButton.setVisibility(View.GONE);
    }

    /**
     * Empties the layer's elements and re-registers it under "__POI", so the same object stays in
     * use afterwards.
     */
    public void clearPoiLayer() {
        ensurePoiLayer();
        poiLayer.removeAll(poiLayer.getAll());
        layerManager.removeLayer("__POI", false);
        layerManager.addVectorLayer(poiLayer, "__POI", false);
    }

    /**
     * Deletes the native position vector and the pin layer and unregisters "__PIN"; the next
     * addPin rebuilds the layer and the next addRoutePoint starts a new position list.
     */
    public void clearRoute() {

        //clear existing pin and route points
        if (routePositions != null) {
            routePositions.delete();
            routePositions = null;
        }
        if (pinLayer != null) {
            pinLayer.removeAll(pinLayer.getAll());
            pinLayer.delete();
            pinLayer = null;
        }

        if (getLayerManager() != null) {
            getLayerManager().removeLayer("__PIN", false);

        }
    }

    /**
     * Deletes the clickable layer and unregisters it; the next addClickableMarker creates a new
     * one.
     */
    public void clearPois() {
        if (clickablePinLayer != null) {
            clickablePinLayer.removeAll(clickablePinLayer.getAll());
            clickablePinLayer.delete();
            clickablePinLayer = null;
        }

        if (getLayerManager() != null) {
            getLayerManager().removeLayer("__PIN_CLICKABLE", false);

        }
    }

    public void showConnectionStatus() {
        if (isNotEmpty("http://lbs.example/"))
            connectionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the button when the ping check reports online.
     */
    public void updateConnectionStatus() {
        if (isPingOnline(getActivity()) || !isNotEmpty("http://lbs.example/"))
            connectionButton.setVisibility(View.GONE);
    }

    /**
     * Makes the layer visible and adds it to the map again.
     */
    public void showUserLayer() {
        userLayer.setVisible(true);
        refreshUserLayer();
    }

    /**
     * Only hides the layer; it stays on the map, so showUserLayer can reveal it again.
     */
    public void hideUserLayer() {
        userLayer.setVisible(false);
    }
}
