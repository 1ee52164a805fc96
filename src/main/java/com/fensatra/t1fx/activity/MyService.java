package com.fensatra.t1fx.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.util.DataSyncer;

/**
 * Background service of the logged-in session. It runs the offline data download (DataSyncer)
 * for the screen bound to it, and ends when started with the extra "isexit" (the app quits) or
 * "logout" (the user logs out).
 */
public class MyService extends Service {

    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private DataSyncer syncer;
    private DataSyncer.ProgressListener progressListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (intent.getBooleanExtra("isexit", false) || intent.getBooleanExtra("logout", false))) {
            if (syncer != null) {
                syncer.pause();
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Receives the download progress of the running or next download.
     */
    public void setProgressListener(DataSyncer.ProgressListener listener) {
        this.progressListener = listener;
        if (syncer != null) {
            syncer.setListener(listener);
        }
    }

    /**
     * Starts (start true) or stops (start false) the offline data download.
     *
     * @return true when a download is running afterwards
     */
    public boolean startUpdate(boolean start) {
        if (syncer == null) {
            syncer = new DataSyncer(this);
            syncer.setListener(progressListener);
        }
        if (start) {
            syncer.start();
        } else {
            syncer.pause();
        }
        return syncer.isRunning();
    }

    @Override
    public void onDestroy() {
        if (syncer != null) {
            syncer.pause();
        }
        super.onDestroy();
    }
}
