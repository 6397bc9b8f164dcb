/*
 * Base activity for the app's screens. It applies the theme and the saved locale before the
 * superclass onCreate, keeps the window in immersive full screen, and owns one TextToSpeech engine
 * that subclasses share. The engine is built on a background task, and onInit then sets its
 * language and raises ttsReady. speakOut flushes any current speech and attaches a progress
 * listener that switches the sally ImageView between the talking and idle animations;
 * stopSpeaking, onPause, onStop and onDestroy halt or release the engine. Subclasses must assign
 * sally themselves, since every animation step is skipped while it is null.
 */
package com.dravotro.android.sallyrpm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dravotro.android.sallyrpm.customviews.Sequenz;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class SallyActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    /**
     * Language code read from the "language" preference, or "default" to follow the device locale;
     * it is set in onCreate before any speech call reads it.
     */
    public String language;

    /**
     * Target of the talking and idle animations; it stays null unless a subclass assigns it, and
     * then all animation updates are skipped.
     */
    public ImageView sally;
    private Sequenz speakSeq;
    private Sequenz idleSeq;
    /**
     * Shared speech engine, created on a background thread in onCreate, so it can still be null
     * when speakOut or isSpeaking run.
     */
    public TextToSpeech tts;
    /**
     * Set true only in onInit, and only when the chosen language is neither missing data nor
     * unsupported.
     */
    public boolean ttsReady = false;
    /**
     * True when the activity was rebuilt from saved instance state, so subclasses can tell a
     * restore from a fresh start.
     */
    public boolean savedState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Theme and locale must be applied before super.onCreate and before any layout is
        // inflated; otherwise views would pick up the previous theme and strings.
        setTheme(R.style.AppTheme_BG);

        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing preference falls back to "default", which setAppLocale and onInit both map to
        // the device locale.
        language = sharedPref.getString("language",  "default");
        Objects.requireNonNull(language);
        setAppLocale(language);

        fullScreen();

        super.onCreate(savedInstanceState);


        // Engine construction runs off the main thread; passing this as the listener routes the
        // readiness callback to onInit.
        AsyncTask.execute(() -> {
            if (tts == null) {
                tts = new TextToSpeech(this, this);
            }
        });

        if(savedInstanceState != null){
            savedState = true;
        }

    }

    @Override
    public void onInit(int status) {

        // Any result other than LANG_MISSING_DATA or LANG_NOT_SUPPORTED, for example
        // LANG_AVAILABLE, marks the engine ready; the two failure codes leave ttsReady false.
        AsyncTask.execute(() -> {
            // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
            int result;

            if(language.equals("default")) {
                 result = tts.setLanguage(Locale.getDefault());
            } else {
                result = tts.setLanguage(new Locale(language));
            }

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "TTS Not Initialized");
            } else {
                Log.e("TTS", "Initialization Complete");
                ttsReady = true;
            }
        });


    }


    @Override
    protected void onResume() {
        // Returning to the screen restores immersive mode and cancels leftover speech, which also
        // resets the animation to idle.
        fullScreen();
        stopSpeaking();
        super.onResume();
    }


    @Override
    protected void onPause() {
        stopSpeaking();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Dialogs and the notification shade bring the system bars back, so they are hidden again
        // whenever focus changes.
        fullScreen();
        super.onWindowFocusChanged(hasFocus);

    }

    public void fullScreen() {
        // Posting defers the flag change to the handler's message queue rather than running
        // mainHide immediately.
        mHideHandler.post(mHideRunnable);
    }

    /**
     * Show page title
     */
    public void pageTitle(String text){
        TextView title = findViewById(R.id.lbl_title);
        // Layouts without a lbl_title view are tolerated by returning early.
        if(title == null){
            return;
        }
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    public void setBackButton(View backButton){
        backButton.setOnClickListener(v -> onBackPressed());
    }

    public void setHomeButton(View homeButton){
        homeButton.setOnClickListener(v -> {
            // Opens the home screen without finishing this one and plays a left-to-right slide.
            startActivity(new Intent(this, HomeActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    public boolean isSpeaking() {
        // Returns false while the engine has not been created yet.
        return tts != null && tts.isSpeaking();
    }

    public void speakOut(String speech, String id) {
        SharedPreferences sally = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Speech is suppressed only when the "sally" preference is exactly "never"; a missing
        // preference counts as "always".
        if(!sally.getString("sally",  "always").equals("never")){
            AsyncTask.execute(() -> {
                if(tts == null){
                    return;
                }

                // The language is re-applied before each utterance, using the value captured in
                // onCreate.
                if(this.language.equals("default")) {
                    tts.setLanguage(Locale.getDefault());
                } else {
                    tts.setLanguage(new Locale(this.language));
                }

                // The listener is attached again before each speak call, so onStart and onDone
                // drive the animation for this utterance.
                setTtsListener();
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                // The params map (utterance id and ring stream) is used only by the pre-Lollipop
                // speak overload; the newer overload receives the id and a null Bundle.
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any utterance still queued or playing, so a new call
                    // interrupts the previous one.
                    tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null, id);
                } else {
                    tts.speak(speech, TextToSpeech.QUEUE_FLUSH, params);
                }
            });

        } else {
            Toast.makeText(getApplicationContext(), "Sally Assistance has been turned off! Please go to Settings to activate it." ,Toast.LENGTH_LONG).show();
        }
    }

    public void stopSpeaking() {
        // stopSally runs even when the engine is null, so the idle animation is restored either
        // way; it posts its own work to the UI thread.
        AsyncTask.execute(() -> {
            if (tts != null) {
                tts.stop();
            }
            stopSally();
        });
    }

    /**
     * Animates Sally while an utterance is being spoken.
     */
    private void setTtsListener() {
        // The engine calls these methods on its own thread, so each view change is posted with
        // runOnUiThread.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                runOnUiThread(() ->{
                    if (sally != null) {
                        playSally();
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                runOnUiThread(() -> {
                    if (sally != null) {
                        stopSally();
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
    }

    private void playSally() {

        // Glide is bound to the activity here, so the load follows its lifecycle; the still frame
        // shows until the raw animation is decoded.
        runOnUiThread(() -> {
            if (sally != null) {
                Glide.with(this).load(R.raw.sally_talk)
                        .placeholder(R.drawable.sally_still)
                        .into(sally);
            }
        });
    }

    private void stopSally() {

        runOnUiThread(() -> {
            if (sally != null) {
                // This load uses the application context, so it is not tied to the activity's
                // lifecycle.
                Glide.with(getApplicationContext()).load(R.raw.sally_idle)
                        .placeholder(R.drawable.sally_still)
                        .into(sally);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only here is the engine shut down; onPause and onStop just stop playback, so the same
        // engine is reused on return.
        if(tts != null){
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();
        if(tts != null){
            tts.stop();
        }
    }

    public void loadSequenz(){

    }

    /**
     * Created during construction, so it is bound to the main looper and runs mainHide there.
     */
    private final Handler mHideHandler = new Handler();

    private final Runnable mHideRunnable = this::mainHide;

    private void mainHide() {
        // These flags hide the status and navigation bars, lay content out behind them with stable
        // insets, and let a swipe reveal the bars only briefly.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                getWindow().getDecorView().setSystemUiVisibility(flag);

    }

    /**
     * @param locale language
     */
    public void setAppLocale(String locale) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        // Codes are lower-cased before building the Locale, and "default" keeps the device locale.
        // updateConfiguration changes these resources, so strings loaded afterwards use the chosen
        // language.
        if(locale.equals("default")) {
            conf.setLocale(Locale.getDefault());
        } else {
            conf.setLocale(new Locale(locale.toLowerCase()));
        }
        res.updateConfiguration(conf, dm);
    }
}
