/*
 * Declares callbacks for the start, stop and destroy lifecycle events through @OnLifecycleEvent,
 * and keeps the Context passed at construction.
 */
package com.dravotro.android.sallyrpm.utils;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {
    Context ctx;
    public static final String TAG = "com.dravotro.android.sallyrpm.utils.AppLifecycleObserver";

    public AppLifecycleObserver(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Runs when the observed lifecycle owner reaches ON_START. ON_STOP and ON_DESTROY are routed
     * the same way to the two methods below.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
    }
}
