/*
 * Requests packs from PackSyncManager on a new thread, but only if the network is connected when
 * the intent is handled. Any throwable from the request is printed and dropped.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.util.AppUtils;

import app.base.PackSyncManager;

public class PackHandlerService extends IntentService {

    public PackHandlerService() {
        super("PackHandlerService");
    }

    private void processPacks() {
        try {
            PackSyncManager packSyncManager = PackSyncManager.getInstance(this);
            packSyncManager.requestPacks();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public final void startProcessing() {
        if (AppUtils.isNetworkConnected(this)) {
            Thread thread = new Thread(() -> processPacks());
            thread.start();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        startProcessing();
    }
}
