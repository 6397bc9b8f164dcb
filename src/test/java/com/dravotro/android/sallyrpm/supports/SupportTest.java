/*
 * Drives the Support screen against a fresh practice server from Jobs, logged in as the test
 * patient, through two clicks on send: one with no text, then one with text. The empty send must
 * show the enter-message toast and leave the server's support messages empty. The filled send must
 * store exactly that one message, show the SweetAlert "sent" dialog, and finish the screen once
 * that dialog's confirm button is pressed.
 */
package com.dravotro.android.sallyrpm.supports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sallyserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Assigned in setUp for each test, so the message checks see only this test's server.
     */
    private PracticeServer server;

    @Before
    public void setUp() {
        server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    @Test
    public void emptyMessageIsRefusedAndAMessageReachesThePractice() {
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        EditText message = support.findViewById(R.id.support_message);

        support.findViewById(R.id.send_message).performClick();
        Jobs.idle();
        assertEquals(support.getString(R.string.support_enter_message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.supportMessages(Jobs.PATIENT).isEmpty());

        message.setText("My cuff shows an error");
        support.findViewById(R.id.send_message).performClick();
        // Polled through waitFor rather than checked at once; its boolean result is asserted, so a
        // condition that is never met fails the test.
        assertTrue(Jobs.waitFor(() -> !server.supportMessages(Jobs.PATIENT).isEmpty()));
        assertEquals(Collections.singletonList("My cuff shows an error"), server.supportMessages(Jobs.PATIENT));
        // Both checks sit in one poll because the latest dialog may not yet be a SweetAlertDialog,
        // and the instanceof test keeps the cast from throwing until it is.
        assertTrue(Jobs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && support.getString(R.string.support_sent).equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText())));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(Jobs.waitFor(support::isFinishing));
    }
}
