/*
 * Keeps the list of available plugins and their enabled state. getPlugins reads the list as JSON
 * from the cache directory, falling back to a bundled asset of the same name, and parses it with
 * Gson. refreshPluginsAsync and downloadPlugins fetch a new copy, and savePluginsFile writes it to
 * the cache for the next read. Enabled flags, installed versions and a cancel flag live in the
 * "PLUGINS" shared preferences, keyed by plugin tag, with versions stored under tag + "_VERSION".
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import app.util2.FileUtils;
import app.util2.StringUtils;

import org.zenvevex.neshan.tools.plugins.data.PluginItem;

public class PluginManager {
    public static String PLUGINS_FILE = "plugins.json";
    public static String PREFS_NAME = "PLUGINS";
    public static String BUS = "bus";
    public static String CAR = "car";
    public static String NAVIGATOR = "navigator";

    /**
     * Matches tags without regard to case, and the first match wins. Returns null for an empty
     * tag, an unavailable list, or no match. Every call re-reads and re-parses the plugin file.
     */
    public static PluginItem findPlugin(Context context, final String pluginTag) {
        if (!StringUtils.isNotEmpty(pluginTag)) return null;
        List<PluginItem> items = getPlugins(context);
        if (items != null)
            for (PluginItem i : items) {
                if (StringUtils.isNotEmpty(i.tag) && StringUtils.isNotEmpty(pluginTag) && i.tag.equalsIgnoreCase(pluginTag))
                    return i;
            }
        return null;
    }

    /**
     * Only the bus and car tags are consulted; navigator being enabled does not count.
     */
    public static boolean isAnyPluginEnabled(Context context) {
        return PluginManager.isPluginEnabled(context, BUS) || PluginManager.isPluginEnabled(context, CAR);
    }

    /**
     * Matching ignores case. A null pluginTag matches nothing, because equalsIgnoreCase returns
     * false for null.
     */
    public static boolean hasPlugin(Context context, final String pluginTag) {
        List<PluginItem> items = getPlugins(context);
        if (items != null)
            for (PluginItem i : items) {
                if (i.tag.equalsIgnoreCase(pluginTag))
                    return true;
            }
        return false;
    }

    public static List<PluginItem> getPlugins(Context context) {
        // The cache is read first, so a downloaded copy takes precedence over the bundled asset.
        String json = FileUtils.readCacheFile(context, PLUGINS_FILE);
        if (!StringUtils.isNotEmpty(json))
            json = StringUtils.readAsset(context, PLUGINS_FILE);
        ArrayList<PluginItem> list = null;
        if (StringUtils.isNotEmpty(json)) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // A parse failure is caught and printed. If it happens before the assignment, list
                // stays null and the method returns null.
                list = gson.fromJson(json, new com.google.gson.reflect.TypeToken<ArrayList<PluginItem>>() {
                }.getType());
                for (PluginItem p : list) {
                    // Status comes from preferences, not the JSON, so a plugin enabled locally
                    // shows as Active whatever the file says.
                    if (PluginManager.isPluginEnabled(context, p.tag))
                        p.status = PluginItem.PluginStatus.Active;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (list != null) {
            List<PluginItem> items = new ArrayList<>();
            for (PluginItem p : list) {
                // A maxVersionCode of -1 means no limit. Otherwise an entry is kept only if its
                // value is at least 53009: for example, 53000 is dropped and 53009 is kept.
                if (p.maxVersionCode == -1 || 53009 <= p.maxVersionCode)
                    items.add(p);
            }
            return items;
        }
        // Null is returned only when no JSON was found or parsing failed; an empty list means
        // every entry was filtered out.
        return null;
    }


    public static boolean isPluginEnabled(Context context, String id) {
        if (!StringUtils.isNotEmpty(id))
            return false;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(id, false);
    }

    public static void setPluginEnabled(Context context, String id, boolean enable) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(id, enable);
        editor.apply();
    }

    public static void setCancelled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("cancel", true);
        editor.apply();
    }

    public static void clearCancel(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("cancel", false);
        editor.apply();
    }

    public static boolean isCancelled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean("cancel", false);
    }

    /**
     * Clears the enabled flag and stores version -1, the same value getPluginVersion returns for a
     * plugin never installed.
     */
    public static void disablePlugin(Context context, String id) {
        setPluginEnabled(context, id, false);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id + "_VERSION", -1);
        editor.apply();
    }

    /**
     * Recording a version also marks the plugin enabled.
     */
    public static void setPluginVersion(Context context, String id, int version) {
        setPluginEnabled(context, id, true);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id + "_VERSION", version);
        editor.apply();
    }

    public static int getPluginVersion(Context context, String id) {
        if (!StringUtils.isNotEmpty(id)) return -1;
        int version;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        version = settings.getInt(id + "_VERSION", -1);
        return version;
    }

    /**
     * Only a success callback is given, so onReady runs only after a response has been saved.
     */
    public static void downloadPlugins(final Context context, Runnable onReady) {
        Map<String, Object> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "getPlugin");
        ApiClient.request(ApiClient.HttpMethod.GET, "https://api.example/", params
                , (InputStream result) -> savePluginsFile(context, onReady, result), null
        );
    }

    public static void savePluginsFile(Context context, Runnable onReady, InputStream result) {
        try {
            // The old cache file is deleted before writing. While writing, or after a failed
            // write, getPlugins falls back to the bundled asset.
            File file = new File(context.getCacheDir(), PLUGINS_FILE);
            if (file.exists()) {
                file.delete();
            }
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            // Errors are swallowed; on failure the output writer is closed and the partial
            // cache file is removed.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(result, "utf8"), 8192);
                String line;
                // readLine strips line terminators, so the cached JSON is the response lines
                // joined together.
                while ((line = reader.readLine()) != null) {
                    output.write(line);
                }
                output.close();
            } catch (Exception e) {
                try {
                    output.close();
                } finally {
                    file.delete();
                }
                throw e;
            }
            if (onReady != null) {
                // The Handler binds to the looper of the thread running this callback, and onReady
                // is posted there. If that thread has no Looper, the constructor throws and the
                // outer catch absorbs it.
                new Handler().post(onReady);
            }
        } catch (Exception e) {
            String error = " Download error ==> " + e.toString() + "";
        }
    }

    /**
     * Starts the download on a new background thread; onReady is handled as described in
     * savePluginsFile.
     */
    public static void refreshPluginsAsync(Context context, Runnable onReady) {
        new Thread(() -> {
            downloadPlugins(context, onReady);
        }).start();
    }
}
