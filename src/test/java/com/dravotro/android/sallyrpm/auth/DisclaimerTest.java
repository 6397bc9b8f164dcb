/*
 * Drives the first-run language choice. Disclaimer shows an AlertDialog list whose entries must
 * equal the language_entries array. The test picks the entry at position 1 and presses the
 * positive button, after which the stored "language" preference must read "en". The same
 * controller then yields a different Disclaimer instance, so the activity was re-created, and no
 * newer dialog appears. Its OK view must start Start.
 */
package com.dravotro.android.sallyrpm.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The first start asks the language, saves it, re-creates, and OK opens Start. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    @Before
    public void setUp() {
        // Puts the server back to its seed and makes SharePrefUtil open this test's preferences,
        // so no language is stored from an earlier test.
        Jobs.fresh();
    }

    @Test
    public void languageIsSavedAndOkOpensStart() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Disclaimer> controller = Robolectric.buildActivity(Disclaimer.class, launch).setup();
        Disclaimer disclaimer = controller.get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Reads each adapter item's text so the shown list can be compared entry by entry with the
        // resource array.
        String[] shown = new String[list.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = list.getAdapter().getItem(i).toString();
        assertArrayEquals(disclaimer.getResources().getStringArray(R.array.language_entries), shown);

        // Position 1 is the entry expected to store "en"; the row view, position and id all point
        // at that row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(disclaimer).getString("language", ""));

        // Re-created in the saved language: the dialog does not come back.
        Disclaimer again = controller.get();
        // A new object from the same controller proves the save caused a re-creation.
        assertNotSame(disclaimer, again);
        assertEquals("en", again.language);
        // The latest dialog is still the first one, so the re-created activity did not ask again.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        again.findViewById(R.id.okay).performClick();
        assertEquals(Start.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
