/*
 * Hub screen listing the tests. It opens ViewTest for a measuring device or CDCActivity for the
 * Covid checker. The "profile" preference's JSON marks which tests were requested. The "devices"
 * preference supplies a device value per test, which onClick passes as the "device" extra.
 * Choosing a test that was not requested shows and speaks a warning instead of opening it. A
 * Merlin connectivity monitor, bound in onResume and unbound in onPause, calls helpers.saveOffline
 * whenever a connection is made.
 */
package com.dravotro.android.sallyrpm.tests;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.novoda.merlin.Connectable;
import com.novoda.merlin.Merlin;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;

import org.json.JSONObject;

public class Tests extends SallyActivity implements View.OnClickListener{

    private final  String TAG = "tests";
    /**
     * Device values parsed from the "devices" preference by getDevices and sent to ViewTest; they
     * stay empty when parsing fails.
     */
    private String bpm = "";
    private String thermometer = "";
    private String spo2 = "";
    private String ecg = "";
    private String weight = "";
    private String glucose = "";
    private String uid;

    /**
     * Whether the profile's "test" string asked for each test. All stay false if the profile is
     * missing or unparseable, and then every test except the Covid checker shows the not-requested
     * warning.
     */
    private Boolean isBpm = false;
    private Boolean isSpo2 = false;
    private Boolean isTemp = false;
    private Boolean isWeight = false;
    private Boolean isGlucose = false;

    private SweetAlertDialog dialog;
    private Merlin merlin;

