package com.dravotro.android.sallyrpm.supports;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        Diagnosis d = Robolectric.buildActivity(Diagnosis.class).setup().get();
        d.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Jobs.idle();
        assertTrue(text(d, R.id.device_info).contains("MODEL: "));
        assertTrue(text(d, R.id.connection_info).contains("INTERNET: "));
        assertTrue(text(d, R.id.battery_info).contains("BATTERY: 90%\n Status: Charging"));

        d.findViewById(R.id.call_diag).performClick();
        SweetAlertDialog refused = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter the phone number to call!", refused.getContentText());
        assertTrue(server.callRequests(Jobs.PATIENT).isEmpty());

        ((TextView) d.findViewById(R.id.phone)).setText("555-0142");
        d.findViewById(R.id.call_diag).performClick();
        assertTrue(Jobs.waitFor(d::isFinishing));
        assertEquals("[555-0142]", server.callRequests(Jobs.PATIENT).toString());
    }
}
