/*
 * Shows the app's About screen: the installed version name, a hidden toggle for a
 * medication-manager preference, and handlers that open web pages in a browser. onCreate sets up
 * the title, back button, logo tap listener and version label. Each goto method sends an
 * ACTION_VIEW intent for a fixed address.
 */
package com.dravotro.android.sallyrpm.supports;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;

public class About extends SallyActivity {

    /**
     * Logo taps counted since the last toggle; the listener resets it to 0 after each toggle.
     */
    int count = 0;
    boolean enabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        pageTitle("ABOUT");
        View back = findViewById(R.id.img_back);
        setBackButton(back);

        sally = findViewById(R.id.sally);
        // Tapping the logo more than six times toggles the medication manager
        sally.setOnClickListener(v -> {
            // The seventh tap makes count 7, which passes the check below. Because count returns
            // to 0 after a toggle, each later toggle needs seven more taps.
            count++;
            if (count <= 6) {
                return;
            }
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(About.this);
            // A missing key reads as true, so on a fresh install the first toggle turns the
            // manager off.
            boolean manage = shared.getBoolean("manage_med", true);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(About.this).edit();
            if(!manage){
                Toast.makeText(this, "Medication Manager Enabled", Toast.LENGTH_SHORT).show();
                editor.putBoolean("manage_med", true);
            } else {
                Toast.makeText(this, "Medication Manager Disabled", Toast.LENGTH_SHORT).show();
                editor.putBoolean("manage_med", false);
            }
            // apply() writes the preference asynchronously; the toast is already shown by then.
            editor.apply();
            count = 0;
        });

        // If the package lookup fails, this stays empty and the label reads just "Version: ".
        String version = "";
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView v = findViewById(R.id.version);
        v.setText("Version: " + version);

    }

    /**
     * The View parameter matches the click-handler signature and is not used; the same holds for
     * the other goto methods.
     */
    public void gotoHomepage(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
        startActivity(intent);
    }

    public void gotoContact(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/contact"));
        startActivity(intent);
    }

    public void gotoTerms(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms-of-use.php"));
        startActivity(intent);
    }

    public void gotoPrivacy(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy.php"));
        startActivity(intent);
    }
}
