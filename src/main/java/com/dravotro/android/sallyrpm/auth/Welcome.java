/*
 * Shows a greeting built from the stored profile: title and first name, practice name and logo,
 * and the list of requested tests. Pressing okay sets the welcomed flag that Start reads, then
 * opens HomeActivity with firstTime set.
 */
package com.dravotro.android.sallyrpm.auth;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;

public class Welcome extends SallyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Setting welcomed before leaving means later launches from Start skip this screen.
        findViewById(R.id.okay).setOnClickListener(v -> {
            SharePrefUtil.saveBoolean(this, "welcomed", true);
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra("firstTime", true);
            startActivity(intent);
            finish();
        });

        TextView name = findViewById(R.id.welcome_name);
        TextView hospital = findViewById(R.id.welcome_practice);
        TextView tests = findViewById(R.id.welcome_tests);
        ImageView logo = findViewById(R.id.logo);

        HashMap profile = helpers.fetchProfile(this);

        // When the key is missing or null, Glide is not called and the logo keeps what the layout
        // gives it. An empty name loads the bundled logo. Otherwise the name is appended to the
        // hospital pictures URL, cached on disk, with the logo as placeholder.
        if (profile.containsKey("practice_photo") && profile.get("practice_photo") != null){
            String practice_photo = profile.get("practice_photo").toString();
            if (!practice_photo.equals("")) {
                Glide.with(this).load(API.URL_HOSPITAL_PICS + practice_photo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.logo).into(logo);
            } else {
                Glide.with(this).load(R.drawable.logo).into(logo);
            }
        }

        name.setText(getString(R.string.welcome) + ", " + profile.get("title").toString() + " " + profile.get("fname").toString());
        hospital.setText(profile.get("practice_name").toString());

        // Each test is found by substring match in the profile's test value, so the listed order
        // follows these checks, not the stored value. For "weight,bpm", the string builds as ", "
        // plus the blood_pressure text plus ", " plus the weight text. replaceFirst then drops the
        // leading separator. With no match the list stays empty.
        String test_take = profile.get("test").toString();
        String test = "";
        if (test_take.contains("bpm")) {
            test += ", " + getString(R.string.blood_pressure);
        }
        if (test_take.contains("spo2")) {
            test += ", " + getString(R.string.spo2);
        }
        if (test_take.contains("temp")) {
            test += ", " + getString(R.string.temperature);
        }
        if (test_take.contains("weight")) {
            test += ", " + getString(R.string.weight);
        }
        if (test_take.contains("glucose")) {
            test += ", " + getString(R.string.glucose);
        }
        test = test.replaceFirst(", ", "");

        tests.setText(getString(R.string.your_physician_has_requested, test));
    }
}
