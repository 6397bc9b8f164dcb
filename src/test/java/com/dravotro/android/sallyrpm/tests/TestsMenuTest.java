/*
 * Exercises the Tests menu screen against a fresh practice server. open() logs a patient in and
 * saves that patient's device list from the server into the "devices" preference before the screen
 * is built, so the screen can read it during setup. One test walks the test buttons: unrequested
 * ones show a warning and start nothing, Temperature starts ViewTest with its name and device, and
 * Covid starts CDCActivity. The other test stores an offline reading and checks that it reaches
 * the server after a connectivity broadcast reports Wi-Fi as connected.
 */
package com.dravotro.android.sallyrpm.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sallyserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class TestsMenuTest {
    private PracticeServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = Jobs.fresh();
    }

    private Tests open(String uid, String pin) {
        Jobs.login(uid, pin);
        // The server's device object for this uid is stored as its JSON text.
        SharePrefUtil.saveString(app, "devices", server.devices(uid).toString());
        return Robolectric.buildActivity(Tests.class, new Intent(app, Tests.class)).setup().get();
    }

    @Test
    public void requestedTestsOpenTheirScreenOthersWarn() {
        // For this login the test expects SpO2, glucose and blood pressure to be unrequested, and
        // temperature to be tied to device TH-2093.
        Tests tests = open("P1003", "4321");
        for (int id : new int[]{R.id.spo2, R.id.glucose, R.id.bpm}) {
            // Reset for each button, so getLatestDialog returns the warning from this click and
            // not from the previous one.
            ShadowDialog.reset();
            tests.findViewById(id).performClick();
            SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(tests.getString(R.string.test_not_recommended), warning.getTitleText());
            // null means the click queued no activity start, so the warning took the place of
            // navigation.
            assertNull(shadowOf(tests).getNextStartedActivity());
        }

        tests.findViewById(R.id.temp).performClick();
        Intent next = shadowOf(tests).getNextStartedActivity();
        assertEquals(ViewTest.class.getName(), next.getComponent().getClassName());
        assertEquals("Temperature", next.getStringExtra("Name"));
        assertEquals("TH-2093", next.getStringExtra("device"));

        tests.findViewById(R.id.covid).performClick();
        assertEquals(CDCActivity.class.getName(), shadowOf(tests).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineReadingIsSentWhenTheNetworkConnects() {
        Tests tests = open(Jobs.PATIENT, Jobs.PIN);
        // One type-2 reading with value "96" is written after the screen is up, so only a later
        // trigger can send it.
        SharePrefUtil.saveString(app, "test_offline",
                "[{\"value\":\"96\",\"device\":\"\",\"type\":\"2\",\"date\":\"2024-03-05 07:45:00\"}]");
        Jobs.idle();
        // The server still has a single type-2 reading, so storing the offline entry and idling
        // did not send it.
        assertEquals(1, server.readings(Jobs.PATIENT, 2).length());

        ConnectivityManager cm = (ConnectivityManager) tests.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is marked connected before the broadcast goes out, so anything reacting to
        // CONNECTIVITY_ACTION that queries the active network finds Wi-Fi up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The default "x" makes a missing key fail the check; only an emptied store counts as
        // sent.
        assertTrue(Jobs.waitFor(() -> SharePrefUtil.getString(app, "test_offline", "x").equals("")));
        String sent = server.readings(Jobs.PATIENT, 2).toString();
        assertTrue(sent, sent.contains("2024-03-05 07:45:00") && sent.contains("96"));
    }
}