    /**
     * This English text is replaced in onCreate by the localized string.
     */
    private String sally_talk = "Please select any of the options to perform or view your test result";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_tests);

        pageTitle(getString(R.string.tests).toUpperCase());
        setBackButton(findViewById(R.id.img_back));

        sally_talk = getString(R.string.pls_select_any_of_the_options);
        sally = findViewById(R.id.sally);
        this.loadSequenz();

        // Tapping the assistant toggles speech: it stops an ongoing utterance, or otherwise
        // repeats the prompt.
        sally.setOnClickListener(view -> {
            if(isSpeaking()){
                this.stopSpeaking();
            }else{
                speakOut(sally_talk, "tests");
            }
        });

        findViewById(R.id.bpm).setOnClickListener(this);
        findViewById(R.id.temp).setOnClickListener(this);
        findViewById(R.id.spo2).setOnClickListener(this);
        findViewById(R.id.covid).setOnClickListener(this);
        findViewById(R.id.weight).setOnClickListener(this);
        findViewById(R.id.glucose).setOnClickListener(this);

        uid = SharePrefUtil.getString(this, "userid", "");
        dialog = new SweetAlertDialog(this);

        try {
            String profile = SharePrefUtil.getString(this, "profile", "");
            JSONObject json = new JSONObject(profile);
            // contains is a substring check, so a test string of "bpm,weight" turns on isBpm and
            // isWeight only.
            String selTests = json.getString("test");
            if(selTests.contains("bpm")){
                this.isBpm = true;
            }
            if(selTests.contains("spo2")){
                this.isSpo2 = true;
            }
            if(selTests.contains("temp")){
                this.isTemp = true;
            }
            if(selTests.contains("weight")){
                this.isWeight = true;
            }
            if(selTests.contains("glucose")){
                this.isGlucose = true;
            }
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }

        getDevices();

        // The connect callback runs on every transition to connected, and each time it calls
        // helpers.saveOffline with this activity.
        merlin = new Merlin.Builder().withConnectableCallbacks().build(this);
        merlin.registerConnectable(new Connectable() {
            @Override
            public void onConnect() {

                helpers.saveOffline(Tests.this);

            }
        });

    }


    @Override
    public void onInit(int status) {

        // Same rule as the Covid screen: nothing is spoken when the state is being restored, and
        // the rest runs on a background thread.
        if (this.savedState) {
            return;
        } else {
            AsyncTask.execute(() -> {
                String text = sally_talk;
                if (status == TextToSpeech.SUCCESS) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String is_sally = sp.getString("sally", "always");
                    if (is_sally.equals("always")) {
                        speakOut(text, "tests");
                    }
                }
            });

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause limits connectivity callbacks to while the screen
        // is in the foreground.
        merlin.bind();
    }

    @Override
    protected void onPause() {
        merlin.unbind();
        super.onPause();
    }

    /**
     * Reads the device value for each test. It then calls helpers.getReadings with a fixed number
     * per device: 1 bpm, 2 spo2, 3 thermometer, 5 weight, 6 glucose. Afterwards it loads the
     * profile and picks the logo image.
     */
    private void getDevices(){

        try{
            String devices = SharePrefUtil.getString(this, "devices", "");
            JSONObject json = new JSONObject(devices);
            // getString throws on a missing key, which stops the remaining fields and every
            // getReadings call. With no "weight" key, bpm is still set but weight and glucose stay
            // empty and no readings are fetched.
            this.ecg = json.getString("ecg");
            this.thermometer = json.getString("thermometer");
            this.spo2 = json.getString("spo2");
            this.bpm = json.getString("bpm");
            this.weight = json.getString("weight");
            this.glucose = json.getString("glucose");


            helpers.getReadings(this, 1, this.bpm);
            helpers.getReadings(this, 2, this.spo2);
            helpers.getReadings(this, 3, this.thermometer);
            helpers.getReadings(this, 5, this.weight);
            helpers.getReadings(this, 6, this.glucose);

        }catch (Exception e){
            Log.e(TAG,e.toString());
        }


        // Outside the try, so the profile is still loaded when the devices JSON fails to parse.
        helpers.getProfile(this);

        HashMap data = helpers.fetchProfile(this);

        // A non-empty practice_photo is loaded from API.URL_HOSPITAL_PICS with disk caching and
        // the bundled logo as placeholder. An empty one shows the bundled logo. A missing key or
        // null value leaves the view untouched.
        if(data.containsKey("practice_photo")){
            if(data.get("practice_photo") != null) {
                String picture = data.get("practice_photo").toString();
                if (!picture.equals("")) {
                    Glide.with(this).load(API.URL_HOSPITAL_PICS + picture).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.logo).into((ImageView) findViewById(R.id.logo));
                }else{
                    Glide.with(this).load(R.drawable.logo).into((ImageView) findViewById(R.id.logo));
                }
            }
        }


    }

    @Override
    public void onClick(View v) {

        // ViewTest is the default target, and chk starts true so the Covid entry, which needs no
        // request flag, always opens.
        Intent experience = new Intent(getApplicationContext(), ViewTest.class);
        boolean chk = true;
        switch (v.getId()) {
            case R.id.bpm:
                experience.putExtra("Name", "Blood Pressure");
                experience.putExtra("device", bpm);
                chk = isBpm;
                break;
            case R.id.spo2:
                experience.putExtra("Name", "SpO2");
                experience.putExtra("device", spo2);
                chk = isSpo2;
                break;
            case R.id.temp:
                experience.putExtra("Name", "Temperature");
                experience.putExtra("device", thermometer);
                chk = isTemp;
                break;
            case R.id.covid:
                // The Covid entry swaps in a CDCActivity intent and passes an empty device.
                experience = new Intent(getApplicationContext(),CDCActivity.class);
                experience.putExtra("Name", "Covid-19");
                experience.putExtra("device", "");

                break;
            case R.id.weight:
                experience.putExtra("Name", "Weight");
                experience.putExtra("device", weight);
                chk = isWeight;
                break;
            case R.id.glucose:
                experience.putExtra("Name", "Glucose");
                experience.putExtra("device", glucose);
                chk = isGlucose;
                break;

        }


        if(chk){
            startActivity(experience);
        }else{
            SweetAlertDialog sd = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sd.setTitleText (getString(R.string.test_not_recommended))
                    .setContentText(getString(R.string.this_test_was_not_requested))
                    .setConfirmButton(getString(R.string.okay).toUpperCase(), sDialog -> {
                        sd.dismissWithAnimation();
                    });

            // Dismissing the warning also stops its spoken version if it is still playing.
            sd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(isSpeaking()){
                        stopSpeaking();
                    }
                }
            });

            sd.show();


            // Speech only happens when the "sally" preference is "always", which is also the value
            // assumed when it is unset.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String is_sally = sp.getString("sally", "always");
            if (is_sally.equals("always")) {
                speakOut(getString(R.string.this_test_was_not_requested), "tests");
            }
        }


    }
}
