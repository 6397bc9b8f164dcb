package com.dravotro.android.sallyrpm.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole app, built on the application context. A new application context
 * (a new app instance) gets a new queue.
 */
public class AppSingleton {

    private static AppSingleton mAppSingletonInstance;
    private final Context mContext;
    private final RequestQueue mRequestQueue;

    private AppSingleton(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized AppSingleton getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (mAppSingletonInstance == null || mAppSingletonInstance.mContext != app) {
            mAppSingletonInstance = new AppSingleton(app);
        }
        return mAppSingletonInstance;
    }

    /**
     * The tag lets a screen cancel its own requests as a group.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        mRequestQueue.add(req);
    }
}
