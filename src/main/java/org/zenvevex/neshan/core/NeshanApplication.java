/*
 * Sets up the app process: it loads the native map library, configures crash reporting, schedules
 * jobs and services, sets up analytics and asks the server for routing and traffic base URLs. It
 * also holds the layer list and the right-hand menu. initLayers fills both from bundled raw JSON,
 * then a background thread replaces or adds menu categories fetched from the network or, when
 * offline, from a cached copy. The lookup methods and parseDynamicLayers dereference layerItems
 * and menuItems, so initLayers must run before them.
 */
package org.zenvevex.neshan.core;

import android.content.Context;

import com.rallevia.utils.Log;
import com.google.gson.GsonBuilder;

import util.ActivityTracker;
import app.util.AppUtils;
import app.util2.MapLayers;
import app.util2.Preferences;
import app.util2.StringUtils;
import app.model2.BaseUrlConfigs;
import app.model2.LayerCategoriesResponse;
import app.model2.LayerCategory;
import app.model2.MapLayer;
import app.map.geo.Screen;

import retrofit2.Response;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import analytics.AnalyticsProvider;
import analytics.AnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;

import appinfo.BuildConfig;

import api.ApiClient;

import database.DatabaseHelper;

import okhttp3.ResponseBody;

public class NeshanApplication extends MultiDexApplication {
    public static final Object lock = new Object();

    static {
        // Runs once when the class is loaded, so the native library is available before any map
        // code in the process uses it.
        System.loadLibrary("carto_mobile_sdk");
    }

    /**
     * Stays null until the first successful getBaseUrls response reaches updateBaseUrls; later
     * responses replace it.
     */
    public static BaseUrlConfigs baseUrlConfigs;

    /**
     * Expects the payload under res.data. optString gives an empty string for any missing key. Any
     * failure is printed and leaves the previous configs unchanged.
     */
    public static void updateBaseUrls(JSONObject json) {
        try {
            JSONObject inner = json.getJSONObject("res").getJSONObject("data");
            baseUrlConfigs = BaseUrlConfigs.update(
                    inner.optString("carRoutingBaseUrl"),
                    inner.optString("busRoutingBaseUrl"),
                    inner.optString("bicycleRoutingBaseUrl"),
                    inner.optString("trafficBaseUrl"),
                    inner.optString("walkRoutingBaseUrl")
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The request is asynchronous: success goes to updateBaseUrls, errors are printed, and an
     * exception while building the request is dropped.
     */
    public static void fetchBaseUrls(Context application) {
        try {
            Map map = new HashMap<>();
            map.put("module", "ConfigsData");
            map.put("method", "getBaseUrls");
            String developCity = "mashhad";
            map.put("city", developCity.toLowerCase());
            String token = AppUtils.getLoginToken(application);
            map.put("uuid", token);
            map.put("lang", "fa");
            map.put("resName", "res");

            ApiClient.sendRequest(map,
                    NeshanApplication::updateBaseUrls,
                    Throwable::printStackTrace
            );
        } catch (Throwable e) {
        }
    }

    public List<LayerItem> layerItems;

    /**
     * Turns one server category into a RightMenuItem and appends it to menuItems. A merged
     * category becomes a single manual item tagged with "_merged". Any other category becomes an
     * expander with one child per layer. For example, key "parks" with layer id 7 gives a child
     * key of "parks_7", and positions count up from 1 in list order.
     */
    public final void addCategory(LayerCategory instance) {
        RightMenuItem category = new RightMenuItem();
        category.key = instance.getKey();
        category.name = instance.getTitle();
        category.icon = instance.getIcon();
        category.position = instance.getOrder();

        if (instance.isMerged()) {
            category.type = RightMenuItemType.manual;
            category.tag = instance.getTag() + "_merged";
            category.id = instance.getCategoryId();
            category.active = instance.isActive();
        } else {
            category.type = RightMenuItemType.expander;
            category.child = new ArrayList<>();

            // An expander with no layers returns before it is added, so it never appears in the
            // menu.
            if (instance.getLayers() == null || instance.getLayers().size() == 0) {
                return;
            }

            int i = 1;
            for (MapLayer layer : instance.getLayers()) {
                RightMenuItem item = new RightMenuItem();
                item.key = instance.getKey() + "_" + layer.getId();
                item.name = layer.getTitle();
                item.icon = layer.getIcon() == null ? "" : layer.getIcon();
                item.type = RightMenuItemType.manual;
                item.tag = instance.getTag();
                item.id = (int) layer.getId();
                item.position = i;
                item.geometry_type = layer.getGeoType();
                item.active = instance.isActive();
                category.child.add(item);
                i++;
            }
        }

        menuItems.add(category);
    }

    /**
     * Does a linear search by key. A null or empty key, or no match, falls back to the first item,
     * so layerItems must be non-empty.
     */
    public LayerItem findLayerItem(String layerKey) {
        if (StringUtils.isNotEmpty(layerKey)) {
            for (LayerItem it : layerItems) {
                if (it.key.equals(layerKey)) return it;
            }
        }
        return layerItems.get(0);
    }

    public List<LayerItem> getLayerItems() {
        return layerItems;
    }

    /**
     * Searches the maps of every layer item and takes the first key match; the second break leaves
     * the outer loop once one is found. With no match it falls back to the first map of the first
     * item.
     */
    public LayerMapItem findLayerMapItem(String key) {
        LayerMapItem selected = null;
        for (LayerItem layerItem : layerItems) {
            for (LayerMapItem map : layerItem.maps) {
                if (map.key.equals(key)) {
                    selected = map;
                    break;
                }
            }
            if (selected != null) break;
        }
        if (selected == null) {
            selected = layerItems.get(0).maps.get(0);
        }
        return selected;
    }

    public List<RightMenuItem> menuItems;

    public List<RightMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * The id literal is non-empty, so the check always passes and newTracker is called on every
     * invocation; the null return is never reached.
     */
    public synchronized AnalyticsTracker getAnalyticsTracker() {
        if (StringUtils.isNotEmpty("UA-XXXXXXXX-X")) {
            AnalyticsProvider ga = AnalyticsProvider.getInstance(this);
            return ga.newTracker("UA-XXXXXXXX-X");
        }
        return null;
    }

    public synchronized void initLayers() {
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // The menu is copied into an ArrayList because parseDynamicLayers later removes from it
        // and adds to it.
        this.layerItems = LayerItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.layer));
        menuItems = new ArrayList<>(RightMenuItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.menu)));

