/*
 * The executors that screen sharing runs on: backgroundExecutor for captures and listener calls,
 * executor, a single thread that handles a data channel's packets in order, and main, the UI
 * thread.
 */
package com.e1c.mobile;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppExecutors {
    static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static final Executor main = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private AppExecutors() {
    }
}
