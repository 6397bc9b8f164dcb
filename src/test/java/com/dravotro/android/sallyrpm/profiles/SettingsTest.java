/*
 * Robolectric tests of the settings screen's preference fragment. They cover the morning time
 * picker, list choices, rows that open other screens, and a logout that asks for the PIN. setUp
 * logs in, starts Settings, and finds both the fragment hosted in R.id.settings and the default
 * shared preferences it writes. pick(), next() and logout() drive dialogs and read started intents
 * from that shared state.
 */
package com.dravotro.android.sallyrpm.profiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.auth.Start;
import com.dravotro.android.sallyrpm.supports.About;
import com.dravotro.android.sallyrpm.supports.Diagnosis;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    private PreferenceFragmentCompat fragment;
    /**
     * Default preferences, where the fragment stores every key these tests check.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    private String next() {
        // Pops the next intent the activity started and returns its target class name. If nothing
        // was started, this fails with a NullPointerException.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps a list preference's row and picks the entry at index in its dialog. */
    private void pick(String key, int index) {
        fragment.findPreference(key).performClick();
        // The list dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        Jobs.idle();
    }

    @Test
    public void morningTimeMovesTheAlarm() {
        fragment.findPreference("morning").performClick();
        TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.mTime);
        // No confirm button is pressed, so the value is expected to be saved from the picker
        // changes alone.
        picker.setHour(7);
        picker.setMinute(30);
        Jobs.idle();
        // The hour is saved without a leading zero: "7:30", not "07:30".
        assertEquals("7:30", prefs.getString("morning", null));
        assertEquals("7:30", fragment.findPreference("morning").getSummary());

        AlarmManager am = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Only alarms whose PendingIntent has request code 200 are read, and the last match
            // wins. With no match, `at` stays at the current time.
            if (shadowOf(alarm.operation).getRequestCode() == 200) at.setTimeInMillis(alarm.triggerAtTime);
        }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void choicesSaveAndRowsOpen() {
        // Entry index 2 of the "sally" list is stored as "never".
        pick("sally", 2);
        assertEquals("never", prefs.getString("sally", null));
        fragment.findPreference("med_reminder").performClick();
        // One click must switch the reminder off. The default of true makes a missing key fail
        // this check.
        assertFalse(prefs.getBoolean("med_reminder", true));
        pick("language", 1);
        assertEquals("en", prefs.getString("language", null));
        // Changing the language starts HomeActivity, read from the next started intent.
        assertEquals(HomeActivity.class.getName(), next());

        fragment.findPreference("about").performClick();
        assertEquals(About.class.getName(), next());
        fragment.findPreference("diagnosis").performClick();
        assertEquals(Diagnosis.class.getName(), next());
    }

    private void logout(String pin) {
        fragment.findPreference("logout").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SweetAlertDialog);
        ViewGroup custom = d.findViewById(cn.pedant.SweetAlert.R.id.custom_view_container);
        ((EditText) custom.getChildAt(0)).setText(pin);
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Jobs.idle();
    }

    @Test
    public void logoutAsksThePin() {
        // A wrong PIN shows the invalid-passcode toast, keeps the stored user id and starts no
        // screen.
        logout("9999");
        assertEquals(settings.getString(R.string.passcode_is_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(Jobs.PATIENT, SharePrefUtil.getString(settings, "userid", ""));
        assertNull(shadowOf(settings).getNextStartedActivity());

        logout(Jobs.PIN);
        // The correct PIN clears the stored user id and profile, then starts Start.
        assertEquals("", SharePrefUtil.getString(settings, "userid", ""));
        assertEquals("", SharePrefUtil.getString(settings, "profile", ""));
        assertEquals(Start.class.getName(), next());
    }
}
