/*
 * Robolectric test of the About screen. It checks the version text and that four link rows each
 * open an https address with ACTION_VIEW. It also checks a tap counter on the sally view, where
 * every seventh tap flips the "manage_med" preference.
 */
package com.dravotro.android.sallyrpm.supports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void versionLinksAndSevenTaps() {
        Jobs.fresh();
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        for (String link : new String[]{"Homepage", "Contact us", "Terms of use", "Privacy policy"}) {
            ArrayList<View> found = new ArrayList<>();
            // Collects views whose text contains the label, ignoring case, and the first match is
            // tapped.
            about.getWindow().getDecorView().findViewsWithText(found, link, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            Intent open = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertTrue(open.getDataString().startsWith("https://"));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(about);
        // Six taps leave the preference as it was, the seventh turns it off, and seven more turn
        // it back on, so the count restarts after each flip.
        for (int i = 0; i < 6; i++) about.sally.performClick();
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertTrue(prefs.getBoolean("manage_med", true));
        about.sally.performClick();
        assertFalse(prefs.getBoolean("manage_med", true));
        for (int i = 0; i < 7; i++) about.sally.performClick();
        assertTrue(prefs.getBoolean("manage_med", false));
    }
}
