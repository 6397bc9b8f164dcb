/*
 * Lets the patient enter a drug name, pill count, instructions, week days and dose times, checks
 * them, and posts them to API.URL_MEDICATIONS. Started with a "drug" extra, it fills in the form
 * and sends an edit keyed by the old name; without one it sends an add. The check boxes map to
 * server codes through parallel arrays, and the checked codes are joined into lists that end in a
 * comma. On success it fetches the medication data again and shows a dialog whose button closes
 * the screen; failures show an error dialog. Sally speaks the screen's prompt when tapped, or by
 * itself once speech is ready if the "sally" preference is "always".
 */
package com.dravotro.android.sallyrpm.medications;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds a medication, or changes one when opened from EditMedication with the drug's extras
 * ("drug", "pills", "instructions", "days", "times").
 */
public class AddMedication extends SallyActivity {

    /**
     * Used as the log tag, and as the Volley tag that groups this screen's requests.
     */
    private final String TAG = "addMedication";
    private SweetAlertDialog dialog;
    /**
     * Read from the "userid" preference, or "" if it is missing; sent as the value of "add" or
     * "edit".
     */
    private String uid = "";
    private String sally_talk;
    /**
     * Set only in onCreate, and only when a "drug" extra is present; it picks the request keys,
     * the title, the prompt and the success text.
     */
    private boolean isEdit = false;
    /**
     * The name the drug had when the screen opened, sent as "old", so renaming a drug still finds
     * its stored entry.
     */
    private String oldDrug = "";

    private EditText drugName;
    private EditText noOfPills;
    private EditText instructions;

    // Each day box and the code the server stores for that day, in the same order.
    private CheckBox[] dayBoxes;
    /**
     * Index x links dayBoxes[x], dayCodes[x] and dayNames[x]. Incoming extras are matched against
     * the names, and the codes are sent out, so all three must keep the same order and length or
     * the wrong box is ticked.
     */
    private final String[] dayCodes = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private final String[] dayNames = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    // Each time box and the code the server stores for that slot, in the same order.
    private CheckBox[] timeBoxes;
    /**
     * Same index rule as the day arrays: timeBoxes[x], timeCodes[x] and timeNames[x] describe one
     * slot.
     */
    private final String[] timeCodes = {"morning", "noon", "afternoon", "night"};
    private final String[] timeNames = {"Morning", "Noon", "Afternoon", "Night"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medication);
        setBackButton(findViewById(R.id.img_back));

        uid = SharePrefUtil.getString(this, "userid", "");

        drugName = findViewById(R.id.drug_name);
        noOfPills = findViewById(R.id.no_of_pills);
        instructions = findViewById(R.id.instructions);

        // The box order must follow dayCodes and dayNames, Monday first.
        dayBoxes = new CheckBox[]{
                findViewById(R.id.chk_monday), findViewById(R.id.chk_tuesday),
                findViewById(R.id.chk_wednesday), findViewById(R.id.chk_thursday),
                findViewById(R.id.chk_friday), findViewById(R.id.chk_saturday),
                findViewById(R.id.chk_sunday)};
        timeBoxes = new CheckBox[]{
                findViewById(R.id.chk_morning), findViewById(R.id.chk_noon),
                findViewById(R.id.chk_afternoon), findViewById(R.id.chk_night)};

        // With a "drug" extra the screen edits that drug; without one it adds a new drug.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("drug") != null) {
            isEdit = true;
            oldDrug = extras.getString("drug");
            drugName.setText(oldDrug);
            // Bundle.getInt gives 0 for a missing "pills" key, so the field then shows "0".
            noOfPills.setText(String.valueOf(extras.getInt("pills")));
            instructions.setText(extras.getString("instructions", ""));

            // EditMedication sends the names with a trailing comma, e.g. "Monday,Tuesday,".
            List<String> days = Arrays.asList(extras.getString("days", "").split(","));
            // String.split drops trailing empty strings, so "Monday,Tuesday," gives [Monday,
            // Tuesday] and ticks two boxes. An empty string gives [""], which matches no name.
            // Matching is exact and case-sensitive.
            for (int x = 0; x < dayNames.length; x++) {
                dayBoxes[x].setChecked(days.contains(dayNames[x]));
            }
            List<String> times = Arrays.asList(extras.getString("times", "").split(","));
            for (int x = 0; x < timeNames.length; x++) {
                timeBoxes[x].setChecked(times.contains(timeNames[x]));
            }

