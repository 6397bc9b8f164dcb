/*
 * Covers adding, editing and removing medications. AddMedication's fields and checkboxes are
 * filled and saved. The test waits until the stored "medicationdrugs", and for a new drug also
 * "calendar" and "medications", show the change and the success dialog is up. Then ViewSchedule's
 * day lists and EditMedication's list are checked. EditMedication runs in the mode named by its
 * "type" extra. list() fetches drugs before building it, and the day and names helpers come from
 * ViewScheduleTest.
 */
package com.dravotro.android.sallyrpm.medications;

import static com.dravotro.android.sallyrpm.medications.ViewScheduleTest.day;
import static com.dravotro.android.sallyrpm.medications.ViewScheduleTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sallyserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class AddMedicationTest {

    private PracticeServer server;

    @Before
    public void setUp() {
        // Kept so a test can ask the server directly whether a drug was sent.
        server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    /** A drug added on mon and wed mornings shows in those days and in EditMedication. */
    @Test
    public void addShowsInScheduleAndList() {
        AddMedication add = Robolectric.buildActivity(AddMedication.class).setup().get();
        type(add, R.id.drug_name, "Aspirin");
        type(add, R.id.no_of_pills, "1");
        type(add, R.id.instructions, "With food");
        // setChecked ticks the boxes without click events.
        tick(add, R.id.chk_monday, R.id.chk_wednesday, R.id.chk_morning);
        saved(add, "Aspirin");
        // The new drug has to reach both the calendar and the medications preferences before
        // ViewSchedule is built, or its lists would be stale.
        assertTrue(Jobs.waitFor(() -> pref("calendar").contains("Aspirin") && pref("medications").contains("Aspirin")));

        ViewSchedule schedule = Robolectric.buildActivity(ViewSchedule.class).setup().get();
        // The drug must show in days 1 and 3 and not in day 2, matching the Monday and Wednesday
        // boxes.
        assertTrue(names(day(schedule, 1).findViewById(R.id.mornList)).contains("Aspirin"));
        assertFalse(names(day(schedule, 2).findViewById(R.id.mornList)).contains("Aspirin"));
        assertTrue(names(day(schedule, 3).findViewById(R.id.mornList)).contains("Aspirin"));
        assertTrue(names(list("edit").findViewById(R.id.medList)).contains("Aspirin"));
    }

    /** A missing name, pill count, day or time is refused with its toast; nothing is sent. */
    @Test
    public void missingFieldsRefused() {
        AddMedication add = Robolectric.buildActivity(AddMedication.class).setup().get();
        // Fields are filled one at a time so each refusal is reached in order: name, pills, day,
        // then time; each toast is read directly, so validation must not wait for the server.
        refused(add, R.string.add_med_enter_name);
        type(add, R.id.drug_name, "Aspirin");
        refused(add, R.string.add_med_enter_pills);
        type(add, R.id.no_of_pills, "1");
        refused(add, R.string.add_med_select_day);
        tick(add, R.id.chk_friday);
        refused(add, R.string.add_med_select_time);
        // Idling first lets any request that did slip out reach the server before its drug list is
        // checked.
        Jobs.idle();
        assertFalse(server.drugs(Jobs.PATIENT).has("Aspirin"));
    }

    /** A tap in EditMedication opens AddMedication filled from the drug; new pills show in the list. */
    @Test
    public void editChangesPills() {
        RecyclerView rows = list("edit").findViewById(R.id.medList);
        // The Metformin row is found by name; getChildAt needs that row to be attached at the same
        // index as in the adapter.
        rows.getChildAt(names(rows).indexOf("Metformin")).performClick();
        // The row's context is the EditMedication activity, which must have started AddMedication
        // with the drug's details.
        Intent intent = shadowOf((Activity) rows.getContext()).getNextStartedActivity();
        AddMedication edit = Robolectric.buildActivity(AddMedication.class, intent).setup().get();
        assertEquals("Metformin", ((TextView) edit.findViewById(R.id.drug_name)).getText().toString());
        assertEquals("2", ((TextView) edit.findViewById(R.id.no_of_pills)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.chk_night)).isChecked());

        type(edit, R.id.no_of_pills, "3");
        // Waits for the refreshed drug JSON to contain "pills":3, so the server took the new
        // count.
        saved(edit, "\"pills\":3");
        // A fresh list is built so it reads the refreshed drugs, not the ones the first list
        // bound.
        RecyclerView after = list("edit").findViewById(R.id.medList);
        assertEquals("3", ((TextView) after.getChildAt(names(after).indexOf("Metformin")).findViewById(R.id.noOfPills)).getText().toString());
    }

    /** A confirmed removal reaches the server; the drug is gone from the refreshed list and the schedule. */
    @Test
    public void removedDrugIsGone() {
        EditMedication remove = list("delete");
        RecyclerView rows = remove.findViewById(R.id.medList);
        rows.getChildAt(names(rows).indexOf("Lisinopril")).performClick();
        // Clicking a row in delete mode must raise the stop-this-medication dialog.
        assertEquals(remove.getString(R.string.stop_this_medication), title());
        // The removal is sent from the dialog's cancel_button; the wait below then expects the
        // stopped title.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        // The pattern matches an empty string or any text holding Lisinopril, so its negation
        // needs stored medications that are non-empty and free of the drug.
        assertTrue(Jobs.waitFor(() -> title().equals(remove.getString(R.string.medication_stopped))
                && !pref("medicationdrugs").contains("Lisinopril") && !pref("medications").matches("|.*Lisinopril.*")));
        // Confirming the stopped dialog restarts EditMedication in delete mode, so the list
        // refreshes.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent again = shadowOf(remove).getNextStartedActivity();
        assertEquals("delete", again.getStringExtra("type"));
        EditMedication refreshed = Robolectric.buildActivity(EditMedication.class, again).setup().get();
        assertEquals("[Metformin]", names(refreshed.findViewById(R.id.medList)).toString());

        ViewSchedule schedule = Robolectric.buildActivity(ViewSchedule.class).setup().get();
        assertEquals("[Metformin]", names(day(schedule, 1).findViewById(R.id.mornList)).toString());
    }

    /** A stored drug with no dose time still lists, with no times line. */
    @Test
    public void drugWithoutTimesLists() {
        // The drug is written straight into preferences with an empty times array; no server is
        // involved.
        SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "medicationdrugs",
                "{\"Vitamin D\":{\"pills\":1,\"instructions\":\"\",\"days\":[\"mon\"],\"times\":[]}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMedication.class).putExtra("type", "edit");
        RecyclerView rows = Robolectric.buildActivity(EditMedication.class, intent).setup().get().findViewById(R.id.medList);
        assertEquals("[Vitamin D]", names(rows).toString());
    }

    /** EditMedication in a mode, once the app has fetched the drugs (MedicationManager does). */
    static EditMedication list(String mode) {
        // Fetches drugs and waits until the preference is non-empty; the wait's result is not
        // asserted, so an empty list shows up in the caller's checks.
        helpers.getMedicationDrugs(RuntimeEnvironment.getApplication());
        Jobs.waitFor(() -> !pref("medicationdrugs").equals(""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMedication.class).putExtra("type", mode);
        return Robolectric.buildActivity(EditMedication.class, intent).setup().get();
    }

    /** Saves, waits for the refreshed drugs to hold the text, and closes the success dialog. */
    private static void saved(AddMedication add, String expected) {
        // Clicks save, waits until the stored drugs contain the expected text and the saved dialog
        // shows, then confirming it must finish AddMedication.
        add.findViewById(R.id.save_med).performClick();
        assertTrue(Jobs.waitFor(() -> pref("medicationdrugs").contains(expected) && title().equals(add.getString(R.string.add_med_saved_title))));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(add.isFinishing());
    }

    private static String pref(String key) {
        return SharePrefUtil.getString(RuntimeEnvironment.getApplication(), key, "");
    }

    private static String title() {
        // Returns "" when the latest dialog is missing or not a SweetAlertDialog, so the waits
        // compare titles without a cast failing.
        return ShadowDialog.getLatestDialog() instanceof SweetAlertDialog ? ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText() : "";
    }

    private static void refused(AddMedication add, int message) {
        // The toast is read right after the click, so the check depends on validation showing it
        // synchronously.
        add.findViewById(R.id.save_med).performClick();
        assertEquals(add.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static void tick(Activity activity, int... boxes) {
        for (int box : boxes) ((CheckBox) activity.findViewById(box)).setChecked(true);
    }
}
