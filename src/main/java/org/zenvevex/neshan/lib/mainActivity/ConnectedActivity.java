/*
 * Adds a shared DatabaseHelper session and device reporting to the map activity. onPreInit calls
 * initSdk itself, so the inherited SDK init, onReady and device id setup all finish before the
 * helper is fetched and the session listener registered. scheduleReport posts device details to
 * the info URL and then schedules the next report. onDestroy releases the helper before the
 * inherited teardown.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unnamed.AppContext;
import unnamed.ConnectedSessionListener;
import unnamed.DeviceIdProvider;
import unnamed.DeviceInfo;
import unnamed.JsonHttpClient;
import unnamed.DatabaseHelper;
import unnamed.SessionListener;
import unnamed.ServiceLocator;
import unnamed.ReportScheduler;

public abstract class ConnectedActivity extends NeshanMapActivity {
    protected DatabaseHelper sessionManager;

    private final SessionListener listener = new ConnectedSessionListener(this);

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        super.onPreInit(savedInstanceState);
        // initSdk must come before addListener because it is what assigns sessionManager.
        initSdk();

        sessionManager.addListener(listener);
    }

    @Override
    protected void initSdk() {
        super.initSdk();
        sessionManager = DatabaseHelper.getInstance(this);
    }


    public void scheduleReport() {
        sendDeviceInfo();
        // 6 * 3600 * 1000 = 21,600,000 ms, that is six hours, well within int range.
        ReportScheduler.schedule(this, 6 * 3600 * 1000);
    }

    /**
     * This method is private, so NeshanActivity's public sendDeviceInfo does not replace it;
     * scheduleReport calls this one.
     */
    private void sendDeviceInfo() {
        JsonHttpClient jSONParser = new JsonHttpClient();

        DeviceInfo deviceInfo = new DeviceInfo(this);

        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("module", "Native"));
        params.add(new BasicNameValuePair("method", "getInfo"));

        params.add(new BasicNameValuePair("resName", "res"));

        params.add(new BasicNameValuePair("uuid",
                DeviceIdProvider.getInstance(this).getUuid().toString()));

        params.add(new BasicNameValuePair("model", deviceInfo.getModel()));
        params.add(new BasicNameValuePair("version", deviceInfo.getVersion()));
        params.add(new BasicNameValuePair("android", String
                .valueOf(Build.VERSION.RELEASE)));

        jSONParser.post(ServiceLocator.get((AppContext) null).getConfig().getInfoUrl(), params);
    }

    @Override
    protected void onDestroy() {
        DatabaseHelper.release();
        super.onDestroy();
    }
}
