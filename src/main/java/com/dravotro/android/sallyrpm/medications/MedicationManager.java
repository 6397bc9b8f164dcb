/*
 * Serves as the medication hub: four options open the add, edit, remove and schedule screens, and
 * the Sally view speaks a prompt. The edit and remove options both open EditMedication and differ
 * only in the "type" extra they pass. On creation the screen starts refreshes of medication and
 * drug data through helpers. It also shows a disclaimer until the user ticks its don't-show-again
 * box. On each resume it reloads the profile and shows the practice logo.
 */
package com.dravotro.android.sallyrpm.medications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Objects;

public class MedicationManager extends SallyActivity implements View.OnClickListener{

    private String sally_talk;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView( R.layout.activity_medications);
        setBackButton(findViewById(R.id.img_back));
        pageTitle(getString(R.string.medication_manager));

        sally_talk = getString(R.string.please_select_one_of_the_options);
        findViewById(R.id.img_back).setOnClickListener(view -> onBackPressed());


        //Sally
        sally = findViewById(R.id.sally);
        loadSequenz();
        // Unlike EditMedication, a tap here toggles: it stops speech in progress and speaks only
        // when nothing is playing.
        sally.setOnClickListener(view -> {
            if(isSpeaking()){
                stopSpeaking();
            }else {
                speakOut(sally_talk, "medication");
            }
        });

        findViewById(R.id.add_med).setOnClickListener(this);
        findViewById(R.id.edit_meds).setOnClickListener(this);
        findViewById(R.id.view_meds).setOnClickListener(this);
        findViewById(R.id.reminders).setOnClickListener(this);

        // Both refreshes start on every creation of this screen, before the user picks an option.
        helpers.getMedications(this);
        helpers.getMedicationDrugs(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true, so the note appears until the user has opted out.
        boolean med_info = prefs.getBoolean("med_info", true);

        if(med_info) {
            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            LinearLayout view = new LinearLayout(this);
            view.setOrientation(LinearLayout.VERTICAL);
            TextView editText = new TextView(this);
            editText.setText(getString(R.string.this_is_a_personal_med_management));
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
            editText.setTextSize(16);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 20;
            editText.setLayoutParams(params);
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(getString(R.string.dont_show_this_message_again));
            view.addView(editText);
            view.addView(checkBox);
            dialog.setCustomView(view);
            // The dialog is not cancelable, so the OK button is the only way to close it.
            dialog.setTitleText(getString(R.string.please_take_note)).setConfirmButton(getString(R.string.okay),
                    (sweetAlertDialog) -> {
                sweetAlertDialog.dismissWithAnimation();
                // The preference is written only if the box is ticked when OK is pressed; apply
                // saves it asynchronously.
                if(checkBox.isChecked()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("med_info", false);
                    editor.apply();
                }

            }).setCancelable(false);
            dialog.show();
        }
    }


    @Override
    public void onInit(int status) {
        // Skipped when savedState from SallyActivity is set. Otherwise the prompt is spoken off
        // the main thread, and only if the engine started and the "sally" preference is "always",
        // its default.
        if(savedState){
            return;
        }
        AsyncTask.execute(() -> {
            if (status == TextToSpeech.SUCCESS) {
                //Send Instructions
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sallyMode = prefs.getString("sally", "always");
                if (Objects.equals(sallyMode, "always")) {
                    speakOut(sally_talk, "medication");
                }
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        helpers.getProfile(this);
        HashMap user = helpers.fetchProfile(this);
        // Without a non-null practice_photo entry the logo view is left as it is. An empty value
        // loads the bundled logo. Any other value is appended to API.URL_HOSPITAL_PICS and cached
        // on disk, with the logo shown as placeholder.
        if(user.containsKey("practice_photo") && user.get("practice_photo") != null) {
            String profilePhoto = user.get("practice_photo").toString();
            if(!profilePhoto.equals("")){
                Glide.with(this).load(API.URL_HOSPITAL_PICS+profilePhoto)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.logo).into((ImageView)findViewById(R.id.logo));
            }else{
                Glide.with(this).load(R.drawable.logo).into((ImageView)findViewById(R.id.logo));
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Ids other than the four registered buttons return without starting anything.
        switch (view.getId()) {
            case R.id.add_med:
                intent = new Intent(getApplicationContext(), AddMedication.class);
                break;
            case R.id.edit_meds:
                intent = new Intent(getApplicationContext(), EditMedication.class);
                intent.putExtra("type", "edit");
                break;
            case R.id.reminders:
                intent = new Intent(getApplicationContext(), EditMedication.class);
                // The reminders button opens the same list as edit_meds, but in delete mode.
                intent.putExtra("type", "delete");
                break;
            case R.id.view_meds:
                intent = new Intent(getApplicationContext(), ViewSchedule.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
