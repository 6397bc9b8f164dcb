/*
 * Drives ViewTest with readings typed by hand and with history already on the practice server.
 * open() builds the screen for one test name with no device and lets it settle. enter() presses
 * Start and types a value; type() fills the dialog's first EditText and confirms it; press()
 * clicks a dialog button and settles. settle() idles, moves the main looper on by three seconds
 * and idles again, so delayed posts run. The checks read the server's readings by type number, the
 * offline preference, the texts in the result container, the week spinner, and the charts of each
 * GraphViewFragment that has a view.
 */
package com.dravotro.android.sallyrpm.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.models.TestResult;
import com.dravotro.android.sallyrpm.tests.adapters.ResultsAdapter;
import com.dravotro.android.sallyrpm.tests.fragments.GraphViewFragment;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import sallyserver.PracticeServer;

/** tests.ViewTest: a reading typed by hand, and past readings by week. */
@RunWith(RobolectricTestRunner.class)
public class ViewTestManualTest {
    private PracticeServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    @Test
    public void typedSpo2IsCheckedConfirmedSavedAndListed() {
        ViewTest screen = open("SpO2");
        // Occurrences are counted rather than looked for, because earlier 97% readings may already
        // be listed.
        int before = Collections.frequency(texts(screen.findViewById(R.id.container)), "97%");

        // A non-numeric value must raise the validation toast and leave the entry dialog open.
        SweetAlertDialog entry = enter(screen, "a");
        assertEquals(screen.getString(R.string.enter_a_valid_value_to_proceed), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isShowing());

        type(entry, "97");
        SweetAlertDialog confirm = dialog();
        assertEquals(screen.getString(R.string.your_test_is, "SpO2", "97", "%"), confirm.getContentText());
        press(confirm, cn.pedant.SweetAlert.R.id.confirm_button);
        // Type 2 is SpO2; two readings means the new one beside the one already on the server.
        assertTrue(Jobs.waitFor(() -> server.readings(Jobs.PATIENT, 2).length() == 2));
        // The value is stored as escaped JSON inside the reading's data string, hence the doubled
        // escapes in the search text.
        assertTrue(server.readings(Jobs.PATIENT, 2).toString().contains("{\\\"value\\\":\\\"97\\\"}"));

        assertTrue(Jobs.waitFor(() -> dialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE));
        press(dialog(), cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals(before + 1, Collections.frequency(texts(screen.findViewById(R.id.container)), "97%"));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the 0-based x used by the
        // graph; on a Tuesday, 3 becomes 2.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertTrue(graphHas(screen, today, 97f));
        // Each chart must hold one data set after saving; a second set would mean new data was
        // added beside the old.
        for (LineChart chart : charts(screen)) assertEquals(1, chart.getLineData().getDataSets().size());
    }

    @Test
    public void withoutNetworkTheReadingGoesToTheOfflineStore() {
        ViewTest screen = open("Glucose");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the screen finds no connection when it saves.
        shadowOf(cm).setActiveNetworkInfo(null);

        enter(screen, "94");
        press(dialog(), cn.pedant.SweetAlert.R.id.confirm_button);
        SweetAlertDialog offline = dialog();
        assertEquals(screen.getString(R.string.you_appear_to_be_offline), offline.getTitleText());
        // After cancel, the reading must be in the "test_offline" preference as type 6 with value
        // "94", and the server must still hold only its one type-6 reading.
        press(offline, cn.pedant.SweetAlert.R.id.cancel_button);

        String stored = SharePrefUtil.getString(app, "test_offline", "");
        assertTrue(stored, stored.contains("\"value\":\"94\"") && stored.contains("\"type\":\"6\""));
        assertEquals(1, server.readings(Jobs.PATIENT, 6).length());
        // The reading kept offline is still plotted at today's point.
        assertTrue(graphHas(screen, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, 94f));
    }

    @Test
    public void theOlderWeekShowsItsReadings() {
        Calendar weekAgo = Calendar.getInstance();
        // Exactly seven days back, so the reading falls in the previous week whatever day today
        // is.
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(weekAgo.getTime());
        server.addReading(Jobs.PATIENT, 2, "", "{\"value\":\"91\"}", date);
        ViewTest screen = open("SpO2");
        Spinner weeks = screen.findViewById(R.id.filter);
        // The current week and at least one earlier week must be listed, with the current week
        // selected at position 0.
        assertTrue(weeks.getCount() >= 2);
        assertEquals(0, weeks.getSelectedItemPosition());
        assertTrue(!texts(screen.findViewById(R.id.container)).contains("91%"));

        // prev must move the spinner selection one step back, to position 1.
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals(1, weeks.getSelectedItemPosition());
        assertTrue(Jobs.waitFor(() -> texts(screen.findViewById(R.id.container)).contains("91%")));
        assertTrue(graphHas(screen, weekAgo.get(Calendar.DAY_OF_WEEK) - 1, 91f));
    }

    @Test
    public void tabsMadeAgainShowEachReadingOnce() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
        server.addReading(Jobs.PATIENT, 2, "", "{\"value\":\"93\"}", now);
        ViewTest screen = open("SpO2");
        FragmentManager fragments = screen.getSupportFragmentManager();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Rows are counted before the tabs are made again; after each fragment is detached and
        // attached the adapter must hold the same count, so no reading is listed twice.
        int rows = list.getAdapter().getItemCount();
        for (Fragment f : fragments.getFragments()) {
            fragments.beginTransaction().detach(f).commitNow();
            fragments.beginTransaction().attach(f).commitNow();
        }
        settle();
        list = screen.findViewById(R.id.recyclerView);
        assertEquals(rows, list.getAdapter().getItemCount());
        // Every chart's x axis must end at 6, the last 0-based weekday.
        for (LineChart chart : charts(screen)) assertEquals(6f, chart.getXAxis().getAxisMaximum(), 0f);
    }

