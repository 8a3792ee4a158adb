package com.obbevel.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Checks the network connection on a background thread and reports the answer on the main
 * thread.
 */
public class CheckInternetConnectionWithoutAsyncTask {
    private static final String TAG = "CheckInternet";

    /** Receives the result of a check. */
    public interface BooleanCallback {
        void onResult(boolean connected);
    }

    private final Context ctx;
    private final AppExecutors executors;

    public CheckInternetConnectionWithoutAsyncTask(Context ctx, AppExecutors executors) {
        // Holds the application context where there is one, so this object never keeps an Activity
        // alive; it falls back to the given context when that is null.
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.executors = executors;
    }

    public void checkInternetConnection(final BooleanCallback cb) {
        executors.background().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread; the callback then runs once per call on the main
                // thread. A null callback fails there, not here.
                final boolean connected = isConnected();
                executors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(connected);
                    }
                });
            }
        });
    }

    @SuppressWarnings("deprecation")
    private boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network counts as not connected.
            return info != null && info.isConnected();
        } catch (Exception e) {
            Log.w(TAG, "connectivity check failed", e);
            return false;
        }
    }
}
