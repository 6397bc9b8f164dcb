package com.dravotro.android.sallyrpm.utils;

import com.dravotro.android.sallyrpm.Jobs;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the AL_WBP cuff's Blood Pressure Measurement parser rests on. */
@RunWith(RobolectricTestRunner.class)
public class ResolveWbpTest {

    @Test
    public void sfloatKpaAndTheOptionalFields() {
        // SFLOAT AB F0: exponent -1, mantissa 171.
        assertEquals(17.1f, ResolveWbp.sfloat(Jobs.bytes("AB F0"), 0), 1e-4f);
        assertEquals(-2f, ResolveWbp.sfloat(Jobs.bytes("FE 0F"), 0), 0f);

        List<String> events = new ArrayList<>();
        ResolveWbp wbp = new ResolveWbp();
        wbp.setOnWBPBAliDataListener(new ResolveWbp.OnWBPBAliDataListener() {
            @Override
            public void onMeasurementfin(int sys, int dia, int pulse, Boolean isGuest) {
                events.add(sys + "/" + dia + " " + pulse + (isGuest ? " guest" : ""));
            }

            @Override
            public void onTime(String time) {
                events.add(time);
            }

            @Override
            public void onUser(int userId) {
                events.add("user " + userId);
            }
        });
        // No optional field: no pulse (0), time or user.
        wbp.resolveALiBPData(Jobs.bytes("00 80 00 54 00 63 00"), RuntimeEnvironment.getApplication());
        // kPa with pulse and user: 17.1/11.2 kPa are 128/84 mmHg.
        wbp.resolveALiBPData(Jobs.bytes("0D AB F0 70 F0 84 F0 47 00 01"), RuntimeEnvironment.getApplication());
        // Time stamp, pulse and the guest user 0xFF.
        wbp.resolveALiBPData(Jobs.bytes("0E 80 00 54 00 63 00 E8 07 03 0E 08 1E 00 47 00 FF"),
                RuntimeEnvironment.getApplication());
        assertEquals(List.of("128/84 0", "user 1", "128/84 71",
                "2024-03-14 08:30:00", "user 255", "128/84 71 guest"), events);
    }
}