    @Test
    public void aListRowBoundAgainShowsNoPulseOrAnalysisOfTheLastReading() {
        // Two rows: the first with analysis "low" and pulse "71", the second built without a
        // pulse.
        ResultsAdapter adapter = new ResultsAdapter(app, new ArrayList<>(Arrays.asList(
                new TestResult("Blood Pressure", "128/84", "2024-03-05 07:45:00", "low", "71"),
                new TestResult("Weight", "182", "2024-03-05 07:45:00", ""))));
        ResultsAdapter.ResultsViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Binding row 0 and then row 1 into one holder stands in for recycling; the pulse view
        // must be hidden and the analysis emptied, not left over from the first row.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.pulse).getVisibility());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.test_analysis)).getText().toString());
    }

    private ViewTest open(String name) {
        Intent intent = new Intent(app, ViewTest.class).putExtra("Name", name).putExtra("device", "");
        ViewTest screen = Robolectric.buildActivity(ViewTest.class, intent).setup().get();
        settle();
        return screen;
    }

    private static void settle() {
        Jobs.idle();
        // Three seconds of main looper time lets the posts that clicks delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Jobs.idle();
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(SweetAlertDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        settle();
    }

    /** Start opens the entry dialog; the value is typed and submitted. */
    private static SweetAlertDialog enter(ViewTest screen, String value) {
        screen.findViewById(R.id.start).performClick();
        settle();
        SweetAlertDialog entry = dialog();
        type(entry, value);
        return entry;
    }

    private static void type(SweetAlertDialog entry, String value) {
        find(entry.getWindow().getDecorView(), EditText.class).setText(value);
        press(entry, cn.pedant.SweetAlert.R.id.confirm_button);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text depth-first, including subclasses such as EditText and
     * Button.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The graph tab shown has a point of that value on that weekday (0 = Sunday). */
    private static boolean graphHas(ViewTest screen, int day, float value) {
        // Every data set of every shown chart is scanned, and x and y are compared as exact
        // floats.
        for (LineChart chart : charts(screen)) {
            for (ILineDataSet set : chart.getLineData().getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (e.getX() == day && e.getY() == value) return true;
                }
            }
        }
        return false;
    }

    private static List<LineChart> charts(ViewTest screen) {
        List<LineChart> out = new ArrayList<>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Only fragments whose view exists are used, so graph tabs that are detached or not
            // yet created are skipped.
            if (f instanceof GraphViewFragment && f.getView() != null) out.add(f.getView().findViewById(R.id.chart));
        }
        return out;
    }
}
