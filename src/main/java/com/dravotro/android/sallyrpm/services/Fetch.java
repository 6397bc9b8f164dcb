/*
 * Runs as a sticky foreground service that, while a user id is stored, calls helpers.fetchAll one
 * second after start and then every hour. onStartCommand builds the silent notification channel
 * and notification, enters the foreground, reads the user id and starts the timer. The timer task
 * hands each fetch to AsyncTask so the timer thread is not held by it. When destroyed with a user
 * still stored, the service broadcasts to Restarter so that it is started again.
 */
package com.dravotro.android.sallyrpm.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.auth.Start;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.Timer;
import java.util.TimerTask;

public class Fetch extends Service {
    private static String TAG = "fetch";
    private static int FOREGROUND_ID = 1339;
    private final String CHANNEL_ID = "_sally_";
    private final String CHANNEL_ID2 = "__sally__";
    private final String CHANNEL_NAME = "SallyRPM";
    private final String CHANNEL_DESC = "Channel for displaying Sally notifications";
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Read once per start command and checked on each tick, so it reflects the stored id as of the
     * last start.
     */
    private String uid;
    long oldTime = 0;

    public Fetch() {
    }

    public Fetch(Context applicationContext) {
        super();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            createChannel();
            Notification notification = buildForegroundNotification();
            // startForeground runs before the user-id check, so the notification shows even when
            // nobody is logged in and no timer runs.
            startForeground(FOREGROUND_ID, notification);
            uid = SharePrefUtil.getString(getBaseContext(), "userid", "");
            if (!uid.equals("")) {
                startTimer();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and restarts the timer.
        return START_STICKY;
    }

    public void startTimer() {
        // A second start replaces the running timer rather than adding another.
        stoptimertask();
        timer = new Timer();
        initializeTimerTask();
        // The first run comes after 1000 ms and then every 3 600 000 ms, which is hourly. At a
        // fixed rate, late runs are caught up rather than shifting the schedule.
        timer.scheduleAtFixedRate(timerTask, 1000, 3600 * 1000);
    }

    public void initializeTimerTask() {
        try {
            timerTask = new TimerTask() {
                public void run() {
                    try {
                        if (!uid.equals("")) {
                            AsyncTask.execute(() -> helpers.fetchAll(getBaseContext()));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            };
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The user id is re-read here, so after logout clears stored values the service stops
            // without sending a restart broadcast.
            if (!SharePrefUtil.getString(getBaseContext(), "userid", "").equals("")) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setClass(this, Restarter.class);
                sendBroadcast(broadcastIntent);
                stoptimertask();
            } else {
                stoptimertask();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private Notification buildForegroundNotification() {

        Intent intent = new Intent(this, Start.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID2)
                .setContentTitle("Sally")
                .setContentText(getString(R.string.sally_is_now_active))
                .setSmallIcon(R.mipmap.sally)
                .setContentIntent(pendingIntent);
        return notificationBuilder.build();

    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_NONE keeps this channel's notifications silent and out of the shade.
            // Re-creating an existing channel does nothing, so this can run on every start
            // command.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID2, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            mChannel.setDescription(CHANNEL_DESC);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
