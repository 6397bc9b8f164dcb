/*
 * Checks Start's three routes. route() builds a fresh Start, waits until it has started a service,
 * and completes TextToSpeech init through Jobs.ttsReady. It then expects Start to be finishing and
 * returns the activity class it started. The route follows stored state: no login gives Login, a
 * login with "welcomed" false gives Welcome, and "welcomed" true gives Home.
 */
package com.dravotro.android.sallyrpm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.services.Fetch;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start starts Fetch and, once speech is ready, routes to Login, Welcome or Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Jobs.fresh();
    }

    @Test
    public void startsFetchAndRoutesEachWay() {
        assertEquals(Login.class.getName(), route());
        // route() only peeks at the service queue, so the first queued service is the one the
        // first Start launched.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Fetch.class.getName(), service.getComponent().getClassName());

        Jobs.login(Jobs.PATIENT, Jobs.PIN);
        // Jobs.login stores "welcomed" as true, so it is turned back off to reach Welcome.
        SharePrefUtil.saveBoolean(app, "welcomed", false);
        assertEquals(Welcome.class.getName(), route());

        SharePrefUtil.saveBoolean(app, "welcomed", true);
        assertEquals(HomeActivity.class.getName(), route());
    }

    private String route() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        // The service is started before speech is ready; peeking leaves it queued for the check
        // above.
        assertTrue(Jobs.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        Jobs.ttsReady(start);
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }
}
