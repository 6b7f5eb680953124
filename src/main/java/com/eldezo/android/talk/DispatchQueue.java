package com.eldezo.android.talk;

import android.os.Handler;
import android.os.HandlerThread;

/** Background thread with its own looper that runs posted tasks in order. */
public class DispatchQueue extends HandlerThread {
    private final Handler handler;

    public DispatchQueue(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
