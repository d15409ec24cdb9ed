/*
 * Runs the main map screen. It wires header and footer buttons to search, nearby, routing and the
 * two drawers, and keeps a stack of overlay fragments above the map fragment. pushFragment,
 * popFragment, showFragment and clearFragmentStack change fragmentStack, and they hide or restore
 * the map controls, header and footer as the stack grows or empties. The show*Detail methods build
 * a Bundle tagged by a "BST" string and either push a new FloatBottomSheetFragment or hand the
 * Bundle to an existing one, behind the shared transitioning flag. Lifecycle callbacks start and
 * stop services, sensors, receivers and a network callback, and incoming intents and activity
 * results are routed to fragments and detail sheets.
 */
package org.zenvevex.neshan.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapRange;
import com.google.android.material.snackbar.Snackbar;
import com.vividsolutions.jts.geom.Geometry;

import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.GuideLifecycleCallbacks;
import app.util.InputDialog;
import app.util.NavigatorServiceUtils;
import app.util.PluginManager;
import app.util.RouteCache;
import app.util.WhatsNewDialog;

import app.feature.BusLine;
import app.feature.MapFeature;

import app.layers.MapLayerManager;

import app.model.Feature;

import app.model2.CemeteryRecord;

import app.notification.NotificationStore;

import app.data.LayerStyles;
import app.data.saved.JobManager;

import app.session.ProfileFetcher;

import app.ui.base.BaseActivity;
import app.ui.base.BaseFragment;

import app.map.geo.Screen;
import app.map.geo.ShakeDetector;

import app.util2.FontManager;
import app.util2.MapLayers;
import app.util2.NearbyPointFinder;
import app.util2.Preferences;
import app.util2.StringUtils;

import app.bottomsheet.FloatBottomSheetFragment;
import app.bottomsheet.MessageFragment;
import app.bottomsheet.NavigatorFragment;
import app.bottomsheet.NearbyFragment;

import com.luckycatlabs.sunrisesunset.dto.Location;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import app.command.CacheStore;

import app.map.MapCenter;

import args.FragmentArgs;

import database.DatabaseHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashadNew.FormActivity;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFragment;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.odmatrix.CoreService;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.services.PingService;

public class MainActivity2 extends BaseActivity {
    /**
     * Guard shared by the show*Detail methods and showPersonWhereIs. Each one returns at once
     * while this is true and sets it before building its Bundle, so a second tap cannot open a
     * second sheet on top of the first.
     */
    public boolean transitioning = false;
    public static boolean firstRun = false;
    /**
     * When true, onBackPressed ignores the press entirely and does not even update the routing
     * buttons.
     */
    public boolean closing = false;
    public RightDrawerFragment4 rightDrawerFragment;
    public View rightMenuView, headerView, notificationView;
    public LayerItem currentLayer;
    public BroadcastReceiver connectivityReceiver;
    public DrawerLayout drawerLayout;
    public ImageButton menuButton, voiceSearchButton;
    public TextView searchText, nearbyText, rightMenuText, publicTransportText;
    public View nearbyView, routingView, navigatorView, publicTransportView, footerView;
    public boolean promptShown = false;
    public FloatMapFragment mapFragment;
    /**
     * Set at the end of clearFragmentStack and reset at the end of pushFragment. While it is true,
     * pushFragment skips its tag-based cleanup, so the clear-then-push in showFragment does not
     * clear a second time. A clear with no push after it (resetToMap) leaves it true until the
     * next push.
     */
    public boolean clearingStack = false;
    /**
     * Overlay fragments in the order they were added to R.id.flOver. The top entry is the one the
     * user sees; lower entries are hidden, not removed, when another is pushed. Created in
     * initViews, so anything that touches it must run after that.
     */
    public Stack<Fragment> fragmentStack;
    /**
     * Time of the first back press in the double-press-to-exit window that onBackPressed checks
     * against 2500 ms.
     */
    public long lastBackPressTime;
    public Toast exitToast;
    /**
     * Set by onActivityResult for request codes 5100 and 8035, then consumed once in onResume,
     * which clears them before posting the delayed display.
     */
    public boolean hasPendingPoint = false, hasPendingPerson;
    public int pendingPointId, pendingPlayerId;
    public String pendingPersonTitle;
    public SensorManager sensorManager;
    public Sensor sensor;
    public ShakeDetector orientationListener;
    public View loadingView;
    /**
     * Set in initData when the routing_types array is empty. From then on updateRoutingVisibility
     * leaves the routing and navigator buttons as they are, so the hidden routing button stays
     * hidden.
     */
    public boolean routingDisabled = false;
    /**
     * Kept so that onDestroy can unregister the same callback object that registerNetworkCallback
     * passed to the ConnectivityManager.
     */
    private ConnectivityManager.NetworkCallback networkCallback;


    /**
     * Map touch listener installed after the last overlay is closed by back navigation. Returning
     * false lets the map view still handle the touch itself; the only side effect is dropping any
     * recentering the map fragment still had pending.
     */
    private boolean onMapTouchBottomSheet(View v, MotionEvent event) {
        getMapFragment().clearCenterPending();
        return false;
    }

    /**
     * Opens text search. showFragment clears the whole overlay stack first, so search always
     * starts from the bare map.
     */
    private void onSearchClick(View v) {
        showFragment(new SearchFragment(), FragmentArgs.searchArgs(), "search");
    }

    /**
     * Same SearchFragment as the text search, but its arguments carry the voice flag set to true.
     */
    private void onVoiceSearchClick(View v) {
        showFragment(new SearchFragment(), FragmentArgs.voiceSearchArgs(true), "search");
    }

    /**
     * Both nearby buttons open NearbyFragment at the current map focus, not at the user's
     * location. stacked is false, so the stack is cleared first; publicTransport stays false here.
     */
    private void onNearbyClick(View v) {
        showNearby(getMapView().getFocusPos(), false, false);
    }

    /**
     * Same path as the nearby button, with publicTransport set to true in the fragment arguments.
     */
    private void onPublicTransportClick(View v) {
        showNearby(getMapView().getFocusPos(), false, true);
    }

    /**
     * Installed when a CLOSE_ROUTING intent is handled. It behaves like the other touch listeners:
     * it clears the pending recenter and lets the touch through.
     */
    private boolean onMapTouchRoutingClosed(View v, MotionEvent event) {
        getMapFragment().clearCenterPending();
        return false;
    }

    /**
     * Installed by resetToMap. Like the other two listeners, it returns false so map gestures keep
     * working.
     */
    private boolean onMapTouchReset(View v, MotionEvent event) {
        getMapFragment().clearCenterPending();
        return false;
    }

    /**
     * Refreshes the routing and navigator buttons, then opens routing with no start, end or
     * titles. All three flags are false, so a running navigator is not stopped.
     */
    private void onRoutingClick(View v) {
        updateRoutingVisibility();
        openRouting(null, null, null, null, false, false, false);
    }

    /**
     * Posted 600 ms after an OPEN_NAVIGATOR intent arrives. It opens the same empty routing view
     * as the routing button.
     */
    private void openNavigator() {
        updateRoutingVisibility();
        openRouting(null, null, null, null, false, false, false);
    }