        // The fetch runs concurrently with preloadLayers, so menuItems can still change after this
        // method returns.
        new Thread(this::fetchDynamicMenu).start();

        MapLayers.preloadLayers(layerItems);

    }

    public void fetchDynamicMenu() {
        // Offline, it uses the last JSON cached by parseDynamicLayers. If nothing was cached the
        // string is null, Gson returns null, getData throws inside the try, and the menu is left
        // as it is.
        if (!AppUtils.isNetworkConnected(getApplicationContext())) {
            String string = Preferences.getInstance(getApplicationContext())
                    .getString(Screen.General, "MENU_DYNAMIC_LAYERS", null);
            parseDynamicLayers(string);
        } else {
            try {
                Response<ResponseBody> execute = DatabaseHelper
                        .getInstance().getDynamicMenu().execute();
                // Retrofit gives a null body for unsuccessful responses, so server errors leave
                // the menu unchanged.
                if (execute.body() != null) {
                    parseDynamicLayers(execute.body().string());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JSON is cached only after dynamic_layers has been parsed out of it, so the offline path
     * always replays a copy that parsed before.
     */
    public final void parseDynamicLayers(String menuJson) {

        List<LayerCategory> dynamicLayers = null;
        try {
            LayerCategoriesResponse build = new GsonBuilder()
                    .create()
                    .fromJson(menuJson, LayerCategoriesResponse.class);
            dynamicLayers = build
                    .getData()
                    .getDynamic_layers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dynamicLayers == null) return;

        Preferences.getInstance(getApplicationContext())
                .putString(Screen.General, "MENU_DYNAMIC_LAYERS", menuJson);

        // Each dynamic category first removes every menu item with the same key, whether static or
        // from an earlier fetch, then adds itself at the end. A category with an existing key
        // therefore replaces the old item and moves to the end.
        for (LayerCategory instance : dynamicLayers) {
            Iterator<RightMenuItem> iterator = menuItems.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().key.equals(instance.getKey())) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that removing from the list inside the loop would cause.
                    iterator.remove();
                }
            }
            addCategory(instance);
        }
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();

        ApiClient.deviceId = AppUtils.getLoginToken(this);

        // All log levels are switched off, so Log calls under this tag print nothing.
        Log.setTag("ris");
        Log.setShowDebug(false);
        Log.setShowInfo(false);
        Log.setShowError(false);
        Log.setShowWarn(false);

        // Crash reports are sent as key-value lists. The HTTP sender, dialog and toast plugins are
        // all configured on this builder, and ACRA.init reads them only once everything is set.
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.KEY_VALUE_LIST)
                .setReportSendSuccessToast(getString(R.string.crash_dialog_ok_toast));

        final HttpSenderConfigurationBuilder httpPlugin = builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class);
        final DialogConfigurationBuilder dialogPlugin = builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class);
        final ToastConfigurationBuilder toastPlugin = builder.getPluginConfigurationBuilder(ToastConfigurationBuilder.class);

        httpPlugin
                .setUri("http://crash-reports.example/report.php")
                .setHttpMethod(HttpSender.Method.POST)
                .setEnabled(true);


        dialogPlugin
                .setTitle(getString(R.string.crash_dialog_title))
                .setText(getString(R.string.crash_dialog_text))
                .setCommentPrompt(getString(R.string.crash_dialog_comment_prompt))
                .setResIcon(android.R.drawable.ic_dialog_info)
                .setEnabled(true);


        toastPlugin.setText(getString(R.string.crash_toast_text))
                .setEnabled(true);

        ACRA.init(this, builder);


        AppUtils.scheduleJobs(this, false);

        AppUtils.initServices(this);

        //初始化统计工具
        AnalyticsTracker googleAnalyticsTracker = getAnalyticsTracker();
        // getAnalyticsTracker can return null, so the tracker is configured only when one was
        // created.
        if (googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setAppOptOut(true);
            googleAnalyticsTracker.setScreenName(AppUtils.getAndroidId(this));
            googleAnalyticsTracker.enableExceptionReporting(true);
        }
        // Called last; the URLs arrive later through updateBaseUrls, so baseUrlConfigs can still
        // be null right after onCreate.
        fetchBaseUrls(getApplicationContext());

    }


}
