/*
 * Robolectric test of the medication hub screen. It checks that a notice dialog appears on each
 * launch until its "don't show again" box is ticked. It then checks that each of the four buttons
 * starts the expected screen.
 */
package com.dravotro.android.sallyrpm.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MedicationManagerTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the state Jobs.fresh() leaves, with the
        // patient logged in.
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    /** The notice shows until "don't show again" is ticked; the four buttons open their screens. */
    @Test
    public void noticeAndButtons() {
        Robolectric.buildActivity(MedicationManager.class).setup();
        SweetAlertDialog notice = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please take note", notice.getTitleText());
        notice.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        Robolectric.buildActivity(MedicationManager.class).setup();
        // A second launch must raise a new dialog, which shows that confirming without the tick
        // did not silence the notice.
        assertNotSame(notice, ShadowDialog.getLatestDialog());
        notice = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = notice.findViewById(cn.pedant.SweetAlert.R.id.custom_view_container);
        ((CheckBox) ((ViewGroup) custom.getChildAt(0)).getChildAt(1)).setChecked(true);
        notice.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        MedicationManager hub = Robolectric.buildActivity(MedicationManager.class).setup().get();
        // The latest dialog is still the old one, so this third launch showed no notice once the
        // box had been ticked.
        assertSame(notice, ShadowDialog.getLatestDialog());

        assertEquals(AddMedication.class.getName(), open(hub, R.id.add_med).getComponent().getClassName());
        assertEquals("edit", open(hub, R.id.edit_meds).getStringExtra("type"));
        assertEquals("delete", open(hub, R.id.reminders).getStringExtra("type"));
        // The reminders button is clicked again because each open() call consumes one started
        // intent.
        assertEquals(EditMedication.class.getName(), open(hub, R.id.reminders).getComponent().getClassName());
        assertEquals(ViewSchedule.class.getName(), open(hub, R.id.view_meds).getComponent().getClassName());
    }

    /**
     * Clicks the button and pops the next intent the activity started. If the click started
     * nothing, this returns null and the caller fails with a NullPointerException rather than an
     * assertion.
     */
    private static Intent open(MedicationManager hub, int button) {
        hub.findViewById(button).performClick();
        return shadowOf(hub).getNextStartedActivity();
    }
}
