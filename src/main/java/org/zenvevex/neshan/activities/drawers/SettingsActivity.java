/*
 * Reads and writes the app's user settings as key/value pairs in one private SharedPreferences
 * file named "SETTINGS", and hosts the screen that edits them. Static getters and setters let
 * other code read or change a setting with any Context, and each getter supplies its own default
 * when the key is absent. onCreate builds the screen in initViews, which loads the stored values
 * into switches and radio buttons before attaching listeners, so only later user changes are
 * written back through the matching setter. Turning over-zoom on needs a confirmation dialog, and
 * changing the offline-map flag also runs the application's initLayers on a new thread.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.util.ActivityLauncher;
import app.util.TrafficSettings;

import java.lang.reflect.Field;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.LayerItem;

import app.util2.StringUtils;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Single-choice group for the traffic refresh interval, assigned in initViews; each button's
     * handler unchecks the other three, so they are fields rather than locals.
     */
    public RadioButton refreshTwoRadio;
    public RadioButton refreshFiveRadio;
    public RadioButton refreshTenRadio;
    public RadioButton refreshOffRadio;

    /**
     * Instance method, unlike the other setters, so it always writes through this activity's
     * context; apply() updates the in-memory values at once and saves to disk in the background.
     */
    public final void setTiltControllerEnabled(boolean mTiltController)
    {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode used by every accessor here.
        SharedPreferences mSharedPreferences = getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("TILT_CONTROLLER", mTiltController);
        edit.apply();
    }

    // Tilt control is always reported as off, whatever value is stored.
    public static boolean isTiltControllerEnabled(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        mSharedPreferences.getBoolean("TILT_CONTROLLER", true);
        return false;
    }

    public static void setZoomEnabled(Context context, boolean zoomEnabled)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("ZOOM", zoomEnabled);
        edit.apply();
    }

    public static boolean isZoomEnabled(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        // An absent key reads as true, so zoom counts as enabled until turned off; server
        // connectivity and routing from my location also default to true, while the other flags
        // default to false.
        return mSharedPreferences.getBoolean("ZOOM", true);
    }

    /**
     * Stores minutes under TRAFFIC_REFRESH_TIME; this screen writes only 2, 5, 10, or 0 for the
     * Off choice.
     */
    public static void setTrafficRefreshTime(Context context, int timeMinuts)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt("TRAFFIC_REFRESH_TIME", timeMinuts);
        edit.apply();
    }

    public static void setServerConnectivity(Context context, boolean serverConnectivity)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("SERVER_CONNECTIVITY", serverConnectivity);
        edit.apply();
    }

    public static boolean isServerConnectivity(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        return mSharedPreferences.getBoolean("SERVER_CONNECTIVITY", true);
    }

    public static boolean isLayerDisplayEnabled(Context context)
    {
        // Any exception while reading, for example from a null context, is printed and turned into
        // false, the same as the missing-key default.
        try
        {
            SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
            return mSharedPreferences.getBoolean("LAYER_DISPLAY", false);
        }
        catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    public static boolean isNearShakeEnabled(Context context)
    {
        try
        {
            SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
            return mSharedPreferences.getBoolean("NEAR_SHAKE", false);
        }
        catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    public static boolean isOfflineMapEnabled(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        return mSharedPreferences.getBoolean("OFFLINE_MAP", false);
    }

    public static boolean isMapOverZoomEnabled(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        return mSharedPreferences.getBoolean("MAP_OVER_ZOOM", false);
    }

    public static boolean isRoutingFromMyLocation(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        return mSharedPreferences.getBoolean("ROUTING_FROM_MY_LOCATION", true);
    }

    public final void initDebugPanel()
    {
        // The panel stays hidden when the intent carries no extras or no "show_debug" flag.
        if (!getIntent().getBooleanExtra("show_debug", false))
        {
            return;
        }
        findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.showDebug).setOnClickListener(this::onDebugClicked);
    }

    public final void initViews()
    {
        // Built once from the asset path in resources and shared by every label, switch, dialog
        // button and the toolbar title.
        final Typeface mBaseTypeFace = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        this.setContentView(R.layout.activity_settings);
        TextView uITitleTextView = this.findViewById(R.id.UITitleTextView);
        SwitchCompat tiltSwitch = this.findViewById(R.id.tiltSwitch);
        SwitchCompat zoomSwitch = this.findViewById(R.id.zoomSwitch);
        SwitchCompat serverConnectivitySwitch = this.findViewById(R.id.serverConnectedSwitch);
        SwitchCompat layerDisplaySwitch = this.findViewById(R.id.layersDisplaySwitch);
        SwitchCompat myLocationSwitch = this.findViewById(R.id.myLocationSwitch);
        SwitchCompat nearShakeSwitch = this.findViewById(R.id.nearShakeSwitch);
        SwitchCompat overZoomSwitch = this.findViewById(R.id.overZoomSwitch);
        SwitchCompat offlineMapSwitch = this.findViewById(R.id.offlineMapSwitch);
        TextView specialTitleTextView = this.findViewById(R.id.specialTitleTextView);
        TextView updateTitleTextView = this.findViewById(R.id.updateTitleTextView);
        TextView timeTextView1 = this.findViewById(R.id.timeTextView1);
        refreshTwoRadio = this.findViewById(R.id.timeRadioButton1);
        TextView timeTextView2 = this.findViewById(R.id.timeTextView2);
        refreshFiveRadio = this.findViewById(R.id.timeRadioButton2);
        TextView timeTextView3 = this.findViewById(R.id.timeTextView3);
        refreshTenRadio = this.findViewById(R.id.timeRadioButton3);
        TextView timeTextView4 = this.findViewById(R.id.timeTextView4);
        refreshOffRadio = this.findViewById(R.id.timeRadioButton4);

        // Hidden, but still styled, initialised and given a listener below like the visible
        // switches.
        tiltSwitch.setVisibility(View.GONE);

        uITitleTextView.setTypeface(mBaseTypeFace);
        specialTitleTextView.setTypeface(mBaseTypeFace);
        updateTitleTextView.setTypeface(mBaseTypeFace);
        timeTextView1.setTypeface(mBaseTypeFace);
        timeTextView2.setTypeface(mBaseTypeFace);
        timeTextView3.setTypeface(mBaseTypeFace);
        timeTextView4.setTypeface(mBaseTypeFace);
        tiltSwitch.setTypeface(mBaseTypeFace);
        zoomSwitch.setTypeface(mBaseTypeFace);
        serverConnectivitySwitch.setTypeface(mBaseTypeFace);
        layerDisplaySwitch.setTypeface(mBaseTypeFace);
        nearShakeSwitch.setTypeface(mBaseTypeFace);
        myLocationSwitch.setTypeface(mBaseTypeFace);
        overZoomSwitch.setTypeface(mBaseTypeFace);
        offlineMapSwitch.setTypeface(mBaseTypeFace);

        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        // The title is set before the reflection step; Toolbar creates its title TextView once it
        // receives a non-empty title, so the private field read below holds a view.
        toolbar.setTitle(R.string.settings);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar title view has no public accessor, so the font is applied through its private field.
        try
        {
            final Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            final TextView actionbarTitle = (TextView) f.get(toolbar);
            actionbarTitle.setTypeface(mBaseTypeFace);
            // The integer resource is applied in scaled pixels, the unit setTextSize(float)
            // assumes.
            actionbarTitle.setTextSize(getResources().getInteger(R.integer.action_title));
        }
        catch (NoSuchFieldException ex)
        {
            ex.printStackTrace();
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
        }

        // Stored values are loaded before any listener is attached, so these setChecked calls do
        // not write back to preferences.
        tiltSwitch.setChecked(isTiltControllerEnabled(this));
        zoomSwitch.setChecked(isZoomEnabled(this));
        serverConnectivitySwitch.setChecked(isServerConnectivity(this));
        layerDisplaySwitch.setChecked(isLayerDisplayEnabled(this));
        nearShakeSwitch.setChecked(isNearShakeEnabled(this));
        myLocationSwitch.setChecked(isRoutingFromMyLocation(this));
        overZoomSwitch.setChecked(isMapOverZoomEnabled(this));
        offlineMapSwitch.setChecked(isOfflineMapEnabled(this));

        // Hidden after loading, so routing from my location keeps its stored value, true by
        // default, unless some other caller changes it.
        myLocationSwitch.setVisibility(View.GONE);

        // Only the first entry of the raw layer JSON decides whether over-zoom is offered.
        final LayerItem layer = LayerItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.layer)).get(0);

        // Hidden when the layer has no level beyond its maximum: overZoom 0, or overZoom 18 with
        // maxZoom 18, hides it, while overZoom 20 with maxZoom 18 shows it.
        if ((layer.overZoom == layer.maxZoom) || (layer.overZoom == 0))
        {
            overZoomSwitch.setVisibility(View.GONE);
        }
        else
        {
            overZoomSwitch.setVisibility(View.VISIBLE);
        }

        nearShakeSwitch.setVisibility(View.VISIBLE);

        tiltSwitch.setOnCheckedChangeListener(this::onTiltChanged);
        zoomSwitch.setOnCheckedChangeListener(this::onZoomChanged);
        serverConnectivitySwitch.setOnCheckedChangeListener(this::onServerConnectivityChanged);
        layerDisplaySwitch.setOnCheckedChangeListener(this::onLayerDisplayChanged);
        nearShakeSwitch.setOnCheckedChangeListener(this::onNearShakeChanged);
        myLocationSwitch.setOnCheckedChangeListener(this::onRoutingFromMyLocationChanged);
        offlineMapSwitch.setOnCheckedChangeListener(this::onOfflineMapChanged);
        // A click listener instead of a checked-change listener, so the setChecked calls in the
        // dialog flow do not re-enter the handler; the switch has already toggled when the click
        // arrives.
        overZoomSwitch.setOnClickListener((view) -> onOverZoomClicked(overZoomSwitch, mBaseTypeFace, view));

        // A stored value other than 2, 5, 10 or 0 leaves all four radio buttons unchecked.
        switch (TrafficSettings.getTrafficRefreshTime(this))
        {
            case 2:
                refreshTwoRadio.setChecked(true);
                break;
            case 5:
                refreshFiveRadio.setChecked(true);
                break;
            case 10:
                refreshTenRadio.setChecked(true);
                break;
            case 0:
                refreshOffRadio.setChecked(true);
                break;
        }

        // Attached after the initial check for the same reason as the switches: the preloaded
        // choice is not rewritten.
        refreshTwoRadio.setOnCheckedChangeListener(this::onRefreshTwoChanged);
        refreshFiveRadio.setOnCheckedChangeListener(this::onRefreshFiveChanged);
        refreshTenRadio.setOnCheckedChangeListener(this::onRefreshTenChanged);
        refreshOffRadio.setOnCheckedChangeListener(this::onRefreshOffChanged);

        // Called last, after setContentView, because it looks up views in the inflated layout.
        initDebugPanel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // All view setup happens in initViews, which also calls setContentView.
        initViews();
    }

    private void onDebugClicked(View v)
    {
        ActivityLauncher.startDebugActivity(this);
    }

    private void onTiltChanged(CompoundButton buttonView, boolean isChecked)
    {
        setTiltControllerEnabled(isChecked);
    }

    private void onZoomChanged(CompoundButton buttonView, boolean isChecked)
    {
        setZoomEnabled(SettingsActivity.this, isChecked);
    }

    private void onRefreshTwoChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Unchecking the other three keeps a single choice; those calls fire their own listeners
        // with false, which this isChecked test skips, so only the newly chosen button writes the
        // interval.
        if (isChecked)
        {
            refreshFiveRadio.setChecked(false);
            refreshTenRadio.setChecked(false);
            refreshOffRadio.setChecked(false);
            setTrafficRefreshTime(SettingsActivity.this, 2);
        }
    }

    private void onRefreshFiveChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Same pattern as onRefreshTwoChanged, storing 5 minutes.
        if (isChecked)
        {
            refreshTwoRadio.setChecked(false);
            refreshTenRadio.setChecked(false);
            refreshOffRadio.setChecked(false);
            setTrafficRefreshTime(SettingsActivity.this, 5);
        }
    }

    private void onRefreshTenChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            refreshFiveRadio.setChecked(false);
            refreshTwoRadio.setChecked(false);
            refreshOffRadio.setChecked(false);
            setTrafficRefreshTime(SettingsActivity.this, 10);
        }
    }

    private void onRefreshOffChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            refreshFiveRadio.setChecked(false);
            refreshTenRadio.setChecked(false);
            refreshTwoRadio.setChecked(false);
            // 0 stores the Off choice.
            setTrafficRefreshTime(SettingsActivity.this, 0);
        }
    }

    private void onServerConnectivityChanged(CompoundButton buttonView, boolean isChecked)
    {
        setServerConnectivity(SettingsActivity.this, isChecked);
    }

    private void onLayerDisplayChanged(CompoundButton buttonView, boolean isChecked)
    {
        setLayerDisplayEnabled(SettingsActivity.this, isChecked);
    }

    private void onNearShakeChanged(CompoundButton buttonView, boolean isChecked)
    {
        setNearShakeEnabled(SettingsActivity.this, isChecked);
    }

    private void onRoutingFromMyLocationChanged(CompoundButton buttonView, boolean isChecked)
    {
        setRoutingFromMyLocation(SettingsActivity.this, isChecked);
    }

    private void onOfflineMapChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The application context is passed because setOfflineMapEnabled casts its context to
        // NeshanApplication; an activity context would fail that cast.
        setOfflineMapEnabled(SettingsActivity.this.getApplicationContext(), isChecked);
    }

    private void onOverZoomClicked(SwitchCompat overZoomSwitch, Typeface mBaseTypeFace, View view)
    {
        // The switch has already flipped when the click arrives, so checked here means the user is
        // turning over-zoom on.
        if (overZoomSwitch.isChecked())
        {
            // Turned back off at once; it becomes checked and the setting is stored only if the
            // user confirms in the dialog.
            overZoomSwitch.setChecked(false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage("با فعال سازی این تنظیم نقشه با جزئیات بیشتری و با سطوح پایین\u200cتر به شما نشان داده می\u200cشود. دقت کنید که این اطلاعات از سرور اینترنتی پروژه دریافت شده و جهت استفاده\u200cهای بعدی بر روی دستگاه شما ذخیره می\u200cشود. آیا دوست دارید که این قابلیت فعال شود؟");
            builder.setPositiveButton("بله", (dialog, which) -> onOverZoomConfirmed(overZoomSwitch, dialog, which));
            // Declining only closes the dialog, leaving the switch off and the stored value
            // unchanged.
            builder.setNegativeButton("خیر", SettingsActivity::onDialogDismissed);

            final AlertDialog dialog = builder.show();

            // Styled after show() because AlertDialog creates its button views only when shown;
            // before that getButton returns null.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(mBaseTypeFace);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(mBaseTypeFace);
        }
        else
        {
            // Turning off needs no confirmation; RESULT_OK is set on both the enable and disable
            // paths, so the caller receives it after any over-zoom change.
            setMapOverZoomEnabled(SettingsActivity.this, false);
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Static so it can serve as a method reference for the negative button.
     */
    public static void onDialogDismissed(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private void onOverZoomConfirmed(SwitchCompat overZoomSwitch, DialogInterface dialog, int which)
    {
        // The preference is written and the result set before the switch is checked; setChecked
        // does not fire the click listener, so the dialog is not reopened.
        setMapOverZoomEnabled(SettingsActivity.this, true);
        setResult(Activity.RESULT_OK);
        overZoomSwitch.setChecked(true);
        dialog.dismiss();
    }

    public static void setLayerDisplayEnabled(Context context, boolean layerDisplay)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("LAYER_DISPLAY", layerDisplay);
        edit.apply();
    }

    public static void setNearShakeEnabled(Context context, boolean isChecked)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("NEAR_SHAKE", isChecked);
        edit.apply();
    }

    public static void setOfflineMapEnabled(Context context, boolean isEnabled)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSharedPreferences.edit();

        edit.putBoolean("OFFLINE_MAP", isEnabled);
        edit.apply();

        // Raised after the preference is applied, and initLayers runs on a new thread so the
        // caller is not blocked; context must be the NeshanApplication instance or the cast throws
        // ClassCastException.
        MainActivity2.firstRun = true;
        new Thread(((NeshanApplication) context)::initLayers).start();
    }

    public static void setMapOverZoomEnabled(Context context, boolean isEnabled)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("MAP_OVER_ZOOM", isEnabled);
        edit.apply();
    }

    public static void setRoutingFromMyLocation(Context context, boolean isEnabled)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("ROUTING_FROM_MY_LOCATION", isEnabled);
        edit.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the up arrow enabled in initViews; it acts as Back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
