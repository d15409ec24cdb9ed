// Stand-in for the map SDK's Log (the SDK is native and can't be had): the settings of the SDK's
// own log. The stand-in writes no log of its own; it keeps them.
package com.rallevia.utils;

public class Log {
    private static String tag = "map-sdk";
    private static boolean showDebug;
    private static boolean showInfo;
    private static boolean showWarn = true;
    private static boolean showError = true;

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    public static void setShowDebug(boolean showDebug) {
        Log.showDebug = showDebug;
    }

    public static void setShowInfo(boolean showInfo) {
        Log.showInfo = showInfo;
    }

    public static void setShowWarn(boolean showWarn) {
        Log.showWarn = showWarn;
    }

    public static void setShowError(boolean showError) {
        Log.showError = showError;
    }
}
