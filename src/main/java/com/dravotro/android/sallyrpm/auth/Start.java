/*
 * Splash screen that starts the Fetch service on a background thread when it is not already
 * running, then routes the user once onInit reports success. Routing reads two stored preferences:
 * no saved userid goes to Login, a userid without the welcomed flag goes to Welcome, and otherwise
 * the profile and data are fetched and HomeActivity opens.
 */
package com.dravotro.android.sallyrpm.auth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;

import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.services.Fetch;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

public class Start extends SallyActivity {
    /**
     * Set in onCreate before the background task is queued, so getCtx returns this activity from
     * inside the lambda.
     */
    Context ctx;
    Intent fetchIntent;

    public Context getCtx() {
        return ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);

        ctx = this;

        // The service check and start run on AsyncTask's default executor, off the main thread.
        AsyncTask.execute(() -> {

            Fetch f = new Fetch(getCtx());
            fetchIntent = new Intent(getCtx(), f.getClass());
            if (!isMyServiceRunning(f.getClass())) {
                this.startService(fetchIntent);
            }
        });
    }


    /**
     * Matches by fully qualified class name against each running service the system reports,
     * returning true at the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", true + "");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false + "");
        return false;
    }

    @Override
    public void onInit(int stat) {
        super.onInit(stat);
        String userId = SharePrefUtil.getString(this, "userid", "");
        boolean welcomed = SharePrefUtil.getBoolean(this, "welcomed", false);
        // Any status other than SUCCESS leaves this screen open without navigating. On success the
        // thread pauses one second before routing, and finish then drops the splash from the back
        // stack.
        if (stat == TextToSpeech.SUCCESS) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (userId.equals("")) {
                startActivity(new Intent(this, Login.class));
            } else {
                // welcomed is set true by Welcome's okay button, so Welcome opens only until that
                // button has been pressed once.
                if (!welcomed) {
                    startActivity(new Intent(this, Welcome.class));

                } else {
                    helpers.getProfile(this.getApplicationContext());
                    helpers.fetchAll(this);
                    startActivity(new Intent(this, HomeActivity.class).putExtra("dontload", false));
                }
            }
            finish();
        }
    }
}
