/*
 * Shows a menu screen that greets the user by toast with a name built from the stored profile and
 * routes taps on its six text items through a single click handler. The medications item opens the
 * medication manager and the home item opens the home screen.
 */
package com.dravotro.android.sallyrpm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dravotro.android.sallyrpm.medications.MedicationManager;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private HashMap<String, Object> profile;
    private final String TAG = "main";
    private String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        profile = helpers.fetchProfile(this);
        // String concatenation turns a missing or null profile value into the text "null" within
        // the name.
        String name = profile.get("title") + " " + profile.get("fname") + " " + profile.get("lname");

        Toast.makeText(this, "Welcome to " + name, Toast.LENGTH_SHORT).show();


        TextView medications = findViewById(R.id.medications);
        TextView devices = findViewById(R.id.devices);
        TextView profil = findViewById(R.id.profile);
        TextView support = findViewById(R.id.support);
        TextView messages = findViewById(R.id.messages);
        TextView home = findViewById(R.id.home);

        medications.setOnClickListener(this);
        devices.setOnClickListener(this);
        profil.setOnClickListener(this);
        support.setOnClickListener(this);
        messages.setOnClickListener(this);
        home.setOnClickListener(this);
    }

    /**
     * Dispatches on the tapped view's id; only the medications and home ids start an activity.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.medications) {
            // The intent is built with the application context.
            startActivity(new Intent(getApplicationContext(), MedicationManager.class));
        } else if (view.getId() == R.id.devices) {

        } else if (view.getId() == R.id.profile) {

        } else if (view.getId() == R.id.support) {

        } else if (view.getId() == R.id.messages) {

        } else if (view.getId() == R.id.home) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
    }
}
