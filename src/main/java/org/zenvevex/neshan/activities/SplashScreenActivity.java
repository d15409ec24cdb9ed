/*
 * Runs startup work behind a splash screen and then opens the main screen. onCreate starts
 * loadingThread, which calls the application's initLayers and then posts proceedAfterShortDelay to
 * the UI thread. InitTask also runs on the first start, when the stored database version is below
 * 413, or when a listed map is newer. It copies map assets, unzips the database if needed and
 * tests it with a query. The flags initTaskPending and layersReady let whichever of the two
 * finishes last call scheduleNextScreen. A failed check shows an error dialog that closes the
 * screen instead.
 */
package org.zenvevex.neshan.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.base.BaseActivity;

import app.util.ActivityLauncher;
import app.util2.FileUtils;
import app.util2.MapLayers;
import app.util2.Preferences;
import app.util2.StringUtils;

import app.map.geo.Screen;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.MapItem;

import database.DatabaseHelper;

public class SplashScreenActivity extends BaseActivity {
    /**
     * Free bytes are block size times available blocks, divided by 1024*1024. For example,
     * 4096-byte blocks with 10240 available give 41943040 bytes, which is 40 MB. From API 18 on
     * the long getters are used, and older releases use the int ones.
     */
    public static float getFreeSpaceMb(File directory) {
        final StatFs fss = new StatFs(directory.getPath());
        float size = 0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            size = (float) fss.getBlockSizeLong() * (float) fss.getAvailableBlocksLong();
        else
            size = (float) fss.getBlockSize() * (float) fss.getAvailableBlocks();
        return size / (1024 * 1024); // MB
    }
    public class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // An exception here skips the unzip and the test query, so the task reports false
                // and the error dialog appears.
                MapLayers.copyAllMapAssets(getBaseContext());
                // copy database if it is outdated
                if(databaseOutdated) {
                    String destDirPath = getApplicationInfo().dataDir + "/databases";
                    String archiveName = "zurich.zip";
                    FileUtils.unzipAsset(getBaseContext(), archiveName, destDirPath);
                    // The version is stored only after the unzip returned without an exception, so
                    // a failed copy is tried again on the next launch by the check in onCreate.
                    Preferences.getInstance(getBaseContext()).putInt(Screen.Database, "databaseVersion", 413);
                }
                // test that database works correctly
                Connection connection = DatabaseHelper.getInstance(getBaseContext());
                // The test query must return one row holding 13; an empty result is still treated
                // as a good state.
                ResultSet resultSet = connection.createStatement().executeQuery("select 13");
                if(!resultSet.next())
                    return true;
                return resultSet.getInt(1) == 13;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exceptions report a bad state, so the error dialog is shown.
            return false;
        }

        @Override
        public void onPostExecute(Boolean dbGoodState) {
            super.onPostExecute(dbGoodState);
            if(dbGoodState) {
                initTaskPending = false;
                // If the loading thread is still running and the layers are not ready, nothing is
                // scheduled here. proceedAfterShortDelay will later find initTaskPending cleared
                // and schedule the next screen itself.
                if(!loadingThread.isAlive() || layersReady)
                    scheduleNextScreen(1500);
            } else {
                showDatabaseError();
            }
        }
    }

    public final void showDatabaseError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.error));
        String dbPath = getApplicationInfo().dataDir + "/databases";
        float freeSpace = getFreeSpaceMb(new File(dbPath));
        String message = getResources().getString(R.string.error_open_database);
        // With under 40 MB free in the app's databases folder, the open-database message is
        // swapped for the disk-size message.
        if (freeSpace < 40.0f) {
            String messageTemplate = getResources().getString(R.string.error_disk_size);
            message = messageTemplate;
        }
        builder.setMessage(message);
        // The button and any other dismissal both finish the activity, so the splash never stays
        // open behind a closed error dialog.
        builder.setPositiveButton(R.string.cancel, (dialog, which) -> onErrorCancel(dialog, which));
        builder.setOnDismissListener(dialog -> this.onErrorDismiss(dialog));
        builder.show();
    }

    private void onErrorCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    private void onErrorDismiss(DialogInterface dialog) {
        finish();
    }

    public Thread loadingThread;
    public boolean firstStart;
    public boolean databaseOutdated;

    /**
     * These three flags are set and read only on the UI thread, from onCreate, onPostExecute and
     * the runnable posted by the loading thread.
     */
    private boolean nextScreenScheduled;
    private boolean initTaskPending;
    private boolean layersReady;

    public final void scheduleNextScreen(int waitTime) {
        // The loading thread and the database check may both get here (the thread can end before
        // the check looks at it): the main screen is opened once.
        if (nextScreenScheduled)
            return;
        nextScreenScheduled = true;
        findViewById(R.id.llFL).setVisibility(View.GONE);
        // The Handler binds to the calling thread's looper, which is the UI thread for every
        // caller here. llFL is hidden at once, while the main screen opens only after waitTime
        // milliseconds.
        new Handler().postDelayed(() -> startMainRouting(), waitTime);
    }

    private void proceedAfterShortDelay() {
        final int _500ms = 500;
        // layersReady is set before the pending check so that a later onPostExecute can see the
        // layers are done and schedule the next screen itself.
        layersReady = true;
        if (initTaskPending)
            return;
        try {
            scheduleNextScreen(_500ms);
        } catch (Throwable t) {
        }
    }

    private void initDatabaseAndWait() {
        ((NeshanApplication) getApplication()).initLayers();
        runOnUiThread(() -> proceedAfterShortDelay());
    }

    private void openMainScreen() {
        // The splash screen's own intent is passed to the launcher, and the splash then finishes.
        ActivityLauncher.startMainActivity(this, getIntent());
        finish();
    }

    private void startMainRouting() {
        new Thread(() -> openMainScreen()).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        loadingThread = new Thread(() -> initDatabaseAndWait());
        loadingThread.start();

        Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        ((TextView) findViewById(R.id.tv1)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv2)).setTypeface(typeface);
        // just change the progressbar color
        ProgressBar loading = findViewById(R.id.progressBar);
        loading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        // The stored version defaults to 0, so a fresh install counts as outdated; a stored 412 is
        // outdated, while a stored 413 is not.
        databaseOutdated = 413 > Preferences.getInstance(this).getInt(Screen.Database, "databaseVersion", 0);
        // checkAndMarkFirstStart is always evaluated, so the first-start flag is cleared on the
        // first launch, while hasMapUpdates runs only when the first two are false. When no task
        // is needed but loadingThread is still alive, proceedAfterShortDelay schedules the next
        // screen once it runs.
        if(checkAndMarkFirstStart() || databaseOutdated || hasMapUpdates()) {
            initTaskPending = true;
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(!loadingThread.isAlive()) {
            // if this is run after an action it works faster
            final int _500ms = 500;
            final int _1500ms = 1500;
            scheduleNextScreen(getIntent().hasExtra("action") ? _500ms : _1500ms);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public boolean hasMapUpdates() {
        // Each map in the raw map JSON is compared with the version stored under a key made from
        // its name, which defaults to 0. The first map whose listed version is higher, for example
        // 3 against a stored 2, returns true.
        String mapHistory = StringUtils.readRawResource(this, R.raw.map);
        List<MapItem> mapItems = MapItem.parsJsonArray(mapHistory);
        final int defaultValue = 0;
        for(MapItem mapItem : mapItems){
            String key = StringUtils.toPrefKey(mapItem.name);
            int version = Preferences.getInstance(this).getInt(Screen.Map, key, defaultValue);
            if(mapItem.version > version)
                return true;
        }
        return false;
    }

    public final boolean checkAndMarkFirstStart() {
        // firstStart defaults to true and is written false on the first call, so this returns true
        // only once until the app's data is cleared.
        firstStart = Preferences.getInstance(this).getBoolean(Screen.Splash, "firstStart", true);
        if(firstStart)
            Preferences.getInstance(this).putBoolean(Screen.Splash, "firstStart", false);
        return firstStart;
    }
}
