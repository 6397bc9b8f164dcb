/*
 * Robolectric test of the weekly schedule screen. It stores custom morning and night times,
 * fetches medications and waits until they land in shared preferences, then opens the schedule. It
 * checks Monday's tab: the slot titles, the dose names under each slot, and that tapping a dose
 * shows its instructions and has text-to-speech say them. day(), names() and text() read views out
 * of the pager's fragment pages.
 */
package com.dravotro.android.sallyrpm.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewScheduleTest {

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    /** Monday's tab lists its doses under the times set in Settings; a tap shows and speaks the instructions. */
    @Test
    public void mondayUnderSettingsTimes() {
        // Times are saved as "H:mm" on a 24-hour clock, and the titles show them on a 12-hour
        // clock, so "21:15" becomes "9:15 PM". commit() writes synchronously, so the values are
        // stored before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("morning", "7:30").putString("night", "21:15").commit();
        helpers.getMedications(RuntimeEnvironment.getApplication());
        // getMedications finishes in the background, so the test waits until the "medications" key
        // holds a non-empty string.
        Jobs.waitFor(() -> !SharePrefUtil.getString(RuntimeEnvironment.getApplication(), "medications", "").equals(""));
        ViewSchedule schedule = Robolectric.buildActivity(ViewSchedule.class).setup().get();
        TabLayout tabs = schedule.findViewById(R.id.tabs);
        assertEquals(7, tabs.getTabCount());
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives a
        // tab index with Sunday at 0. On a Tuesday (3) the pager opens on tab 2, and Monday is tab
        // 1.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, ((ViewPager) schedule.findViewById(R.id.container)).getCurrentItem());
        // Speech is made ready before the tap below, because the end of the test checks what was
        // spoken.
        Jobs.ttsReady(schedule);

        View monday = day(schedule, 1);
        assertEquals("MORNING (7:30 AM)", text(monday, R.id.mornListTitle));
        assertEquals("NIGHT (9:15 PM)", text(monday, R.id.nightListTitle));
        assertEquals("[Lisinopril, Metformin]", names(monday.findViewById(R.id.mornList)).toString());
        assertEquals("[Metformin]", names(monday.findViewById(R.id.nightList)).toString());

        ((RecyclerView) monday.findViewById(R.id.mornList)).getChildAt(0).performClick();
        assertEquals("Take with water", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        // getLastSpokenText is null until something is spoken. String.valueOf turns that into
        // "null", so endsWith is false and the wait keeps polling instead of throwing.
        assertTrue(Jobs.waitFor(() -> String.valueOf(shadowOf(schedule.tts).getLastSpokenText()).endsWith("Take with water")));
    }

    /** Selects a day's tab and returns its page. */
    static View day(ViewSchedule schedule, int tab) {
        ((TabLayout) schedule.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Queued work from the tab selection is run before the page is read, so its fragment has a
        // view to return.
        Jobs.idle();
        return schedule.adapter.getItem(tab).getView();
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // A hidden list counts as empty, so a slot with no doses compares as "[]".
        if (list.getVisibility() != View.VISIBLE) return names;
        // Only rows currently attached as RecyclerView children are read, so items scrolled out of
        // view would not be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.medName));
        }
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
