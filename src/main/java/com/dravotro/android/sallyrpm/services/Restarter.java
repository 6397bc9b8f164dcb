/*
 * Restarts the Fetch service when it receives a broadcast, falling back to starting it as a
 * foreground service if a plain start throws.
 */
package com.dravotro.android.sallyrpm.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Restarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, Fetch.class));
        } catch (Exception e) {
            context.startForegroundService(new Intent(context, Fetch.class));
        }
    }
}
