/*
 * When the network is connected, runs on a new thread, in this order, the saved jobs from
 * JobManager, then the command fetch through CacheStore, then the pack request from
 * PackSyncManager.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.util.AppUtils;

import app.command.CacheStore;

import app.data.saved.JobManager;

import app.base.PackSyncManager;

/**
 * Job sending service
 *
 * this class use for run jobs when we run this service to send jobs
 */
public class JobSendingService extends IntentService {

    //constructor of class
    public JobSendingService() {
        super("JobSendingService");
    }


    //run jobs
    private void runJobs(){
        JobManager jobManager = new JobManager(this);
        jobManager.runJobs();
        CacheStore.getInstance(this).fetchCommands();
        PackSyncManager packSyncManager = PackSyncManager.getInstance(this);
        packSyncManager.requestPacks();
    }


    //start jobs
    public final void startJobs() {
        // Without a connection the call returns without doing anything, and nothing here retries
        // later.
        if (AppUtils.isNetworkConnected(this)) {
            Thread thread = new Thread(() -> runJobs());
            thread.start();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        startJobs();
    }
}
