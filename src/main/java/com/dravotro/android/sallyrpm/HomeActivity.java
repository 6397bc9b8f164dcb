/*
 * Runs the patient home screen: it builds a spoken greeting from the stored profile, may gate the
 * screen behind a four-digit PIN keypad, shows a one-time feature tutorial and routes tile taps to
 * the feature activities. onCreate picks between the keypad and the tutorial using the "dontload"
 * extra and the saved PIN_ACCESS flag. The keypad sets pinAccess on success, onSaveInstanceState
 * keeps it across recreation, and onInit reads it to choose between asking for the PIN and
 * greeting. onResume reloads the practice logo each time the screen returns.
 */
package com.dravotro.android.sallyrpm;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravotro.android.sallyrpm.calendar.CalendarActivity;
import com.dravotro.android.sallyrpm.medications.MedicationManager;
import com.dravotro.android.sallyrpm.profiles.Account;
import com.dravotro.android.sallyrpm.profiles.Settings;
import com.dravotro.android.sallyrpm.supports.Support;
import com.dravotro.android.sallyrpm.tests.Tests;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.Update;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Objects;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class HomeActivity extends SallyActivity implements View.OnClickListener {
    /**
     * Bundle key under which pinAccess survives activity recreation, so a rotated screen does not
     * ask for the PIN again.
     */
    private static final String PIN_ACCESS = "PIN_ACCESS";
    private String name;
    private ImageView logo;
    /**
     * Held as a field so both the keypad listener and onDestroy can dismiss the same dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Becomes true once the PIN is accepted or the tutorial path is taken; onInit reads it to pick
     * which sentence to speak.
     */
    private boolean pinAccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        sally = findViewById(R.id.sally);

        Update.checkForUpdate(this);

        HashMap profile = helpers.fetchProfile(this);
        // Dots are stripped from the title, so a title "Mrs." followed by first and last name
        // gives "Mrs First Last" for the greeting; requireNonNull throws if the profile has no
        // title.
        name = Objects.requireNonNull(profile.get("title")).toString().replaceAll("\\.", "") + " " + profile.get("fname") + " " + profile.get("lname");
        logo = findViewById(R.id.logo);

        // Tapping the assistant image toggles speech: it stops speaking if speech is in progress,
        // otherwise it says the greeting.
        sally.setOnClickListener(view -> {
            Log.e("sally", isSpeaking() + "");
            String text = getResources().getString(R.string.greeting, name);
            if (isSpeaking()) {
                stopSpeaking();
            } else {
                speakOut(text, "hello");
            }
        });

        TextView patient_name = findViewById(R.id.patient_name);
        patient_name.setText(String.format("%s %s", profile.get("fname"), profile.get("lname")));

        findViewById(R.id.tests).setOnClickListener(this);
        findViewById(R.id.medication).setOnClickListener(this);
        findViewById(R.id.calendar).setOnClickListener(this);
        findViewById(R.id.messages).setOnClickListener(this);
        findViewById(R.id.report).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        // With no extras at all, neither the keypad nor the tutorial is shown.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When "dontload" is false, the PIN is asked on a fresh start, and after recreation it
            // is asked only if PIN_ACCESS was saved as false.
            if (!bundle.getBoolean("dontload")) {
                if (savedInstanceState == null) {
                    passWord();
                } else {
                    if (!savedInstanceState.getBoolean(PIN_ACCESS)) {
                        passWord();
                    } else {
                        showTutorial();
                        pinAccess = true;
                    }
                }
            } else {
                // When "dontload" is true, the keypad appears only if a saved state exists with
                // PIN_ACCESS false; a fresh start goes straight to the tutorial.
                if (savedInstanceState != null && !savedInstanceState.getBoolean(PIN_ACCESS)) {
                    passWord();
                } else {
                    showTutorial();
                    pinAccess = true;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(PIN_ACCESS, pinAccess);
    }

    @Override
    public void onInit(int status) {
        // Returns early when the inherited savedState flag is set, so nothing is spoken then.
        if (savedState) return;

        // The preference read and speech run through AsyncTask.execute, off the main thread.
        AsyncTask.execute(() -> {
            if (status == TextToSpeech.SUCCESS) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String s = myPrefs.getString("sally", "always");

                Bundle bundle = getIntent().getExtras();
                // Asks for the PIN aloud only while the keypad path is pending (extras present,
                // "dontload" false, PIN not yet accepted); otherwise it greets. Either sentence is
                // spoken only when the "sally" preference is "always", which is also its default.
                if (bundle != null && !bundle.getBoolean("dontload") && !pinAccess) {
                    if (Objects.equals(s, "always")) {
                        speakOut(getResources().getString(R.string.pin_request, name), "hello");
                    }
                } else {
                    if (Objects.equals(s, "always")) {
                        speakOut(getResources().getString(R.string.greeting, name), "hello");
                    }
                }
            } else {
                Log.e("TTS", "Initialization Failed");
            }
        });
    }

    /**
     * Builds and shows a non-cancelable keypad dialog that checks the entered PIN against the
     * stored "pass_text" value.
     */
    private void passWord() {
        String pass = SharePrefUtil.getString(getApplicationContext(), "pass_text", "");
        String uid = SharePrefUtil.getString(getApplicationContext(), "userid", "");
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.keypad, null);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);
        // Not cancelable, so tapping outside or pressing back cannot dismiss the keypad without a
        // correct PIN.
        dialog.setCancelable(false);
        alertDialog = dialog.create();

        final EditText passText = dialogView.findViewById(R.id.password_field);
        Button key0 = dialogView.findViewById(R.id.key0);
        Button key1 = dialogView.findViewById(R.id.key1);
        Button key2 = dialogView.findViewById(R.id.key2);
        Button key3 = dialogView.findViewById(R.id.key3);
        Button key4 = dialogView.findViewById(R.id.key4);
        Button key5 = dialogView.findViewById(R.id.key5);
        Button key6 = dialogView.findViewById(R.id.key6);
        Button key7 = dialogView.findViewById(R.id.key7);
        Button key8 = dialogView.findViewById(R.id.key8);
        Button key9 = dialogView.findViewById(R.id.key9);
        Button keyClear = dialogView.findViewById(R.id.keyClear);
        Button keyBack = dialogView.findViewById(R.id.keyBack);

        // One listener serves all twelve keys; the two control keys are matched by id, and any
        // other key appends its own label to the field.
        View.OnClickListener buttonclickListener = view -> {
            switch (view.getId()) {
                case R.id.keyClear:
                    passText.setText(null);
                    break;
                case R.id.keyBack:
                    // The back key closes this activity and those below it in the task, leaving
                    // the app rather than skipping the PIN.
                    finishAffinity();
                    break;
                default:
                    passText.append(((TextView) view).getText());
                    // The check runs automatically on the fourth character, so no enter key is
                    // needed; a wrong PIN shows a toast and clears the field for a new try.
                    if (passText.getText().length() == 4) {
                        String pin = passText.getText().toString();
                        // The digits are combined with the stored "userid" through helpers.hashPin
                        // and compared to "pass_text"; if either preference is missing, it is read
                        // as an empty string.
                        if (helpers.hashPin(uid, pin).equals(pass)) {
                            alertDialog.dismiss();
                            pinAccess = true;
                            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String s = myPrefs.getString("sally", "always");
                            if (Objects.equals(s, "always")) {
                                speakOut(getResources().getString(R.string.greeting, name), "hello");
                            }
                            // The tutorial starts only after the PIN is accepted on this path.
                            showTutorial();
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show();
                            passText.setText(null);
                        }
                    }
                    break;
            }
        };

        key0.setOnClickListener(buttonclickListener);
        key1.setOnClickListener(buttonclickListener);
        key2.setOnClickListener(buttonclickListener);
        key3.setOnClickListener(buttonclickListener);
        key4.setOnClickListener(buttonclickListener);
        key5.setOnClickListener(buttonclickListener);
        key6.setOnClickListener(buttonclickListener);
        key7.setOnClickListener(buttonclickListener);
        key8.setOnClickListener(buttonclickListener);
        key9.setOnClickListener(buttonclickListener);
        keyClear.setOnClickListener(buttonclickListener);
        keyBack.setOnClickListener(buttonclickListener);

        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getProfile is called before fetchProfile reads the profile map used for the logo.
        helpers.getProfile(this);
        HashMap profile = helpers.fetchProfile(this);

        // A missing or null practice_photo leaves the logo view as it is; an empty string loads
        // the bundled logo instead of a remote one.
        if (profile.containsKey("practice_photo") && profile.get("practice_photo") != null) {
            String practice_photo = Objects.requireNonNull(profile.get("practice_photo")).toString();
            if (!practice_photo.equals(""))
                Glide.with(this)
                        .load(API.URL_HOSPITAL_PICS + practice_photo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.logo)
                        .into(logo);
            else
                Glide.with(this).load(R.drawable.logo).into(logo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a keypad that is still open from outliving the destroyed
        // activity's window.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Queues three highlight steps, over the assistant image, the tests tile and the medication
     * tile, with a 500 ms delay between steps.
     */
    private void showTutorial() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500);
        config.setDismissTextStyle(ResourcesCompat.getFont(this, R.font.exo_semibold));
        config.setContentTextColor(Color.WHITE);
        config.setRenderOverNavigationBar(true);

        // The sequence id "HOME" lets the showcase library remember that this sequence was already
        // shown.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "HOME");
        sequence.setConfig(config);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(sally)
                .setContentText(getString(R.string.meet_sally_info))
                .setDismissText(getString(R.string.got_it))
                .setShapePadding(40)
                .setDismissOnTouch(true)
                .setGravity(Gravity.BOTTOM)
                .setMaskColour(Color.parseColor("#E60287c7"))
                .build()
        );

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.tests))
                .setContentText(getString(R.string.your_tests_info))
                .setDismissText(getString(R.string.got_it))
                .setShapePadding(70)
                .setDismissOnTouch(true)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setMaskColour(Color.parseColor("#E63ab44c"))
                .build()
        );

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.medication))
                .setContentText(getString(R.string.your_medication_info))
                .setDismissText(getString(R.string.got_it))
                .setShapePadding(80)
                .setDismissOnTouch(true)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setMaskColour(Color.parseColor("#E6e69d0b"))
                .build()
        );

        sequence.start();
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity and those below it in the task instead of returning to an
        // earlier screen.
        finishAffinity();
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.tests:
                intent = new Intent(this, Tests.class);
                break;
            case R.id.medication:
                intent = new Intent(this, MedicationManager.class);
                break;
            case R.id.messages:
                intent = new Intent(this, Support.class);
                break;
            case R.id.report:
                intent = new Intent(this, Account.class);
                break;
            case R.id.calendar:
                intent = new Intent(this, CalendarActivity.class);
                break;
            case R.id.settings:
                intent = new Intent(this, Settings.class);
                break;
        }
        // The medication tile opens only when the "manage_med" preference is true, which is also
        // its default; otherwise a toast says medication management is unsupported.
        if (view.getId() == R.id.medication) {
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean manage_med = myPrefs.getBoolean("manage_med", true);

            if (manage_med) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.med_management_unsupported), Toast.LENGTH_SHORT).show();
            }
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the storage permission requested for updates is granted, the update download starts;
        // any exception it throws is printed and the screen stays open.
        if (requestCode == Update.STORAGE_REQUEST_CODE)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    Update.downloadUpdate(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
}
