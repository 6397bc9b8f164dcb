/*
 * Robolectric tests of the Reminder screen and the alarms that open it. setUp stores the slot
 * times, runs helpers.fetchAll and waits until medications are stored. fire() finds the alarm set
 * for an hour and minute, fires it, and returns the intent that started Reminder, which the tests
 * use to build the activity. The tests check the test-time wording, that a reminder closed at once
 * shows no toasts later, and that the morning doses are listed and spoken.
 */
package com.dravotro.android.sallyrpm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
        app = RuntimeEnvironment.getApplication();
        // Times as Settings saves them; the morning slot is the one running now.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("test_time", "9:30")
                .putString("morning", "0:00").putString("noon", "23:59").putString("afternoon", "23:59")
                .putString("night", "23:59").commit();
        // A refresh stores the schedule and sets the alarms.
        helpers.fetchAll(app);
        // fetchAll finishes in the background, so setUp waits for the stored medications before
        // any test looks for alarms.
        assertTrue(Jobs.waitFor(() -> !SharePrefUtil.getString(app, SharePrefUtil.SharePreKEY.medications, "").equals("")));
    }

    /** Fires the alarm set for h:m and returns the screen it opened. */
    private Intent fire(int hour, int minute) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            // Alarms are matched by local hour and minute only, so the first alarm in the list at
            // that time of day wins.
            at.setTimeInMillis(alarm.getTriggerAtMs());
            if (at.get(Calendar.HOUR_OF_DAY) == hour && at.get(Calendar.MINUTE) == minute) {
                alarms.fireAlarm(alarm);
                Jobs.idle();
                // Firing runs the alarm's PendingIntent, and idling lets the resulting activity
                // start reach the shadow.
                Intent opened = shadowOf(app).getNextStartedActivity();
                assertEquals(Reminder.class.getName(), opened.getComponent().getClassName());
                return opened;
            }
        }
        throw new AssertionError("no alarm at " + hour + ":" + minute);
    }

    @Test
    public void testAlarmOpensReminderForTests() {
        // 9:30 is the "test_time" value stored in setUp.
        Reminder reminder = Robolectric.buildActivity(Reminder.class, fire(9, 30)).setup().get();
        assertEquals(app.getString(R.string.its_time_to_take_tests), ((TextView) reminder.findViewById(R.id.data)).getText().toString());
        assertEquals(app.getString(R.string.take_tests), ((TextView) reminder.findViewById(R.id.button)).getText().toString());
    }

    /** A reminder closed at once (here: no extras) no longer taps Sally once destroyed. */
    @Test
    public void closedReminderStaysQuiet() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sally", "never").commit();
        // Built with no intent extras, the screen finishes during setup.
        ActivityController<Reminder> reminder = Robolectric.buildActivity(Reminder.class).setup();
        assertTrue(reminder.get().isFinishing());
        reminder.destroy();
        // Clears earlier toasts so that only toasts shown in the next five seconds are counted.
        ShadowToast.reset();
        // Advances the main looper clock by five seconds, running any delayed tasks that fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void morningAlarmListsTodaysMorningDosesAndSallyReadsThem() {
        // Morning was set to 0:00, so its alarm fires at midnight.
        Reminder reminder = Robolectric.buildActivity(Reminder.class, fire(0, 0)).setup().get();
        String text = ((TextView) reminder.findViewById(R.id.data)).getText().toString();
        // Lisinopril is taken every morning (stubs/server/patients.json).
        assertTrue(text, text.startsWith(app.getString(R.string.its_time_to_take_your_meds)) && text.contains("1 Lisinopril : Take with water"));

        Jobs.ttsReady(reminder);
        // Advances two seconds so any delayed speech can begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Polls until the last spoken text mentions the dose. It is null before anything has been
        // spoken.
        assertTrue(Jobs.waitFor(() -> {
            String spoken = shadowOf(reminder.tts).getLastSpokenText();
            return spoken != null && spoken.contains("Lisinopril");
        }));
    }
}