            pageTitle(getString(R.string.add_med_edit_title));
            sally_talk = getString(R.string.add_med_sally_talk_edit);
        } else {
            pageTitle(getString(R.string.add_med_title));
            sally_talk = getString(R.string.add_med_sally_talk);
        }

        //Sally
        sally = findViewById(R.id.sally);
        // A tap stops speech that is playing; otherwise it speaks the prompt chosen above.
        sally.setOnClickListener(view -> {
            if (isSpeaking()) {
                stopSpeaking();
            } else {
                speakOut(sally_talk, "medication");
            }
        });

        Button save = findViewById(R.id.save_med);
        save.setOnClickListener(v -> save());
    }

    @Override
    public void onInit(int status) {
        // While the inherited savedState flag is set, the prompt is not spoken by itself.
        if (savedState) {
            return;
        }
        // Runs off the main thread. Any "sally" value other than "always" turns off only the
        // automatic prompt, not the spoken prompt on tap.
        AsyncTask.execute(() -> {
            if (status == TextToSpeech.SUCCESS) {
                //Send Instructions
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sallyMode = prefs.getString("sally", "always");
                if (sallyMode.equals("always")) {
                    speakOut(sally_talk, "medication");
                }
            }
        });
    }

    /**
     * Joins the codes of the checked boxes, each followed by a comma ("mon,wed,").
     */
    private String checkedCodes(CheckBox[] boxes, String[] codes) {
        // Builds the list by concatenation. With Monday and Wednesday ticked it returns
        // "mon,wed,"; with nothing ticked it returns "", which save() treats as no choice made.
        String joined = "";
        for (int x = 0; x < boxes.length; x++) {
            if (boxes[x].isChecked()) {
                joined += codes[x] + ",";
            }
        }
        return joined;
    }

    /**
     * The checks run in order: name, pills, days, times, connection. The first one that fails
     * shows its message and nothing is sent. Pills are only checked for being non-empty and are
     * sent as text; instructions may be empty.
     */
    private void save() {
        helpers.hideKeyboard(this);
        String drug = drugName.getText().toString().trim();
        String pills = noOfPills.getText().toString().trim();
        String days = checkedCodes(dayBoxes, dayCodes);
        String times = checkedCodes(timeBoxes, timeCodes);

        if (drug.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.add_med_enter_name), Toast.LENGTH_SHORT).show();
        } else if (pills.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.add_med_enter_pills), Toast.LENGTH_SHORT).show();
        } else if (days.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.add_med_select_day), Toast.LENGTH_SHORT).show();
        } else if (times.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.add_med_select_time), Toast.LENGTH_SHORT).show();
        } else if (!helpers.isOnline(getApplicationContext())) {
            showError(getString(R.string.add_med_offline));
        } else {
            // Instructions are read and trimmed only here, after the checks pass.
            send(drug, pills, instructions.getText().toString().trim(), days, times);
        }
    }

    private void send(String drug, String pills, String instruction, String days, String times) {
        // The loading dialog is kept in a field so both the response callback and the error
        // callback can cancel it first.
        dialog = helpers.showLoading(this, getString(R.string.add_med_saving));
        StringRequest request = new StringRequest(Request.Method.POST, API.URL_MEDICATIONS,
                response -> {
                    helpers.cancelAlert(AddMedication.this, dialog);
                    // A reply that is not JSON, or has no "status" (getString throws), is caught
                    // below and shown as a failed save.
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getString("status").equals("success")) {
                            // The schedule, the drug list and the calendar are all computed from
                            // the stored drugs, so all three are fetched again.
                            helpers.getMedications(AddMedication.this);
                            helpers.getMedicationDrugs(AddMedication.this);
                            helpers.getCalendar(AddMedication.this);
                            SweetAlertDialog done = new SweetAlertDialog(AddMedication.this, SweetAlertDialog.SUCCESS_TYPE);
                            done.setTitleText(getString(R.string.add_med_saved_title))
                                    .setContentText(getString(isEdit ? R.string.add_med_updated : R.string.add_med_saved))
                                    .setConfirmButton(getString(R.string.okay), sweetAlertDialog -> {
                                        // The success dialog cannot be cancelled, so this button
                                        // is the only way to close it and leave the screen.
                                        sweetAlertDialog.dismissWithAnimation();
                                        // The screen closes once the patient has seen the result.
                                        finish();
                                    })
                                    .setCancelable(false);
                            done.show();
                        } else {
                            showError(getString(R.string.add_med_unable_to_save));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        showError(getString(R.string.add_med_unable_to_save));
                    }
                },
                error -> {
                    helpers.cancelAlert(AddMedication.this, dialog);
                    Log.e(TAG, error.toString());
                    showError(getString(R.string.network_has_error));
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // "edit" carries the user id and "old" the name the drug is stored under.
                if (isEdit) {
                    params.put("edit", uid);
                    params.put("old", oldDrug);
                } else {
                    params.put("add", uid);
                }
                params.put("drug", drug);
                params.put("pills", pills);
                params.put("instructions", instruction);
                params.put("days", days);
                params.put("times", times);
                return params;
            }
        };

        AppSingleton.getInstance(this).addToRequestQueue(request, TAG);
    }

    /**
     * Shows an error dialog that only closes itself, leaving the form as it was so the patient can
     * try again.
     */
    private void showError(String message) {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.error))
                .setContentText(message)
                .setConfirmButton(getString(R.string.okay), SweetAlertDialog::dismissWithAnimation)
                .show();
    }
}
