package appinfo;

/**
 * Build constants of the app, as the Android build writes them into BuildConfig; crash reports
 * carry them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.zenvevex.map.traffic.mashhad";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 53009;
    public static final String VERSION_NAME = "9.2.6";
}
