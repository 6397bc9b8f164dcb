/*
 * Robolectric test of the diagnosis screen, with Wi-Fi, signal and battery faked. It checks the
 * device, connection and battery text. It then checks that a call request is refused without a
 * phone number and sent to the practice server with one, and that closing the screen unregisters
 * its receivers.
 */
package com.dravotro.android.sallyrpm.supports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.TextView;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sallyserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {

    private static String text(Diagnosis d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowAndACallIsRequested() {
        PracticeServer server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
        // On Wi-Fi with a full signal and a 72 Mbps link.
        Application app = RuntimeEnvironment.getApplication();
        // Makes the active network a connected Wi-Fi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // An RSSI of -40 dBm is shown as full strength, the "Strength: 100%" checked below.
        shadowOf(wifi).setRssi(-40);
        shadowOf(wifi).setLinkSpeed(72);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ActivityController<Diagnosis> screen = Robolectric.buildActivity(Diagnosis.class).setup();
        Diagnosis d = screen.get();
        // Level 45 on a scale of 50 gives 45 * 100 / 50 = 90, the "BATTERY: 90%" checked below.
        d.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Lets the broadcast reach the screen's receiver before its text is read.
        Jobs.idle();
        assertTrue(text(d, R.id.device_info).contains("MODEL: "));
        assertTrue(text(d, R.id.connection_info).contains("INTERNET: WiFi"));
        assertTrue(text(d, R.id.connection_info).contains("Strength: 100%"));
        assertTrue(text(d, R.id.battery_info).contains("BATTERY: 90%\n Status: Charging"));

        d.findViewById(R.id.call_diag).performClick();
        SweetAlertDialog refused = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter the phone number to call!", refused.getContentText());
        // A refused request must record nothing on the server.
        assertTrue(server.callRequests(Jobs.PATIENT).isEmpty());

        ((TextView) d.findViewById(R.id.phone)).setText("555-0142");
        d.findViewById(R.id.call_diag).performClick();
        // The screen finishes once the request is sent, so the test waits for that before reading
        // the server.
        assertTrue(Jobs.waitFor(d::isFinishing));
        assertEquals("[555-0142]", server.callRequests(Jobs.PATIENT).toString());

        // Closed, the screen hears no more broadcasts.
        screen.destroy();
        // Matches receiver classes whose names begin with Diagnosis's name, which takes in its
        // inner and anonymous classes such as Diagnosis$1.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(Diagnosis.class.getName())));
    }
}
