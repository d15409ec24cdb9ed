/*
 * Hands out JDBC connections to the embedded H2 database and Retrofit service objects for the API
 * server. The database methods share one URL built from the app's data directory. The service
 * getters all pass through one synchronized cache that holds a single Retrofit and one proxy per
 * interface. That cache is dropped and rebuilt when ApiClient.getBaseUrl() changes. isSuccessful
 * lets callers test a Retrofit Response without their own null check.
 */
package database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import api.ApiService;
import api.JobApi;
import api.NotificationApi;
import api.PointApi;
import api.ServerApi;
import api.TransitApi;
import api.UserApi;
import api.WhereIsApi;
import gps.GpsApi;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's data hub. Its database side opens the H2 spatial database that SplashScreenActivity
 * unzips from the asset zurich.zip into the app's databases directory; the H2GIS functions (ST_*)
 * are registered in that file and served by h2gis-functions.
 * <p>
 * Each call opens a new Connection to the same embedded database, so a caller may close what it
 * receives without closing it for anyone else; after SHUTDOWN the next call opens the file again.
 */
public class DatabaseHelper {
    /**
     * File name of the database in the databases directory, without H2's ".mv.db" suffix.
     */
    public static final String DATABASE_NAME = "zurich";
    public static final String USER = "sa";
    public static final String PASSWORD = "";

    /**
     * The URL names a file path, so H2 opens the file in embedded mode; a dataDir D gives
     * jdbc:h2:D/databases/zurich.
     */
    public static String getDatabaseUrl(Context context) {
        return "jdbc:h2:" + context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME;
    }

    /**
     * Turns SQLException into an unchecked IllegalStateException naming the URL, so a database
     * that can't be opened fails the caller instead of yielding null; the caller owns the returned
     * connection and closes it.
     */
    public static Connection getConnection(Context context) {
        String url = getDatabaseUrl(context);
        try {
            return DriverManager.getConnection(url, USER, PASSWORD);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + url, e);
        }
    }

    /**
     * Like getDatabase below, this only delegates to getConnection, so each call still opens a new
     * connection rather than returning a shared one.
     */
    public static Connection getInstance(Context context) {
        return getConnection(context);
    }

    public static Connection getDatabase(Context context) {
        return getConnection(context);
    }

    // ---- API side: the Retrofit services of the API server ----

    private static Retrofit retrofit;
    /**
     * Proxies keyed by their interface, valid only for the Retrofit held in retrofit; they are
     * read and written only inside the synchronized service method.
     */
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * One object per service interface, made by a Retrofit for the API server's address,
     * ApiClient.getBaseUrl() (made anew when that setting names another server). Answers are read
     * by Gson; callbacks run on the main thread.
     */
    private static synchronized <T> T service(Class<T> type) {
        // The address is read on every call, so a changed server setting takes effect on the next
        // service request.
        String baseUrl = ApiClient.getBaseUrl();
        // Builds the first Retrofit lazily and replaces it whenever the address differs from the
        // one it was built for.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
            // Proxies made by the old Retrofit would keep calling the old server, so the cache is
            // emptied along with it.
            services.clear();
        }
        Object api = services.get(type);
        // An interface seen for the first time gets its proxy created and cached; later calls
        // return that same object.
        if (api == null) {
            api = retrofit.create(type);
            services.put(type, api);
        }
        // The cast cannot fail, since each entry was made by retrofit.create for its own key.
        return type.cast(api);
    }

    /**
     * Each getter below returns the cached proxy for one interface, so repeated calls give the
     * same object until the base URL changes.
     */
    public static ServerApi getInstance() {
        return service(ServerApi.class);
    }

    public static TransitApi getApi() {
        return service(TransitApi.class);
    }

    public static ApiService getApiService() {
        return service(ApiService.class);
    }

    public static JobApi getApiClient() {
        return service(JobApi.class);
    }

    public static GpsApi getGpsApi() {
        return service(GpsApi.class);
    }

    public static PointApi pointApi() {
        return service(PointApi.class);
    }

    public static WhereIsApi whereIsApi() {
        return service(WhereIsApi.class);
    }

    public static NotificationApi getNotificationApi() {
        return service(NotificationApi.class);
    }

    public static UserApi getUserApi() {
        return service(UserApi.class);
    }

    /**
     * A 2xx answer; false for none.
     */
    public static boolean isSuccessful(Response<?> response) {
        return response != null && response.isSuccessful();
    }
}
