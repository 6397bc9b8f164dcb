/*
 * Checks the main menu's routing for a logged-in patient: the medications and home entries each
 * start their activity, while devices, profile, support and messages start none. Each click is
 * followed by taking the next started intent off Robolectric's queue, so an earlier intent cannot
 * satisfy a later check.
 */
package com.dravotro.android.sallyrpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.dravotro.android.sallyrpm.medications.MedicationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    @Test
    public void medicationsAndHomeOpenTheOtherEntriesStay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.medications).performClick();
        assertEquals(MedicationManager.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.home).performClick();
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // These four entries share one check, so adding a screen to any of them will make this
        // loop fail.
        for (int id : new int[]{R.id.devices, R.id.profile, R.id.support, R.id.messages}) {
            main.findViewById(id).performClick();
            // null means the click queued no activity at all.
            assertNull(shadow.getNextStartedActivity());
        }
    }
}
