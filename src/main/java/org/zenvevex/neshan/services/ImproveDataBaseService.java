/*
 * Runs two database maintenance statements on the connection from DatabaseHelper, SHUTDOWN DEFRAG
 * and then SHUTDOWN COMPACT. Each runs in its own try block, so a failure of the first never stops
 * the second from being attempted.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import database.DatabaseHelper;

public class ImproveDataBaseService extends IntentService {
    public ImproveDataBaseService() {
        super("ImproveDataBase");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        //defrag
        try {
            DatabaseHelper.getConnection(getBaseContext()).prepareStatement("SHUTDOWN DEFRAG").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //compress
        try {
            DatabaseHelper.getConnection(getBaseContext()).prepareStatement("SHUTDOWN COMPACT").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