    private void openRightDrawer(View v) {
        // Base URLs are refreshed each time a drawer is opened, before the drawer appears.
        NeshanApplication.fetchBaseUrls(getApplicationContext());
        drawerLayout.openDrawer(Gravity.RIGHT);
        // Opening one drawer closes the other, so at most one drawer is open after either click
        // handler.
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void openLeftDrawer(View v) {
        NeshanApplication.fetchBaseUrls(getApplicationContext());
        drawerLayout.openDrawer(Gravity.LEFT);
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps both drawers shut and ignores swipe gestures; hideMapControls
     * uses it while an overlay is shown.
     */
    public final void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public final void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Runs on a plain Thread started from startBackgroundJobs; it only asks for location
     * permission.
     */
    private void showPermissionRequest() {
        AppUtils.requestLocationPermission(MainActivity2.this);
    }

    /**
     * Called after the what's-new dialog closes, or directly when no dialog is needed, so the
     * permission request comes after that dialog.
     */
    private void showStartupDialog() {
        AppUtils.requestLocationPermission(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Layers are initialised before super.onCreate when the application has no layer list or
        // its first entry is null. getCurrentLayer depends on entry 0 being present.
        if (((NeshanApplication) getApplicationContext()).getLayerItems() == null || ((NeshanApplication) getApplicationContext()).getLayerItems().get(0) == null)
            ((NeshanApplication) getApplicationContext()).initLayers();

        // A "KILL_ME" broadcast finishes this activity through killReceiver; onDestroy unregisters
        // the receiver.
        registerReceiver(killReceiver, new IntentFilter("KILL_ME"));

        // Started before super.onCreate and stopped in onDestroy, so the service lives as long as
        // this activity.
        CoreService.start(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.main_activity_2);
        drawerLayout = findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.ibLeftMenu);
        voiceSearchButton = findViewById(R.id.ibVoiceSearch);
        searchText = findViewById(R.id.tvSearch);
        nearbyText = findViewById(R.id.tvNearby);
        rightMenuText = findViewById(R.id.tvRightMenu);
        publicTransportText = findViewById(R.id.tvPublicTransport);
        nearbyView = findViewById(R.id.vNearby);
        routingView = findViewById(R.id.vRouting);
        navigatorView = findViewById(R.id.vNavigator);
        rightMenuView = findViewById(R.id.vRightMenu);
        publicTransportView = findViewById(R.id.vPublicTransport);
        headerView = findViewById(R.id.vHeader);
        footerView = findViewById(R.id.vFooter);
        loadingView = findViewById(R.id.vLoading);
        notificationView = findViewById(R.id.vNotification);
        // Receives the broadcasts that the network callback sends. It does nothing until
        // setMapFragment has stored a map fragment, because the map fragment shows the connection
        // state.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && getMapFragmentOf(MainActivity2.this) != null)
                    if (intent.getAction().equals("connectBroadcast"))
                        getMapFragmentOf(MainActivity2.this).updateConnectionStatus();
                    else if (intent.getAction().equals("disconnectBroadcast"))
                        getMapFragmentOf(MainActivity2.this).showConnectionStatus();
            }
        };
        // Only the two custom actions are listened for; onDestroy unregisters this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("connectBroadcast");
        filter.addAction("disconnectBroadcast");
        registerReceiver(connectivityReceiver, filter);

        fragmentStack = new Stack<>();
        // ConnectivityManager.registerNetworkCallback exists only from API 21, so older devices
        // rely on other senders of the connect and disconnect broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        }
    }

