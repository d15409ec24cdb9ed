/*
 * Map screen built on NeshanActivity's hooks. initUi sets density, layout and views, and
 * sendDeviceInfo wires one MenuClickListener to the drawer, search bar and map buttons before
 * handing on to the base class. onResume picks the zoom from a preference, onLoad replays any
 * saved feedback form, onReady binds the session to the database, and loadOverlays stacks traffic,
 * camera and parking layers on the map. Static getters expose the search box and input manager to
 * helper classes.
 */
package org.zenvevex.map.traffic.mashadNew;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.zenvevex.neshan.NeshanMapView;
import org.zenvevex.neshan.lib.mainActivity.NeshanActivity;
import org.zenvevex.neshan.traffic.mashhad.R;

import unnamed.CameraLayer;
import unnamed.DatabaseSource;
import unnamed.DensityHelper;
import androidx.legacy.app.ActionBarDrawerToggle;
import unnamed.MapTapListener;
import unnamed.MenuClickListener;
import unnamed.ParkingLayer;
import unnamed.ScreenHelper;
import unnamed.SessionManager;
import unnamed.TapHandler;
import unnamed.TrafficLayer;

public class MainActivity extends NeshanActivity {

    private EditText searchBox;
    private InputMethodManager inputManager;
    /**
     * Created along with this activity and handed to the map view in initUi as its tap listener.
     */
    private final MapTapListener tapListener2 = new TapHandler(this);

    public static EditText getSearchBox(MainActivity obj) {
        return obj.searchBox;
    }

    public static InputMethodManager getInputManager(MainActivity obj) {
        return obj.inputManager;
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Resends a draft saved by the form screen when on Wi-Fi; on any other network the call
        // does nothing.
        FormActivity.sendPendingForm(this);

    }

    @Override
    protected void onResume() {
        // initSdk runs before the zoom is set and before super.onResume.
        this.initSdk();
        // Zoom is 17 when the morezoom preference is on, and 15 when it is off or missing.
        if(this.preferences.getBoolean("morezoom", false)) {
            this.mapView.getMapZoomControls().setZoomLevel((byte) 17);
        } else {
            this.mapView.getMapZoomControls().setZoomLevel((byte) 15);
        }

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape calls setLocked with false and every other orientation with true, before the
        // base class handles the change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ScreenHelper.setLocked(this, false);
        } else {
            ScreenHelper.setLocked(this, true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initUi(Bundle savedInstance) {
        // Density is set before the layout is inflated.
        this.initDensity();
        try {
            // Feature 1 is the no-title window feature and must be requested before
            // setContentView.
            this.requestWindowFeature(1);
            this.setContentView(R.layout.navigation_drawer_layout);
            this.sendDeviceInfo();
        } catch (NullPointerException e) {
            e.printStackTrace();
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        this.mapView.setOnTapListener(this.tapListener2);
    }

    @Override
    protected void onReady() {
        // The session source is set again here from this activity, after MashhadApplication set it
        // from the application context.
        SessionManager.setSource(DatabaseSource.get(this));
    }

    private void initDensity() {
        DensityHelper.setDensity(this.getResources().getDisplayMetrics().density);
    }

    @Override
    @SuppressLint({"InlinedApi"})
    protected void sendDeviceInfo() {
        this.searchBox = (EditText)this.findViewById(R.id.search_bar_editText);
        this.searchBox.setTypeface(Typeface.createFromAsset(this.getAssets(), "BYekan.ttf"));
        this.inputManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        this.mapView = (NeshanMapView)this.findViewById(R.id.map);
        this.mapView.setOnTouchListener(this.touchListener);
        DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close));
        // One listener serves every button below. btnRoutingTraffic, looked up here, is passed to
        // it and may be null, so its own click listener is set only when the view is found.
        MenuClickListener menuClickListener = new MenuClickListener(this, drawerLayout, findViewById(R.id.btnRoutingTraffic));
        findViewById(R.id.setting_header_layout2).setOnClickListener(menuClickListener);
        findViewById(R.id.search_bar_nearby_ico).setOnClickListener(menuClickListener);
        ((ImageButton)findViewById(R.id.map_newnearby)).setOnClickListener(menuClickListener);
        findViewById(R.id.search_bar_navigation_ico).setOnClickListener(menuClickListener);
        // overlayView is a base-class field, assigned here before super.sendDeviceInfo runs at the
        // end.
        this.overlayView = this.findViewById(R.id.btnGPS);
        this.overlayView.setOnClickListener(menuClickListener);
        this.findViewById(R.id.seeeee).setOnClickListener(menuClickListener);
        if (findViewById(R.id.btnRoutingTraffic) != null) {
            findViewById(R.id.btnRoutingTraffic).setOnClickListener(menuClickListener);
        }

        this.findViewById(R.id.zenvevex).setOnClickListener(menuClickListener);
        ((TextView)this.findViewById(R.id.setting_header_title2)).setTypeface(Typeface.createFromAsset(this.getAssets(), "BYekan.ttf"));
        ImageButton navButton = (ImageButton)this.findViewById(R.id.map_show_navigation_btn);
        ImageView countBall = (ImageView)this.findViewById(R.id.setting_refresh_count);
        // Software layering is requested only from API 11, where setLayerType exists.
        if(Build.VERSION.SDK_INT >= 11) {
            countBall.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        countBall.setVisibility(View.INVISIBLE);
        ((ImageButton)this.findViewById(R.id.setting_refresh_ico)).setOnClickListener(menuClickListener);
        ScreenHelper.applyAlpha(this.findViewById(R.id.search_bar_parent1), 1.0F);
        navButton.setOnClickListener(menuClickListener);
        super.sendDeviceInfo();
    }

    @Override
    public void refreshOverlays() {
        // Removes every layer from the overlay manager.
        this.overlayManager.clearLayers();
    }

    @Override
    protected void loadOverlays() throws IOException {
        // The refresh period preference is a string parsed to int, with a default of 120000; a
        // non-numeric value throws here, outside the try.
        TrafficLayer t = TrafficLayer.create(this, Integer.valueOf(this.preferences.getString("refresh_preiod", "120000")).intValue());
        try {
            // A failure while adding or starting the traffic layer is only printed, so the camera
            // and parking layers are still added.
            this.overlayManager.addLayer(t, "__traffic", true);
            t.start();
            this.layerManager.setPriority(140);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.overlayManager.addLayer(new CameraLayer(this, this.getResources().getDrawable(R.drawable.camera_red)), "camera", true);
        ParkingLayer pl = new ParkingLayer(this, this.mapView);
        this.overlayManager.addLayer(pl, "parking", true);
        pl.start();
        this.layerManager.setPriority(40);
        this.layerManager.setPriority(20);
    }
}
