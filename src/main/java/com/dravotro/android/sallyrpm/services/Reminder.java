/*
 * Shows a reminder screen that greets the user by profile name, lists what is due and reads it
 * aloud. The launching intent decides the content: an empty "data" extra means a test reminder,
 * and otherwise "data" holds a JSON array of medications. A missing extra or unparsable data
 * closes the screen. The main button leads to the tests screen for a test reminder, or confirms
 * the medications and goes home, and back returns home.
 */
package com.dravotro.android.sallyrpm.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.tests.Tests;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reminder extends SallyActivity {
    private final String TAG = "Reminder";
    private String message;
    /**
     * Set only when the data extra is empty; the button handler reads it to choose between the
     * tests screen and home.
     */
    private Boolean isTest = false;
    /**
     * Created on the main thread, so the speech loop below runs there and can touch views.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        pageTitle(getString(R.string.reminders));
        setBackButton(findViewById(R.id.img_back));
        HashMap<String, String> profile = helpers.fetchProfile(this);
        // Joined with single spaces, so title "Mr", fname "A" and lname "B" greet as "Hi, Mr A
        // B!".
        String fname = profile.get("title") + " " + profile.get("fname") + " " + profile.get("lname");

        TextView text = findViewById(R.id.data);
        TextView name = findViewById(R.id.text_name);
        Button button = findViewById(R.id.button);
        sally = findViewById(R.id.sally);
        ImageView backImV = findViewById(R.id.img_back);

        backImV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            }
        });
        name.setText("Hi, " + fname + "!");

        // The medication heading is the starting text: test reminders replace it, and medication
        // reminders append to it.
        message = getString(R.string.its_time_to_take_your_meds);

        try {

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Log.e(TAG, extras.containsKey("data") + "=dshdjs");
                if (extras.containsKey("data")) {
                    if (extras.getString("data").equals("")) {
                        message = getString(R.string.its_time_to_take_tests);
                        button.setText(R.string.take_tests);
                        isTest = true;
                    } else {
                        // Each item adds a blank line and "pills drug", plus " : instructions"
                        // when that is non-empty. For example,
                        // {"pills":"2","drug":"aspirin","instructions":"after food"} appends "2
                        // aspirin : after food". A missing pills or drug key throws, and the catch
                        // below finishes the activity.
                        final JSONArray jsonArray = new JSONArray(extras.getString("data"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            String med = item.getString("pills") + " " + item.getString("drug");
                            if (item.has("instructions")) {
                                if (!item.getString("instructions").equals("")) {
                                    med += " : " + item.getString("instructions");
                                }
                            }
                            message += "\n\n" + med;
                        }
                    }
                    text.setText(message);
                } else {
                    finish();
                }
            } else {
                finish();
            }


        } catch (Exception e) {
            Log.e(TAG, e.toString());
            finish();
        }
        try {
            sally.setOnClickListener(view -> {
                if (isSpeaking()) {
                    stopSpeaking();
                } else {
                    // Tapping Sally toggles speech: it stops anything in progress, and otherwise
                    // reads the greeting followed by the full message.
                    speakOut(name.getText().toString() + ".\n" + message, "reminder");
                }
            });


            // Every 2 s, if nothing is speaking, the handler taps Sally to read the message aloud;
            // once a check finds speech in progress the loop ends and never restarts. It is
            // removed when the activity is destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isSpeaking()) {
                        sally.performClick();
                        handler.postDelayed(this, 2000);
                    }
                }
            }, 2000);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calling finish() before startActivity still launches the next screen while
                    // removing the reminder from the back stack.
                    if (isTest) {
                        finish();
                        startActivity(new Intent(getApplicationContext(), Tests.class));
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.medications_taken_successfully), Toast.LENGTH_LONG).show();
                        finish();
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // Home is started before super.onBackPressed finishes this screen, so back lands on
            // home rather than on the screen under the reminder.
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onBackPressed();
    }

}
