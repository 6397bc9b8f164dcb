/*
 * Robolectric test of the Fetch service. A start command from a logged-in user must fill the
 * medications, devices and calendar keys in shared preferences. A second start must cancel the
 * timer made by the first, and destroying the service must start it again.
 */
package com.dravotro.android.sallyrpm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    @Test
    public void startWithUserIdRefreshesAndDestroyRestarts() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // The arguments are flags 0 and start id 1. The second start below uses start id 2.
        ServiceController<Fetch> fetch = Robolectric.buildService(Fetch.class).create().startCommand(0, 1);

        // The refreshes finish in the background, so the test waits until all three keys are
        // non-empty.
        assertTrue(Jobs.waitFor(() -> !SharePrefUtil.getString(app, SharePrefUtil.SharePreKEY.medications, "").equals("")
                && !SharePrefUtil.getString(app, SharePrefUtil.SharePreKEY.devices, "").equals("")
                && !SharePrefUtil.getString(app, SharePrefUtil.SharePreKEY.calendar, "").equals("")));

        // A second start replaces the hourly timer: the first one is cancelled.
        Field timer = Fetch.class.getDeclaredField("timer");
        // Reads the private "timer" field by reflection, so renaming that field breaks this test.
        timer.setAccessible(true);
        Timer first = (Timer) timer.get(fetch.get());
        fetch.startCommand(0, 2);
        // Timer.schedule throws IllegalStateException once a timer is cancelled, which is how the
        // test sees that the first timer was cancelled.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));

        // After destroy, the next service started on the application must be Fetch itself.
        fetch.destroy();
        Jobs.idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(Fetch.class.getName(), restarted.getComponent().getClassName());
    }
}
