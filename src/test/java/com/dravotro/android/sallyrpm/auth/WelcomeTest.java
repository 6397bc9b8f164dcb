/*
 * Checks Welcome for a logged-in patient whose "welcomed" flag is cleared. The name line must be
 * the welcome string plus the profile's title and first name, the practice line the profile's
 * practice_name, and the tests line the requested-tests string listing only temperature and
 * weight, joined by ", ". Expected values come from the server's own profile for the same patient.
 * OK must set "welcomed" and start HomeActivity.
 */
package com.dravotro.android.sallyrpm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Welcome names the patient, the practice and only the requested tests; OK opens Home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Jobs.fresh();
    }

    @Test
    public void showsRequestedTestsAndOkOpensHome() throws Exception {
        Jobs.login("P1003", "4321");
        // Jobs.login marks the patient as welcomed; clearing it lets the test show that OK sets it
        // again.
        SharePrefUtil.saveBoolean(app, "welcomed", false);
        JSONObject profile = Jobs.server().profile("P1003");

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(app.getString(R.string.welcome) + ", " + profile.getString("title") + " " + profile.getString("fname"),
                text(welcome, R.id.welcome_name));
        assertEquals(profile.getString("practice_name"), text(welcome, R.id.welcome_practice));
        assertEquals(app.getString(R.string.your_physician_has_requested,
                app.getString(R.string.temperature) + ", " + app.getString(R.string.weight)),
                text(welcome, R.id.welcome_tests));

        welcome.findViewById(R.id.okay).performClick();
        // The default is false, so true here can only come from the OK click.
        assertTrue(SharePrefUtil.getBoolean(app, "welcomed", false));
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    private static String text(Welcome welcome, int id) {
        return ((TextView) welcome.findViewById(id)).getText().toString();
    }
}
