/*
 * Hosts the app's preference screen inside an activity and reacts to its entries. The nested
 * fragment loads the preference XML, fills the summaries of the five reminder times from default
 * shared preferences, and routes clicks to other screens, a time picker or a passcode-checked
 * logout. Picker changes are written straight to shared preferences. While the fragment is resumed
 * it listens for those writes, reschedules the test or medication reminders and refreshes the
 * changed summary. A change to the language entry reopens the home screen through the activity.
 */
package com.dravotro.android.sallyrpm.profiles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.auth.Start;
import com.dravotro.android.sallyrpm.supports.About;
import com.dravotro.android.sallyrpm.supports.Diagnosis;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.Locale;

public class Settings extends SallyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pageTitle(getString(R.string.settings));
        // Replacing rather than adding keeps a single settings fragment in the container even when
        // onCreate runs again after recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();

        findViewById(R.id.img_back).setOnClickListener(view -> onBackPressed());
    }

    /**
     * Opens the home screen. The fragment's language branch also calls this with a null view,
     * which works because the view is never read.
     */
    @Override
    public void setHomeButton(View v) {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Serves as its own preference-change and click listener, so every wired entry lands in the
     * two callbacks below, keyed by preference key.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            onSharedPreferenceChanged(null, "");
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listening only between onResume and onPause means writes made while the screen is
            // hidden neither reschedule reminders from here nor touch summaries.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Mirrors the registration in onResume so the listener is not left attached to shared
            // preferences after the fragment leaves the screen.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @Nullable String key) {
            // The key selects the work: the test time reschedules the test reminder and any of the
            // four dose times reschedules the medication reminders. In both cases the new stored
            // string becomes the summary, and a null stored value leaves the old summary.
            if (key.equals("test_time")) {
                helpers.setTimeReminder(getContext());
                String time = sharedPreferences.getString(key, null);
                if (time != null) findPreference(key).setSummary(time);
            } else if (key.equals("morning") || key.equals("noon") || key.equals("afternoon") || key.equals("night")) {
                helpers.setMedReminder(getContext());
                String time = sharedPreferences.getString(key, null);
                if (time != null) findPreference(key).setSummary(time);

            } else if (key.equals("language")) {
                ((Settings) getActivity()).setHomeButton(null);
            }
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Preference about = findPreference("about");
            // If the package lookup fails, the exception is only printed and the summary shows the
            // prefix with no version.
            String version = "";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            about.setSummary("Version: " + version);
            about.setOnPreferenceClickListener(this);

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Unset times show these 24-hour defaults. Because setTime falls back to the summary,
            // the picker opens at the same default: an unset noon opens at 12:00.
            String testTime = sharedPreferences.getString("test_time", "8:00");
            String morning = sharedPreferences.getString("morning", "8:00");
            String noon = sharedPreferences.getString("noon", "12:00");
            String afternoon = sharedPreferences.getString("afternoon", "16:00");
            String night = sharedPreferences.getString("night", "20:00");


            findPreference("test_time").setSummary(testTime);
            findPreference("test_time").setOnPreferenceClickListener(this);

            findPreference("morning").setSummary(morning);
            findPreference("morning").setOnPreferenceClickListener(this);

            findPreference("noon").setSummary(noon);
            findPreference("noon").setOnPreferenceClickListener(this);

            findPreference("afternoon").setSummary(afternoon);
            findPreference("afternoon").setOnPreferenceClickListener(this);

            findPreference("night").setSummary(night);
            findPreference("night").setOnPreferenceClickListener(this);

            findPreference("diagnosis").setOnPreferenceClickListener(this);
            findPreference("logout").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "about":
                    Intent intent = new Intent(getActivity().getApplicationContext(), About.class);
                    startActivity(intent);
                    break;
                case "diagnosis":
                    Intent intent1 = new Intent(getActivity().getApplicationContext(), Diagnosis.class);
                    startActivity(intent1);
                    break;
                case "morning":
                case "noon":
                case "afternoon":
                case "night":
                case "test_time":
                    // All five time entries share one picker routine, distinguished only by the
                    // key it writes back to.
                    setTime(preference.getKey(), (String) preference.getSummary());
                    break;
                case "logout":

                    // The numeric field is created outside the dialog so the confirm callback can
                    // read what was typed when logout is pressed.
                    EditText passcode = new EditText(getActivity());
                    passcode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText(getString(R.string.enter_passcode_to_logout)).setConfirmButton(getString(R.string.logout), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // The dialog closes before validation, so after an empty or wrong
                            // passcode a toast shows and the user must tap logout again to retry.
                            sweetAlertDialog.dismissWithAnimation();
                            String pass = passcode.getText().toString();
                            if (pass.equals("")) {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.please_enter_passcode), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The passcode's hash must match the stored "pass_text" (none stored
                            // matches nothing); a match clears every stored value before Start opens.
                            String uid = SharePrefUtil.getString(getActivity().getApplicationContext(), "userid", "");
                            if (helpers.hashPin(uid, pass).equals(SharePrefUtil.getString(getActivity().getApplicationContext(), "pass_text", ""))) {
                                SharePrefUtil.clear(getActivity().getApplicationContext());
                                startActivity(new Intent(getActivity().getApplicationContext(), Start.class));
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.passcode_is_invalid), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setCustomView(passcode).show();

                    break;
            }
            // Returns false for every key, including unmatched ones, leaving the click unconsumed.
            return false;
        }

        /**
         * Opens a 12-hour time picker preset from the stored value for type, or from def when
         * nothing is stored, and saves on every change rather than on OK.
         */
        private void setTime(final String type, String def) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String timeStr = sharedPreferences.getString(type, def);
            int hour = helpers.getHour(timeStr);
            int mins = helpers.getMinute(timeStr);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
            View dialogView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.select_time, viewGroup, false);
            TimePicker timePicker = dialogView.findViewById(R.id.mTime);
            timePicker.setIs24HourView(false);
            timePicker.setHour(hour);
            timePicker.setMinute(mins);
            timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stored as an unpadded 24-hour hour and two-digit minutes, so 7:05 PM is saved as
                // "19:05" and 8:00 AM as "8:00". Each write fires onSharedPreferenceChanged, which
                // reschedules and updates the summary while the screen is resumed.
                editor.putString(type, String.format(Locale.getDefault(), "%d:%02d", hourOfDay, minute));
                editor.apply();
            });
            // The OK button has no handler and only closes the dialog, since the value is already
            // saved. Dismissing the dialog another way keeps the last picked time.
            builder.setPositiveButton(getString(R.string.okay), null);
            builder.setView(dialogView);
            builder.create().show();
        }
    }
}
