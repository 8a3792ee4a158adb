package com.obbevel.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors: one for background work (network, disk) and one that runs on the main
 * thread.
 */
public class AppExecutors {
    private static AppExecutors instance;

    private final ExecutorService background;
    private final Executor mainThread;

    private AppExecutors() {
        // Unbounded cached pool: idle threads are reused and new ones are made as needed, so tasks
        // here never wait behind each other in a queue.
        background = Executors.newCachedThreadPool();
        mainThread = new MainThreadExecutor();
    }

    /**
     * Synchronized so concurrent first calls still create only one instance and one pool.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public ExecutorService background() {
        return background;
    }

    public Executor mainThread() {
        return mainThread;
    }

    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so commands run on the main thread in the order posted,
         * whatever thread calls execute.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
