/*
 * Checks that CalendarActivity lists today's doses and, after a tap on another day's cell in the
 * month view, that day's reading. A reading is added on the server for a day in the current month
 * and the app's calendar is fetched into the "calendar" preference. The activity is then built and
 * its rows are read through the adapter.
 */
package com.dravotro.android.sallyrpm.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    /** Today lists its doses; a tap on a reading's day lists that reading. */
    @Test
    public void tappedDayListsItsReading() {
        Calendar day = Calendar.getInstance();
        int today = day.get(Calendar.DAY_OF_MONTH);
        // The reading goes on the 15th, or on the 16th when today is the 15th, so it never falls
        // on today and stays in this month.
        day.set(Calendar.DAY_OF_MONTH, today == 15 ? 16 : 15);
        // %tF writes the date as yyyy-MM-dd, with a fixed 10:00:00 time and US digits.
        Jobs.server().addReading(Jobs.PATIENT, 6, "", "{\"value\":\"123\"}",
                String.format(Locale.US, "%tF 10:00:00", day));
        helpers.getCalendar(RuntimeEnvironment.getApplication());
        // Waits for the fetched calendar to carry the new value; the wait's result is not
        // asserted, and the list checks below catch a missing fetch.
        Jobs.waitFor(() -> SharePrefUtil.getString(RuntimeEnvironment.getApplication(), "calendar", "").contains("123"));

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        RecyclerView events = calendar.findViewById(R.id.events_list);
        assertTrue(texts(events).contains("1 Lisinopril , Morning"));
        // Before the tap only today's events are listed, so the reading must not be there yet.
        assertFalse(texts(events).contains("Test: GLUCOSE, 123mg/dL"));

        tap(calendar.findViewById(R.id.compactcalendar_view), day);
        assertTrue(texts(events).contains("Test: GLUCOSE, 123mg/dL"));
    }

    /** Taps the day's cell: a header row of weekday names, then weeks from Sunday. */
    private static void tap(View month, Calendar day) {
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index counts from Sunday of the first week: day minus one plus the first day's
        // weekday offset. A month starting on Wednesday (DAY_OF_WEEK 4) puts the 15th at 14 + 4 -
        // 1 = 17, row 2, column 3.
        int cell = day.get(Calendar.DAY_OF_MONTH) - 1 + first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int width = month.getWidth() / 7, height = month.getHeight() / 7;
        // Aims at the cell's centre, one row down to skip the weekday header; with a 700×700 view,
        // cell 17 gives x = 50 + 3·100 = 350 and y = 50 + 3·100 = 350.
        float x = width / 2 + (cell % 7) * width, y = height / 2 + (cell / 7 + 1) * height;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point form one tap; idle then lets the view's
        // listener update the list.
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Jobs.idle();
    }

    /** The adapter's rows (on the test's small screen the list is only a few pixels high). */
    private static List<String> texts(RecyclerView list) {
        // Binds every adapter position into a fresh view holder of type 0 rather than reading
        // attached children, so rows that are not laid out still count; only each row's medName
        // text is kept.
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.medName)).getText().toString());
        }
        return texts;
    }
}
