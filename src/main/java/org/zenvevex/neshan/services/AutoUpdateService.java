/*
 * Fetches a remote version.json when the service handles an intent and the network is connected,
 * and prepares an update APK in the app's external downloads directory. The JSON is used only when
 * it has version, url, type, md5 and target, target is 53009 or -1, and version is greater than
 * 53009. An APK already present with a matching MD5 is recorded at once; otherwise the file is
 * deleted and UpdateDownloadTask fetches it on the thread pool executor. Both paths end in
 * saveUpdatePreferences, which writes the details to the "UPDATE" shared preferences.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import api.ApiClient;
import app.util.AppUtils;
import app.util2.JsonUtils;
import shared.app.core.utils.Md5Utils;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateService extends IntentService {
    public String updateUrl = "http://update.example/";

    public AutoUpdateService() {
        super("AutoUpdateService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        updateUrl += "mashhad/version.json";
        if (AppUtils.isNetworkConnected(this))
            ApiClient.send(ApiClient.HttpMethod.GET, updateUrl,
                    null,
                    inputStream -> {
                        try {
                            String str = StringUtils.readStream(inputStream);
                            if (StringUtils.isNotEmpty(str)) {
                                JSONObject json = new JSONObject(str);
                                // A response missing any required key is ignored; parse and read
                                // errors are only printed.
                                if (JsonUtils.hasAllKeys(json, "version", "url", "type", "md5", "target"))
                                    handleUpdateInfo(json);
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    null);
    }

    public void handleUpdateInfo(JSONObject json) throws JSONException {
        int version = json.getInt("version");
        int targetVersion = json.getInt("target");
        String type = json.getString("type");
        String md5 = json.getString("md5");
        if (targetVersion == 53009 || targetVersion == -1) {
            if (version > 53009) {
                // The file name joins package name and version, e.g. version 53010 gives
                // "<package>.53010.apk" in the downloads directory.
                String apkAddress = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + version + ".apk";
                File targetApk = new File(apkAddress);
                // A matching checksum means the earlier download is complete, so it is recorded
                // without fetching again.
                if (targetApk.exists() && Md5Utils.check(md5, targetApk)) {
                    saveUpdateInfoFor(this, version, targetVersion, type, apkAddress, md5);
                } else {
                    if (targetApk.exists()) targetApk.delete();
                    new UpdateDownloadTask(json).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public static void saveUpdateInfoFor(AutoUpdateService p,
                                         int version, int targetVersion, String type, String address, String md5) {
        p.saveUpdatePreferences(version, targetVersion, type, address, md5);
    }

    /**
     * Inner class, so it reaches the service's storage directories and package name and hands its
     * result back through saveUpdateInfoFor.
     */
    public class UpdateDownloadTask extends AsyncTask<Void, Void, Boolean> {

        public URL sourceUrl;
        public String destinationPath, md5, updateType;
        public int versionCode, targetCode;

        public UpdateDownloadTask(JSONObject json) {
            // The same JSON keys are read again here; if any read fails, the remaining fields keep
            // their defaults and the error is printed.
            try {
                sourceUrl = new URL(json.getString("url"));
                versionCode = json.getInt("version");
                targetCode = json.getInt("target");
                updateType = json.getString("type");
                md5 = json.getString("md5");
                destinationPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + versionCode + ".apk";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) sourceUrl.openConnection();
                // Connect and read each give up after 15 seconds, ending in the catch and
                // returning false.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                // Any status other than 200 returns false without writing a file.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    OutputStream outputStream = new FileOutputStream(destinationPath);
                    int read;
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4096-byte chunks until read returns -1.
                    while (-1 != (read = inputStream.read(buffer)))
                        outputStream.write(buffer, 0, read);
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    File updateApk = new File(destinationPath);
                    // A checksum mismatch deletes the file, so the next check starts a fresh
                    // download.
                    if (updateApk.exists() && Md5Utils.check(md5, updateApk))
                        return true;
                    else
                        updateApk.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean downloaded) {
            super.onPostExecute(downloaded);
            // Runs on the main thread after doInBackground and records this update's details in
            // preferences.
            saveUpdateInfoFor(AutoUpdateService.this, versionCode, targetCode, updateType, destinationPath, md5);
        }
    }

    public final void saveUpdatePreferences(int version, int targetVersion, String type, String address, String md5) {
        SharedPreferences sp = getSharedPreferences("UPDATE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("version", version);
        editor.putInt("target", targetVersion);
        editor.putString("type", type);
        editor.putString("address", address);
        editor.putString("md5", md5);
        // apply writes the values asynchronously; the keys mirror the JSON fields, with address
        // holding the local APK path instead of the url.
        editor.apply();
    }
}