    /**
     * The action button is added only when onClickAction is non-null; with a null action the
     * snackbar has no button and actionBtnTitle is ignored. The text view is restyled to black,
     * light typeface, on a white background, and the action text uses the theme color.
     */
    public final void showSnackbar(final String message, String actionBtnTitle, final Runnable onClickAction) {
        Snackbar snackbar = Snackbar.make(drawerLayout, message, Snackbar.LENGTH_LONG);
        if (onClickAction != null) {
            snackbar.setAction(actionBtnTitle, v -> runOnClick(onClickAction, v));
        }
        snackbar.setActionTextColor(getResources().getColor(R.color.theme_color));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.WHITE);
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
        textView.setTextColor(Color.BLACK);
        snackbar.show();
    }

    /**
     * The view argument is unused; it exists only so a lambda can pass the clicked view along.
     */
    public static void runOnClick(Runnable runnable, View v) {
        runnable.run();
    }

    /**
     * Counts points with a player_id and compares the count with the last count stored in
     * preferences. A stored 0 is treated as the first run and only saves a baseline. Otherwise the
     * baseline moves only when the count has grown by 50 or more. For example, stored 120 and now
     * 175 gives 55: the snackbar reports 55 and 175 is stored with a timestamp. Stored 120 and now
     * 160 gives 40: nothing is written, so growth keeps adding up across runs.
     */
    private void notifyNewPoints() {
        try {
            Statement stmt = DatabaseHelper.getConnection(this).createStatement();
            ResultSet resp = stmt.executeQuery("SELECT count(*) from points WHERE player_id is not null");
            if (resp.next()) {


                final int count = resp.getInt(1);

                // Mode 0 is Context.MODE_PRIVATE; the same preferences file also holds
                // app_version, exitcount and the share-screen opt-out.
                final int lastCount = getSharedPreferences("NESHAN", 0).getInt("last_point_count", 0);

                final SharedPreferences.Editor editor = getSharedPreferences("NESHAN", 0).edit();

                // If the real count is 0, the stored baseline stays 0, so the next run again takes
                // the first-run branch.
                if (lastCount == 0) {
                    editor.putInt("last_point_count", count);
                    editor.apply();
                } else if (count - lastCount >= 50) {
                    editor.putInt("last_point_count", count);
                    editor.putLong("last_point_count_time", System.currentTimeMillis());
                    editor.apply();

                    // This runs on the worker thread started in checkPointCountLater, so
                    // showSnackbar is posted to the UI thread.
                    runOnUiThread(() -> showSnackbar(String.format(Locale.US, getString(R.string.new_points_message), count - lastCount), null, null));
                }
            }

        } catch (SQLException e) {
            // A database failure is only printed; no snackbar is shown and the stored baseline is
            // unchanged.
            e.printStackTrace();

        }

    }

    @Override
    public void initData() {
        // Startup sequence. The version check queues the what's-new or permission dialog, sensors
        // are prepared, the launch intent is handled, startup screens are shown, and the
        // background checks are started.
        checkAppVersion();
        initSensors();

        // The launch intent goes through the same handleIntent as intents delivered later through
        // onNewIntent.
        handleIntent(getIntent());

        ActivityLauncher.showStartupScreens(this, true);

        checkPointCountLater();

        PluginManager.refreshPluginsAsync(this, null);

        // Uses THREAD_POOL_EXECUTOR so this task does not wait behind other AsyncTasks on the
        // default serial executor.
        new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // An empty routing_types resource turns routing off for this activity: the routing button
        // is hidden and routingDisabled stops updateRoutingVisibility from showing it again.
        TypedArray routingTypes = getResources().obtainTypedArray(R.array.routing_types);
        if(routingTypes.length() == 0){
            routingView.setVisibility(View.GONE);
            routingDisabled = true;
        }
        // TypedArray instances must be recycled after use, so the length is read before recycle.
        routingTypes.recycle();

        applyNightMode();
    }

    /**
     * Writes the navigator's nightMode preference from today's sunrise and sunset at the default
     * map center, in a fixed GMT+3:30 zone. While the navigator is running, the stored value is
     * left unchanged.
     */
    public final void applyNightMode() {
        if (!NavigatorServiceUtils.isNavigatorRunning(MainActivity2.this)) {
            // MapCenter.DEFAULT_POSITION is in map projection. Location takes latitude first, so Y
            // comes before X.
            MapPos pos = (MapView.webMercatorProjection.toWgs84(MapCenter.DEFAULT_POSITION));
            Location coordinates = new Location(pos.getY(), pos.getX());
            SunriseSunsetCalculator sunTimes = new SunriseSunsetCalculator(coordinates, TimeZone.getTimeZone("GMT+3:30"));
            Calendar todayCalendar = Calendar.getInstance();
            Calendar sunriseCalendar = sunTimes.getOfficialSunriseCalendarForDate(todayCalendar);
            Calendar sunsetCalendar = sunTimes.getOfficialSunsetCalendarForDate(todayCalendar);
            // night mode before sunrise or after sunset
            boolean nightMode = !todayCalendar.after(sunriseCalendar) || !todayCalendar.before(sunsetCalendar);
            Preferences.getInstance(MainActivity2.this).putBoolean(Screen.Navigator, "nightMode", nightMode);
        }
    }

    /**
     * The accelerometer listener is only built here. onResume registers it with the sensor manager
     * and onPause unregisters it, so shake detection runs only while the activity is in the
     * foreground.
     */
    public final void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationListener = new ShakeDetector();
        orientationListener.setListener(this::onGestureState);
    }

    /**
     * Skips the count when the last snackbar was less than 6*60*60*1000 = 21,600,000 ms (six
     * hours) ago. The timestamp is written only when a snackbar is shown, so until then the count
     * runs on every startup.
     */
    public final void checkPointCountLater() {
        long lastPointCountTime = getSharedPreferences("NESHAN", 0).getLong("last_point_count_time", 0);
        if (System.currentTimeMillis() - lastPointCountTime < 6 * 60 * 60 * 1000) return;

        // The database query runs on a new thread; notifyNewPoints moves the snackbar back to the
        // UI thread itself.
        new Thread(() -> notifyNewPoints()).start();
    }

    /**
     * Called by the ShakeDetector. Only state 2 acts, and only when the shake setting is on and no
     * overlay fragment is open. It then vibrates for 50 ms and opens nearby at the map focus.
     */
    private void onGestureState(int state) {
        if (SettingsActivity.isNearShakeEnabled(getBaseContext()) && fragmentStack.size() == 0)
            if (state == 2) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
                showNearby(getMapView().getFocusPos(), false, false);
            }
    }

    /**
     * Shows the what's-new dialog when the stored version code is older than the current one,
     * then stores the current version code.
     */
    public final void checkAppVersion() {
        SharedPreferences sharedPreferences = getSharedPreferences("NESHAN", 0);
        int versionCode = sharedPreferences.getInt("app_version", 0);
        // A missing value reads as 0, so a fresh install also gets the what's-new dialog. The
        // permission request runs after the dialog instead of alongside it.
        if (versionCode < 53009) {
            WhatsNewDialog.show(this, versionCode, () -> showStartupDialog());
        } else {
            showStartupDialog();
        }
        // 53009 is written right after the check, so the dialog appears once per upgrade.
        // onActivityResult request code 1 runs the whole check again.
        sharedPreferences
                .edit()
                .putInt("app_version", 53009)
                .apply();
    }

    @Override
    public void initListeners() {
        // mutate gives each drawable its own state, so the tint does not spread to other views
        // that share the same drawable resource.
        menuButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        voiceSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // getCompoundDrawables returns start/left, top, end/right and bottom in that order. The
        // search field tints its right-hand icon; the three footer labels tint their top icons.
        searchText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        nearbyText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        publicTransportText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        rightMenuText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);

        // Lock followed by unlock leaves the drawers unlocked, the same state resetMapState sets
        // when the overlay stack is cleared.
        lockDrawer();
        unlockDrawer();
    }

    @Override
    public void initObservers() {
        routingView.setOnClickListener(this::onRoutingClick);
        // The navigator button shares the routing click handler, so both open the same empty
        // routing view.
        navigatorView.setOnClickListener(this::onRoutingClick);
        searchText.setOnClickListener(this::onSearchClick);
        nearbyView.setOnClickListener(this::onNearbyClick);
        rightMenuView.setOnClickListener(this::openRightDrawer);
        menuButton.setOnClickListener(this::openLeftDrawer);
        voiceSearchButton.setOnClickListener(this::onVoiceSearchClick);
        publicTransportView.setOnClickListener(this::onPublicTransportClick);
    }

    /**
     * Returns true when the press was used here; false sends onBackPressed on to close drawers or
     * exit. The top BaseFragment can veto first. A hidden top fragment is shown again. With two or
     * more, the top is popped and the next one revealed, so [Search, Detail] becomes [Search].
     * With exactly one, everything returns to the bare map.
     */
    public boolean handleBackNavigation() {
        Fragment lastFragment = getTopFragment();
        if (lastFragment instanceof BaseFragment) {
            // A BaseFragment can veto back. Its allowsBackNavigation false swallows the press.
            if (!((BaseFragment) lastFragment).allowsBackNavigation()) {
                return true;
            }
        }

        if (lastFragment != null && fragmentStack.size() > 0 && lastFragment.isHidden()) {
            showHiddenFragment(lastFragment);
            return true;
        }

        if (lastFragment != null && fragmentStack.size() > 1) {
            popFragment(lastFragment);
            showHiddenFragment(getTopFragment());
            return true;
        } else if (fragmentStack.size() == 1) {
            // resetToMap clears the stack and sets its own touch listener; the bottom-sheet
            // listener set below then replaces it.
            resetToMap();
            if (getMapFragment() != null) {
                if (getMapFragment().getTrackingController() != null) {
                    if (getMapFragment().getTrackingController().isActive())
                        getMapFragment().getTrackingController().deactivate();
                }
                getMapView().setOnTouchListener(this::onMapTouchBottomSheet);
            }
            return true;
        } else
            return false;
    }

    /**
     * Network changes are turned into the local "connectBroadcast" and "disconnectBroadcast"
     * intents that connectivityReceiver handles.
     */
    public final void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        // A network being available does not mean it is online. If the ping check
                        // fails, the ping service is started instead of reporting a connection.
                        // Any exception from the check is swallowed, so the callback keeps
                        // working.
                        if (AppUtils.isPingOnline(getBaseContext()))
                            sendBroadcast(new Intent("connectBroadcast"));
                        else
                            ActivityLauncher.startPingService(getBaseContext());
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onLost(Network network) {
                    sendBroadcast(new Intent("disconnectBroadcast"));
                }
            });
    }

    /**
     * Pops every overlay, each removal in its own transaction, then clears POIs, route, accuracy
     * circle and polygon from the map and restores the map controls and drawers. clearingStack is
     * set afterwards, so the next pushFragment skips its tag cleanup.
     */
    public void clearFragmentStack() {
        while (!fragmentStack.isEmpty()) {
            popFragment(fragmentStack.peek());
        }
        clearingStack = true;
        getMapFragment().clearPoiLayer();
        getMapFragment().clearPois();
        getMapFragment().clearRoute();
        getMapFragment().clearAccuracy();
        getMapFragment().clearPolygon();
        resetMapState();
    }

    /**
     * Callers pass the top fragment. The transaction removes the argument while the stack pops its
     * top entry, so the two agree only when they are the same fragment. A null argument leaves the
     * stack unchanged.
     */
    public void popFragment(Fragment lastFragment) {
        if (lastFragment == null)
            return;
        getSupportFragmentManager()
                .beginTransaction()
                .remove(lastFragment)
                .commit();
        fragmentStack.pop();
    }

    /**
     * Does nothing while a NavigatorFragment is on top. Otherwise it makes room first: a new
     * bottom sheet removes existing sheets, and any other fragment whose tag is already registered
     * clears the whole stack. Then it hides every stacked fragment, adds the new one over the map
     * and hides the map controls.
     */
    public void pushFragment(final Fragment fragment, final Bundle bundle, final String tag) {
        if ((getTopFragment() instanceof NavigatorFragment))
            return;
        if (!clearingStack) {
            if (fragment instanceof FloatBottomSheetFragment)
                removeMetroFragments(tag);
            else {
                Fragment tmp_fr = getSupportFragmentManager().findFragmentByTag(tag);
                if (tmp_fr != null)
                    clearFragmentStack();
            }
        }
        if (bundle != null)
            fragment.setArguments(bundle);
        // detachFragment shows the header and footer for each hidden fragment; hideMapControls
        // runs after this loop, so they end up hidden.
        for (int i = 0; i < fragmentStack.size(); i++) {
            Fragment f = fragmentStack.get(i);
            detachFragment(f);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.flOver, fragment, tag)
                .commit();
        fragmentStack.push(fragment);
        hideMapControls();
        // The loading view is shown on every push and is hidden only through hideLoading.
        showLoading();
        clearingStack = false;
    }

    /**
     * Removes each FloatBottomSheetFragment from both the fragment manager and the stack, and
     * clears the route, POI layer and accuracy circle for each. When the incoming tag is
     * "showBusDetail", the searched POIs and polygon stay on the map.
     */
    public void removeMetroFragments(final String tag) {
        for (int i = 0; i < fragmentStack.size(); i++) {
            Fragment f = fragmentStack.get(i);
            if (f instanceof FloatBottomSheetFragment) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(f)
                        .commit();
                getMapFragment().clearPoiLayer();
                getMapFragment().clearRoute();
                getMapFragment().clearAccuracy();
                if (!tag.equals("showBusDetail")) {
                    getMapFragment().clearPois();
                    getMapFragment().clearPolygon();
                }
                fragmentStack.remove(i);
            }
        }
    }

    /**
     * hide keeps the fragment and its state in the fragment manager, so showHiddenFragment can
     * bring it back without rebuilding it.
     */
    public final void detachFragment(Fragment f) {
        if (f == null)
            return;
        getSupportFragmentManager()
                .beginTransaction()
                .hide(f)
                .commit();
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * A bottom sheet on top stays visible unless force is true; other top fragments are always
     * hidden.
     */
    public void detachTopFragment(boolean force) {
        Fragment fragment = getTopFragment();
        if (force || !(fragment instanceof FloatBottomSheetFragment)) {
            detachFragment(fragment);
        }
    }

    /**
     * Hides the map controls again, because the shown fragment covers the map.
     */
    public void showHiddenFragment(Fragment f) {
        if (f == null)
            return;
        getSupportFragmentManager()
                .beginTransaction()
                .show(f)
                .commit();
        hideMapControls();
    }

    public int getFragmentCount() {
        return fragmentStack.size();
    }

    /**
     * Returns null on an empty stack, which many callers use as the "only the map is showing"
     * case.
     */
    public Fragment getTopFragment() {
        return fragmentStack.isEmpty() ? null : fragmentStack.peek();
    }

    /**
     * True when no overlay is open or the top one is hidden. A visible bottom sheet still counts
     * as map-visible while it has a sheet that is not expanded. Any other visible top fragment
     * returns false.
     */
    public boolean isMapVisible() {
        Fragment fragment = getTopFragment();
        if (fragment != null && !fragment.isHidden()) {
            if (fragment instanceof FloatBottomSheetFragment) {
                FloatBottomSheetFragment sheetFragment = (FloatBottomSheetFragment) fragment;
                if (sheetFragment.getBottomSheet() != null && !sheetFragment.getBottomSheet().isExpanded()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Detail pattern used by the show* methods below. "BST" names the detail kind for
     * FloatBottomSheetFragment. If a fragment with the same tag is already registered, its
     * dispatchDetail receives the new Bundle instead of a second sheet being pushed.
     */
    public void showRoadDetailByNode(MapFeature feature) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showRoadDetailByNode");
            bundle.putDouble("x", feature.getPosition().getX());
            bundle.putDouble("y", feature.getPosition().getY());
            bundle.putString("title", feature.getDisplayTitle());
            bundle.putString("type", feature.getIconName());
            bundle.putFloat("zoom", feature.getIconSize());
            // The tag "showRoadDetail" is shared with showRoadDetailByPos, so a road picked either
            // way reuses one sheet.
            Fragment f = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showRoadDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    /**
     * With only a position known, title and type are empty strings and zoom is 0, so the Bundle
     * has the same keys as the by-node version.
     */
    public void showRoadDetailByPos(MapPos p) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showRoadDetailByPos");
            bundle.putDouble("x", p.getX());
            bundle.putDouble("y", p.getY());
            bundle.putString("title", "");
            bundle.putString("type", "");
            bundle.putFloat("zoom", 0F);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showRoadDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    /**
     * Static accessors that inner classes and the connectivity receiver use to reach instance
     * state.
     */
    public static FloatMapFragment getMapFragmentOf(MainActivity2 a) {
        return a.mapFragment;
    }

    public static Stack getFragmentStackOf(MainActivity2 a) {
        return a.fragmentStack;
    }

    public static void showSnackbarFrom(MainActivity2 a, String message, String actionBtnTitle, Runnable action) {
        a.showSnackbar(message, actionBtnTitle, action);
    }

    /**
     * Because the tag is "showBusDetail", pushing this sheet makes removeMetroFragments keep the
     * searched POIs and polygon on the map.
     */
    public void showBusDetail(int busNumber, long lineId, boolean isAccessibility, MapPos position) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showBusDetail");
            bundle.putInt("busId", busNumber);
            bundle.putLong("lineId", lineId);
            bundle.putBoolean("is_accessibility", isAccessibility);
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
            Fragment f = getSupportFragmentManager().findFragmentByTag("showBusDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showBusDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showBusStationDetail(int id) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showBusStationDetail");
            bundle.putInt("sid", id);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showBusStationDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showBusStationDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showMetroLineDetail(int lineNumber) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showMetroLineDetail");
            bundle.putInt("lineNumber", lineNumber);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showMetroLineDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showMetroLineDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showMetroStationDetail(int id) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showMetroStationDetail");
            bundle.putInt("stationId", id);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showMetroStationDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showMetroStationDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showTaxiDetail(int tid) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showTaxiDetail");
            bundle.putInt("tid", tid);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showTaxiDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showTaxiDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showCameraDetail(int id, String gpsTitle, MapPos p) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showCameraDetail");
            bundle.putString("title", gpsTitle);
            bundle.putInt("cam_id", id);
            bundle.putDouble("x", p.getX());
            bundle.putDouble("y", p.getY());
            Fragment f = getSupportFragmentManager().findFragmentByTag("showCameraDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showCameraDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showCultureEventDetail(int id, MapPos p, String name, String info, String category, String time,
                                       String address) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showCultureEventDetail");
            bundle.putInt("event_id", id);
            bundle.putDouble("x", p.getX());
            bundle.putDouble("y", p.getY());
            bundle.putString("name", name);
            bundle.putString("description", info);
            bundle.putString("unit", category);
            bundle.putString("date", time);
            bundle.putString("link", address);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showCultureEventDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showCultureEventDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    /**
     * Detail lines are added only for non-empty name, father name and burial date fields; the
     * block, row and plot line is always added. Unlike the other detail methods, the position goes
     * into "x" and "y" as strings taken from getLat and getLng.
     */
    public void showGraveDetail(CemeteryRecord record) {
        if (!transitioning) {
            transitioning = true;
            ArrayList<String> detailList = new ArrayList<>();

            if (!TextUtils.isEmpty(record.getFirstName()))
                detailList.add(getResources().getString(R.string.first_name_info, record.getFirstName()));
            if (!TextUtils.isEmpty(record.getLastName()))
                detailList.add(getResources().getString(R.string.last_name_info, record.getLastName()));
            if (!TextUtils.isEmpty(record.getFatherName()))
                detailList.add(getResources().getString(R.string.father_name_info, record.getFatherName()));
            if (!TextUtils.isEmpty(record.getDafnDate()))
                detailList.add(getResources().getString(R.string.dafn_date_info, record.getDafnDate()));
            detailList.add(getResources().getString(R.string.block_row_plot_info, record.getBlock(), record.getRow(), record.getPlot()));

            Bundle bundle = new Bundle();
            bundle.putString("BST", "showGraveDetail");
            bundle.putInt("point_id", record.getDeadId());
            bundle.putString("title", record.getFullName());
            bundle.putString("desc", record.getDafnDate());
            bundle.putString("x", record.getLat());
            bundle.putString("y", record.getLng());
            bundle.putString("type", "empty");
            bundle.putStringArrayList("details", detailList);
            bundle.putBoolean("showIcon", true);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showGraveDetail");
            // A new sheet is pushed also when the top of the stack is not a bottom sheet, for
            // example when the grave sheet sits hidden under another fragment.
            if (f == null || !(getTopFragment() instanceof FloatBottomSheetFragment))
                pushFragment(new FloatBottomSheetFragment(), bundle, "showGraveDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showEventDetail(String title, String address, int imageId, MapPos p) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showEventDetail");
            bundle.putString("title", title);
            bundle.putString("description", address);
            bundle.putInt("icon", imageId);
            bundle.putDouble("x", p.getX());
            bundle.putDouble("y", p.getY());
            Fragment f = getSupportFragmentManager().findFragmentByTag("showEventDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showEventDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    /**
     * Only the tapped position is passed; the measuring itself happens in the sheet.
     */
    public void showMeasure(MapPos p) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showMeasure");
            bundle.putDouble("x", p.getX());
            bundle.putDouble("y", p.getY());
            Fragment f = getSupportFragmentManager().findFragmentByTag("showMeasure");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showMeasure");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public FloatMapFragment getMapFragment() {
        return mapFragment;
    }

    public MapView getMapView() {
        // Goes through getMapFragment, so it needs setMapFragment to have been called first.
        return getMapFragment().getMap();
    }

    /**
     * Not behind the transitioning guard. A MessageFragment is not a bottom sheet, so pushing it
     * clears the whole stack if a "message" fragment is still registered.
     */
    public void showMessage(String message, String iconName, int colorId) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("iconName", iconName);
        bundle.putInt("colorId", colorId);
        pushFragment(new MessageFragment(), bundle, "message");
    }

    public void setMapFragment(FloatMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public void checkNearbyPoints(MapPos pos) {
        // The snackbar decision happens in NearbyPointsTask.onPostExecute on the UI thread.
        new NearbyPointsTask(this, pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Everything registered in onCreate and initViews is released here. killReceiver is
        // unregistered unconditionally because onCreate always registers it.
        super.onDestroy();
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        if (networkCallback != null)
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        MapLayerManager.reset();
        unregisterReceiver(killReceiver);
        CoreService.stop(this);
    }

    @Override
    public void onPause() {
        // Stops the two services that onResume starts and stops the shake listener, so background
        // jobs and sensor use run only while the activity is in front.
        super.onPause();
        stopService(new Intent(MainActivity2.this, JobSendingService.class));
        stopService(new Intent(MainActivity2.this, PackHandlerService.class));
        sensorManager.unregisterListener(orientationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundJobs();
        // Each flag is cleared before its display is posted 1000 ms later, so a second resume does
        // not show the same point or person twice.
        if (hasPendingPoint) {
            hasPendingPoint = false;
            new Handler().postDelayed(this::showPendingPoint, 1000);
        }
        if (hasPendingPerson) {
            hasPendingPerson = false;
            new Handler().postDelayed(this::showPendingPerson, 1000);
        }
        sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_UI);
        // The unread count is read again on each resume, so the badge follows notifications read
        // elsewhere.
        notificationView.setVisibility(new NotificationStore(this).countUnread() > 0 ? View.VISIBLE : View.GONE);
        updateRoutingVisibility();
    }

    public final void startBackgroundJobs() {
        // a feedback form kept for later goes out on Wi-Fi, on every start as on the old main screen
        new Thread(() -> FormActivity.sendPendingForm(this)).start();
        // Both services are started on every resume, before the once-a-minute throttle below.
        startService(new Intent(MainActivity2.this, JobSendingService.class));
        startService(new Intent(MainActivity2.this, PackHandlerService.class));
        SharedPreferences sharedPreferences = getSharedPreferences("JOBS", Context.MODE_PRIVATE);
        // run at most once a minute
        if (System.currentTimeMillis() - sharedPreferences.getLong("last-run", 0) < 60000)
            return;
        sharedPreferences.edit().putLong("last-run", System.currentTimeMillis()).apply();

        ProfileFetcher.create(this).fetch();

        ActivityLauncher.startUserInfoService(this, true);
        new Thread(this::showPermissionRequest).start();
    }

    /**
     * When srp is null, both keys are written as 0, so the sheet always finds "srx" and "sry".
     */
    public void showBusLineDetail(long lineNumber, String lineTitle, MapPos srp) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showBusLineDetail");
            bundle.putLong("bid", lineNumber);
            bundle.putString("ln", lineTitle);
            if (srp != null) {
                bundle.putDouble("srx", srp.getX());
                bundle.putDouble("sry", srp.getY());
            } else {
                bundle.putDouble("srx", 0);
                bundle.putDouble("sry", 0);
            }
            Fragment f = getSupportFragmentManager().findFragmentByTag("showBusLineDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showBusLineDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void setCurrentLayer(LayerItem currentLayer) {
        this.currentLayer = currentLayer;
    }

    public LayerItem getCurrentLayer() {
        // Falls back lazily to the application's first layer item; onCreate makes sure the list
        // has an entry there.
        if (this.currentLayer == null) this.currentLayer = (LayerItem) ((NeshanApplication) this.getApplication()).getLayerItems().get(0);
        return this.currentLayer;
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // "SHOW_USER_LAYER" only adds a user layer for the given player_id (0 if missing); every
        // other intent goes through handleIntent.
        if ("SHOW_USER_LAYER".equals(intent.getAction())) {
            getMapFragment().addUserLayer(intent.getExtras().getInt("player_id", 0));
        } else
            handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int r, int resultCode, Intent intent) {
        // Each result is forwarded to every stacked fragment from bottom to top. Only RESULT_OK is
        // then handled by request code below.
        updateRoutingVisibility();
        super.onActivityResult(r, resultCode, intent);
        for (int i = 0; i < fragmentStack.size(); i++)
            fragmentStack.get(i).onActivityResult(r, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (r) {
                case 1:
                    checkAppVersion();
                    break;
                case 2:
                    // Reloads the returned layer and checks for nearby points at the returned x
                    // and y, both on the thread pool.
                    new LayerLoadTask(intent.getExtras().getInt("layer_id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    new NearbyPointsTask(this, new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y"))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 5000:
                    // Example: min 5, max 18, overZoom 20 with over-zoom enabled gives the range 5
                    // to 20. With overZoom 0 or 18, or the setting off, the range is 5 to 18, and
                    // a current zoom of 19 is moved back to 18, with 0.5f passed as the third
                    // argument.
                    if (currentLayer.overZoom != 0 && currentLayer.overZoom != currentLayer.maxZoom && SettingsActivity.isMapOverZoomEnabled(this))
                        getMapView().getOptions().setZoomRange(new MapRange(currentLayer.minZoom, currentLayer.overZoom));
                    else {
                        getMapView().getOptions().setZoomRange(new MapRange(currentLayer.minZoom, currentLayer.maxZoom));
                        if (getMapView().getZoom() > currentLayer.maxZoom)
                            getMapView().setFocusAndZoom(getMapView().getFocusPos(), currentLayer.maxZoom, 0.5f);
                    }
                    break;
                case 5050:
                    // The result carries WGS84 degrees. MapPos takes x = longitude and y =
                    // latitude before the position is projected into the map's web-mercator space.
                    showRoadDetailByPos(MapView.webMercatorProjection.fromWgs84(new MapPos(intent.getExtras().getDouble("lng"), intent.getExtras().getDouble("lat"))));
                    break;
                case 5100:
                    hasPendingPoint = true;
                    pendingPointId = intent.getExtras().getInt("pointId", 0);
                    break;
                case 8035:
                    hasPendingPerson = true;
                    pendingPersonTitle = intent.getExtras().getString("title");
                    pendingPlayerId = intent.getExtras().getInt("playerId");
                    break;
                default:
                    super.onActivityResult(r, resultCode, intent);
                    break;
            }
        }
    }

    /**
     * Action-based handling runs first, then a separate "action" extra is checked, so one intent
     * can trigger both. http, https and geo views are handed to the map fragment's delayed
     * routing; the app's own schemes open a message dialog.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null)
            return;
        if (StringUtils.isNotEmpty(intent.getAction())) {
            if (intent.getAction().equals("ACTION_COMMAND")) {
                CacheStore.getInstance(this).handleNotificationTap(this);
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                if (intent.getScheme().equals("http") || intent.getScheme().equals("https") || intent.getScheme().equals("geo")) {
                    getMapFragment().delayRouting(intent);
                } else if (intent.getScheme().equals("neshan") || intent.getScheme().equals(getResources().getString(R.string.scheme_handle))) {
                    final Uri data = intent.getData();
                    showMessageDialog(data);
                }
            } else if (intent.getAction().equals("OPEN_NAVIGATOR")) {
                // Opening the navigator is delayed 600 ms.
                new Handler().postDelayed(this::openNavigator, 600);
            }
        }
        String action = intent.getStringExtra("action");
        if (StringUtils.isNotEmpty(action)) {
            switch (action) {
                case "showPerson":
                    // The person sheet is posted one second later; showPersonWhereIs then reads
                    // title and playerId from the same intent.
                    new Handler().postDelayed(() -> showPersonFromIntent(intent), 1000L);
                    break;
                case "showNotification":
                    ActivityLauncher.startNotificationActivity(this);
                    intent.hasExtra("OSID");
                    break;
                case "open":
                    String target = intent.getStringExtra("target");
                    // PointSubmissionActivity is started through ActivityLauncher with the entity
                    // list; PointErrorReviewActivity gets a copy of every extra on the incoming
                    // intent. Other targets start nothing.
                    if (StringUtils.isNotEmpty(target)) {
                        Intent do_intent = null;
                        if (target.equals("PointSubmissionActivity")) {
                            ArrayList<Integer> entities = intent.getIntegerArrayListExtra("entity_list");
                            ActivityLauncher.startPointSubmission(this, entities);
                        } else if (target.equals("PointErrorReviewActivity")) {
                            do_intent = new Intent(this, PointErrorReviewActivity.class);
                        }
                        if (do_intent != null) {
                            do_intent.putExtras(intent.getExtras());
                            startActivity(do_intent);
                        }
                    }
                    // The notification is marked read for every "open" action, even with an empty
                    // or unknown target; a missing id is passed as 0.
                    new NotificationStore(this).markReadByNotificationId(intent.getIntExtra("notification_id", 0));
                    break;
            }
        }
    }

    /**
     * Opens only for URIs whose "a" query parameter is "message". "t" becomes the title and "c"
     * the content; a missing parameter leaves that text view empty.
     */
    public final void showMessageDialog(Uri uri) {
        if ("message".equals(uri.getQueryParameter("a"))) {
            String title = uri.getQueryParameter("t");
            String content = uri.getQueryParameter("c");
            Dialog dialog = new Dialog(this);
            Window window = dialog.getWindow();
            if (window != null) {
                // Window.requestFeature must be called before content is added, which is why it
                // comes before setContentView.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_message_without_button);
            TextView titleView = dialog.findViewById(R.id.tvTitle);
            TextView contentView = dialog.findViewById(R.id.tvContent);
            titleView.setText(title);
            contentView.setText(content);
            titleView.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
            contentView.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
            dialog.show();
        }
    }

    private void showPersonFromIntent(Intent intent) {
        showPersonWhereIs(intent.getStringExtra("title"), intent.getIntExtra("playerId", 0));
    }

    public void showOnlinePointDetail(int id) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showOnlinePointDetail");
            bundle.putInt("point_id", id);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showOnlinePointDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showOnlinePointDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
            // Unlike showPointDetail, the view is recorded only after the sheet is pushed or
            // updated, inside the guard.
            new JobManager(getBaseContext()).viewPoint(id);
        }
    }

    public void showOnlineRealtimePointDetail(String id, String layerTable, String iconName, MapPos pos) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showOnlineRealtimePointDetail");
            bundle.putString("id", id);
            bundle.putString("layer_name", layerTable);
            bundle.putString("icon", iconName);
            bundle.putDouble("x", pos.getX());
            bundle.putDouble("y", pos.getY());
            Fragment f = getSupportFragmentManager().findFragmentByTag("showOnlineRealtimePointDetail");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showOnlineRealtimePointDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }


    }

    /**
     * The three public variants all route into dispatchIntentToFragment, differing only in the
     * excluded fragment class and the follow-up action.
     */
    public void dispatchIntent(Intent intent) {
        dispatchIntentToFragment(null, intent, null);
    }

    public void dispatchIntentThen(Intent intent, Runnable action) {
        dispatchIntentToFragment(null, intent, action);
    }

    public void dispatchIntentTo(String fragmentClassName, Intent intent) {
        dispatchIntentToFragment(fragmentClassName, intent, null);
    }


    /**
     * The intent first goes to the topmost non-null stacked fragment whose class name does not
     * match fragmentName, ignoring case. With [Routing, Sheet] and the sheet's class name given,
     * Routing receives it. A BaseFragment that returns false from handleIntent stops the
     * activity's own handling; true lets the switch below run.
     */
    public void dispatchIntentToFragment(String fragmentName, Intent intent, Runnable action) {
        Fragment fragment = null;
        // topmost non-null fragment whose class is not the excluded one
        for (int i = fragmentStack.size() - 1; i >= 0; --i) {
            Fragment f = fragmentStack.get(i);
            if (f == null || (fragmentName != null && f.getClass().getName().equalsIgnoreCase(fragmentName)))
                continue;
            fragment = f;
            break;
        }
        if (fragment instanceof BaseFragment)
            if (!(((BaseFragment) fragment).handleIntent(intent, action)))
                return;
        switch (intent.getAction()) {
            case "CLOSE_SEARCH":
                resetToMap();
                break;
            case "CLOSE_NAVIGATOR":
                resetToMap();
                break;
            // Closing routing also stops location tracking, since openRouting paused it.
            case "CLOSE_ROUTING":
                resetToMap();
                if (getMapFragment().getTrackingController().isActive())
                    getMapFragment().getTrackingController().deactivate();
                getMapView().setOnTouchListener(this::onMapTouchRoutingClosed);
                break;
            case "CLOSE_BOTTOM_SHEET":
                // Closing a bottom sheet behaves exactly like a back press, including the veto by
                // the top BaseFragment.
                handleBackNavigation();
                break;
            case "SELECT_POI":
                if (intent.getExtras() != null) {
                    MapFeature node = intent.getExtras().getParcelable("poiNode");
                    if (node != null) {
                        // Bus stations are made visible and focused at zoom 17. Bus lines are
                        // replaced by a BusLine built from the geometry stored for that id, so the
                        // whole line can be drawn. Other POIs pass through unchanged.
                        if (node.getIconName().equals("busstations")) {
                            node.setVisible(true);
                            getMapView().setFocusAndZoom(node.getPosition(), 17, 0.5f);
                        } else if (node.getIconName().equals("bus")) {
                            try {
                                Connection connection = DatabaseHelper.getConnection(this);
                                // SFSUtilities.wrapConnection gives a connection whose results can
                                // be unwrapped as an H2GIS SpatialResultSet, which getGeometry
                                // needs.
                                Connection c = SFSUtilities.wrapConnection(connection);
                                PreparedStatement statement = c.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                                statement.setDouble(1, node.getLongId());
                                SpatialResultSet srs = statement.executeQuery().unwrap(SpatialResultSet.class);
                                if (srs.next()) {
                                    Geometry geometry = srs.getGeometry("geometry");
                                    node = new BusLine(node.getPointId(), null, geometry, node.getDisplayTitle(), "", node.getIconName(), "", node.getCategory(), node.getSubId());
                                }
                                srs.close();
                                statement.close();
                                c.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        getMapFragment().showSearchResult(node);
                    }
                }
                break;

        }
    }

    /**
     * Looks up nearby point ids off the UI thread and offers them in a snackbar whose action opens
     * point submission with the whole list.
     */
    public class NearbyPointsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
        public MainActivity2 activity;
        public MapPos position;

        public NearbyPointsTask(MainActivity2 a, MapPos position) {
            this.activity = a;
            this.position = position;
        }

        @Override
        public ArrayList<Integer> doInBackground(Void... voids) {
            return NearbyPointFinder.findNearbyPointIds(activity, position);
        }

        @Override
        public void onPostExecute(ArrayList<Integer> list) {
            super.onPostExecute(list);

            // Three or more points are needed, and no overlay may be open. With 3 ids the message
            // names the count; with 51 or more a fixed capped message is used instead.
            if (list.size() > 2 && getFragmentStackOf(MainActivity2.this).size() == 0) {

                String msg = list.size() > 50 ?
                        "بیش از ۵۰ مکان در اطراف شما نیاز به ارزیابی دارد" :
                        list.size() + " مکان در اطراف شما نیاز به ارزیابی دارد";

                showSnackbarFrom(MainActivity2.this, msg, "نمایش", () -> showNearbyResults(list));
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        private void showNearbyResults(ArrayList<Integer> list) {
            ActivityLauncher.startPointSubmission(MainActivity2.this, list);
        }
    }

    /**
     * Reloads one layer by id after a settings screen returns: it reads the layer's table and
     * geometry type, then redraws the layer on the map if it is currently visible.
     */
    public class LayerLoadTask extends AsyncTask<Void, Void, Void> {
        public int layerId;

        public LayerLoadTask(int layerId) {
            this.layerId = layerId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                PreparedStatement statement = DatabaseHelper.getConnection(MainActivity2.this)
                        .prepareStatement("SELECT `table`,type FROM layers WHERE id=?");
                statement.setInt(1, layerId);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    String table = resultSet.getString(1);
                    GeoType type;
                    try {
                        // Type names are lower-cased first. Anything containing "point" maps to
                        // Point, so "MultiPoint" is a Point too; only exact "polygon" and "line"
                        // map to Polygon and Line, so "MultiPolygon" becomes Custom. A null type
                        // throws NullPointerException and falls back to Point.
                        String typeName = resultSet.getString(2).toLowerCase();
                        type = typeName.contains("point") ? GeoType.Point
                                : typeName.equals("polygon") ? GeoType.Polygon
                                : typeName.equals("line") ? GeoType.Line : GeoType.Custom;
                    } catch (NullPointerException e) {
                        type = GeoType.Point;
                    }
                    if (table != null) {
                        Feature layer = new Feature(resultSet.getString("table"), type, null, layerId, false);
                        // reload the layer only when it is currently shown
                        if (MapLayerManager.getInstance(MainActivity2.this).getLayers().isLayerVisible(layer.getName())) {
                            // Setting the layer off and then on forces the map fragment to rebuild
                            // it with the new configuration.
                            MainActivity2.this.getMapFragment().setLayerConfig(layer, false);
                            MainActivity2.this.getMapFragment().setLayerConfig(layer, true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public BroadcastReceiver killReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent as "KILL_ME" from elsewhere in the app; finishing runs the normal onDestroy
            // cleanup.
            finish();
        }
    };

    /**
     * Shows the update banner when a downloaded APK for a newer version is available.
     */
    public class UpdateCheckTask extends AsyncTask<Void, Boolean, Void> {

        public UpdateCheckTask() {
            super();

        }

        public File apkFile;

        private void notifyUpdateReady() {
            publishProgress(true);
        }

        @Override
        public Void doInBackground(Void... voids) {
            SharedPreferences sharedPreferences = getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
            // The banner is offered only when the stored target is 53009 or -1, the stored version
            // is above 53009, and a non-empty file path was saved. Any other combination returns
            // without touching the UI.
            if ((sharedPreferences.getInt("target", 0) == 53009 || sharedPreferences.getInt("target", 0) == -1) && sharedPreferences.getInt("version", 0) > 53009 && StringUtils.isNotEmpty(sharedPreferences.getString("address", null))) {
                String address = sharedPreferences.getString("address", null);
                // The file must still exist on disk; its File object is kept in apkFile for
                // installUpdate.
                if (StringUtils.isNotEmpty(address) && (apkFile = new File(address)).exists())
                    runOnUiThread(UpdateCheckTask.this::notifyUpdateReady);
                else
                    return null;

                return null;
            } else
                return null;

        }

        @Override
        public void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // Only a true value shows the banner: it fills the two labels, shows the view and
            // makes a tap install the update.
            if (values[0]) {
                View vUpdate = findViewById(R.id.vUpdate);
                ((TextView) findViewById(R.id.tv1)).setText(getString(R.string.app_name) + " جدید رسید!");
                ((TextView) findViewById(R.id.tv2)).setText("بروزرسانی");

                vUpdate.setVisibility(View.VISIBLE);
                vUpdate.setOnClickListener(MainActivity2.UpdateCheckTask.this::installUpdate);
            }
        }

        private void installUpdate(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The FileProvider authority is the package name. The content URI plus
            // FLAG_GRANT_READ_URI_PERMISSION lets the package installer read the file without
            // direct file-path access.
            Uri data = FileProvider.getUriForFile(MainActivity2.this, getApplicationContext().getPackageName(), apkFile);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Undoes hideMapControls: drawers unlocked, map buttons and user layer shown, header and
     * footer visible.
     */
    public void resetMapState() {
        unlockDrawer();
        getMapFragment().showGpsButton();
        getMapFragment().updateZoomVisibility();
        getMapFragment().updateTiltVisibility();
        getMapFragment().positionMapAction();
        getMapFragment().showUserLayer();
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    public void hideMapControls() {
        lockDrawer();
        getMapFragment().hideGpsButton();
        getMapFragment().hideZoomControls();
        getMapFragment().hideTiltControls();
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    /**
     * getMapView is only reached through getMapFragment, so the null check covers a map fragment
     * that returns no map.
     */
    public void resetToMap() {
        clearFragmentStack();
        if (getMapView() != null)
            getMapView().setOnTouchListener(this::onMapTouchReset);
        updateRoutingVisibility();
    }

    public void openRouting(final MapPos s, final String sTitle, final MapPos e, final String eTitle, boolean fromLocation, boolean hasBack, boolean askingNavigator) {
        // When asked to, a running navigator is stopped before routing opens.
        if (askingNavigator)
            NavigatorServiceUtils.stopNavigator(this);
        // Routing opens only if a ping succeeds, any plugin is enabled, or cached routes exist;
        // otherwise the add-on prompt appears. Tracking is paused and disabled while routing is
        // open, and CLOSE_ROUTING later deactivates it.
        if (AppUtils.isPingOnline(getApplicationContext()) || PluginManager.isAnyPluginEnabled(MainActivity2.this) || RouteCache.getInstance(MainActivity2.this).hasRoutes()) {
            MapPos focus = getMapFragment().getLocationProvider() != null ? getMapFragment().getLocationProvider().getLastPosition() : null;
            getMapFragment().getTrackingController().pause();
            getMapFragment().getTrackingController().setEnabled(false);
            if (hasBack)
                showFragment(new RoutingFloatFragment(), FragmentArgs.routingArgs(this, focus, s, sTitle, e, eTitle, fromLocation), "routing");
            else
                showFragment(new RoutingFloatFragment(), FragmentArgs.routingArgs(this, focus, s, sTitle, e, eTitle, fromLocation), "routing");
        } else
            showAddonPrompt();
    }

    /**
     * The first call per activity shows the dialog pointing to the plugin manager. Later calls
     * show the no-internet dialog when offline, or the no_ping toast when a network exists but the
     * ping failed.
     */
    public final void showAddonPrompt() {
        if (!promptShown) {
            promptShown = true;
            new InputDialog(MainActivity2.this, null, "با دریافت افزونه‌ی «مسیریاب آفلاین حمل‌ونقل همگانی» از بخش افزونه‌ها، بدون نیاز به اینترنت، با اتوبوس، مترو و بی‌آرتی مسیریابی کنید. دقت کنید که برای نصب این افزونه به اینترنت نیاز دارید.",
                    null, null, new InputDialog.DialogButton("بعدا", new InputDialog.DialogActionTask() {
                @Override
                public void run() {
                    getDialog().dismiss();
                }
            }), new InputDialog.DialogButton("برو به افزونه‌ها", new InputDialog.DialogActionTask() {
                @Override
                public void run() {
                    ActivityLauncher.startPluginManager(MainActivity2.this);
                    getDialog().dismiss();
                }
            }), null);
        } else {
            if (!AppUtils.isNetworkConnected(MainActivity2.this))
                AppUtils.showNoInternetDialog(MainActivity2.this);
            else
                Toast.makeText(this, getString(R.string.no_ping), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Searches at the current map focus, through showFragment, so existing overlays are cleared.
     */
    public void searchByWord(String word) {
        showFragment(new NearbyFragment(), FragmentArgs.nearbyArgs(getMapFragment().getMap().getFocusPos(), word, false), "searchByWord");
    }

    /**
     * stacked decides whether the existing overlays stay: pushFragment keeps them hidden
     * underneath, while showFragment clears them first.
     */
    public void showNearby(MapPos focus, boolean stacked, final boolean publicTransport) {
        if (stacked)
            pushFragment(new NearbyFragment(), FragmentArgs.nearbyArgs(focus, null, publicTransport), "nearBy");
        else
            showFragment(new NearbyFragment(), FragmentArgs.nearbyArgs(focus, null, publicTransport), "nearBy");
    }

    /**
     * A running NavigatorFragment on top blocks any replacement; otherwise the stack is cleared
     * and the new fragment becomes its only entry.
     */
    public void showFragment(Fragment fragment, Bundle bundle, String tag) {
        if ((getTopFragment() instanceof NavigatorFragment))
            return;
        clearFragmentStack();
        pushFragment(fragment, bundle, tag);
    }

    public RightDrawerFragment4 getRightDrawerFragment() {
        return rightDrawerFragment;
    }

    public void setRightDrawerFragment(RightDrawerFragment4 rightDrawerFragment) {
        this.rightDrawerFragment = rightDrawerFragment;
    }

    public void closeLeftDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The true argument makes the callbacks fire for child fragments as well as top-level
        // ones.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new GuideLifecycleCallbacks(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Map layer caches are dropped whenever the activity is no longer visible.
        MapLayers.clearCaches();
    }

    @Override
    public void onBackPressed() {
        if (closing)
            return;
        updateRoutingVisibility();
        // Overlays get the press first, then an open right drawer, then an open left drawer. Only
        // with none of those does the press count toward exit.
        if (!handleBackNavigation()) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                // A second press within 2500 ms exits. exitcount starts at 1 and increases on each
                // exit; when it reads 10, 20 and so on, the share screen opens unless it was opted
                // out. For example, a stored 10 opens the share screen and stores 11.
                if (currentTimeMillis - lastBackPressTime <= 2500L) {
                    int exitCount = this.getSharedPreferences("NESHAN", 0).getInt("exitcount", 1);
                    boolean showActivity = this.getSharedPreferences("NESHAN", 0).getBoolean("shareActivity_dont_show", false);
                    this.getSharedPreferences("NESHAN", 0).edit().putInt("exitcount", exitCount + 1).apply();
                    if (exitCount % 10 == 0 && !showActivity) {
                        Intent intent = new Intent(this, ShareAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                    finish();
                    super.onBackPressed();
                    return;
                }
                lastBackPressTime = currentTimeMillis;
                // The first press stores its time and shows the exit hint; the toast is kept so an
                // exit can cancel it.
                exitToast = Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT);
                exitToast.show();
            }
        }
    }

    private void showPendingPoint() {
        // Runs one second after onResume with the id that onActivityResult stored for request code
        // 5100.
        getMapFragment().showSearchResult(LayerStyles.getPointById(getBaseContext(), pendingPointId));
    }

    private void showPendingPerson() {
        showPersonWhereIs(pendingPersonTitle, pendingPlayerId);
    }

    /**
     * Opens the sheet that shows where the given player is; it is reached from intents and from a
     * delayed activity result.
     */
    public void showPersonWhereIs(String title, int playerId) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showPersonWhereIs");
            bundle.putString("title", title);
            bundle.putInt("playerId", playerId);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showPersonWhereIs");
            if (f == null)
                pushFragment(new FloatBottomSheetFragment(), bundle, "showPersonWhereIs");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
        }
    }

    public void showPointDetail(int point_id, boolean showIcon) {
        if (!transitioning) {
            transitioning = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showPointDetail");
            bundle.putInt("point_id", point_id);
            bundle.putBoolean("showIcon", showIcon);
            Fragment f = getSupportFragmentManager().findFragmentByTag("showPointDetail");
            // As in showGraveDetail, a new sheet is pushed when the top is not a bottom sheet,
            // even if one tagged "showPointDetail" exists underneath.
            if (f == null || !(getTopFragment() instanceof FloatBottomSheetFragment))
                pushFragment(new FloatBottomSheetFragment(), bundle, "showPointDetail");
            else
                ((FloatBottomSheetFragment) f).dispatchDetail(bundle);
            // The view is recorded for every accepted request, whether a new sheet was pushed or
            // an existing one updated.
            new JobManager(getBaseContext()).viewPoint(point_id);
        }
    }

    public void hideUpdateBanner() {
        findViewById(R.id.vUpdate).setVisibility(View.GONE);
    }

    /**
     * Exactly one of the two buttons is visible: the navigator button while the navigator service
     * runs, otherwise the routing button. Nothing changes when routing is disabled.
     */
    public void updateRoutingVisibility() {
        if(!routingDisabled)
            if (NavigatorServiceUtils.isNavigatorRunning(this)) {
                navigatorView.setVisibility(View.VISIBLE);
                routingView.setVisibility(View.GONE);
            } else {
                navigatorView.setVisibility(View.GONE);
                routingView.setVisibility(View.VISIBLE);
            }
    }
}
