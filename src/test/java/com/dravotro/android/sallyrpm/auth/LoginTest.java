/*
 * Runs the sign-in screens against PracticeServer by typing into fields and clicking buttons.
 * Server answers arrive on the main looper, so expected toasts and SweetAlertDialogs are waited
 * for with Jobs.waitFor. Toasts read straight after a click (empty ID, mismatched PINs) must
 * therefore appear before any server call. Each flow ends by checking what SharePrefUtil holds
 * (user id, hashed PIN, profile) and which activity starts next. The server's last mailed code and
 * stored PIN are read back to finish and verify the set-PIN and reset flows.
 */
package com.dravotro.android.sallyrpm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sallyserver.PracticeServer;

/** Log in, set a first PIN with the mailed code, reset a forgotten PIN. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Used for string lookups and SharePrefUtil reads; the activities under test write to the same
     * application's preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PracticeServer server;

    @Before
    public void setUp() {
        // Kept so tests can read the code the server mailed and the PIN it stored.
        server = Jobs.fresh();
    }

    @Test
    public void idThenPinLogsIn() throws JSONException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.login_button);
        // Read directly, not waited for: an empty ID must be refused without a request.
        assertEquals(app.getString(R.string.please_enter_id), ShadowToast.getTextOfLatestToast());
        type(login, R.id.txt_uid, "P9999");
        click(login, R.id.login_button);
        toast(R.string.invalid_user_id);

        type(login, R.id.txt_uid, Jobs.PATIENT);
        click(login, R.id.login_button);
        // The PIN field only becomes visible once the server has accepted the ID, so the test
        // waits for it before typing a PIN.
        assertTrue(Jobs.waitFor(() -> login.findViewById(R.id.textInputLayout_password).getVisibility() == View.VISIBLE));
        type(login, R.id.txt_password, "0000");
        click(login, R.id.login_button);
        toast(R.string.invalid_id_or_pin);

        type(login, R.id.txt_password, Jobs.PIN);
        click(login, R.id.login_button);
        // dialog() matches by title prefix; the expected title is the welcome string followed by
        // the seeded patient's title and name.
        SweetAlertDialog welcome = dialog(app.getString(R.string.welcome) + ", Mr. John!");
        assertEquals(Jobs.PATIENT, SharePrefUtil.getString(app, "userid", ""));
        // The PIN is stored as helpers.hashPin of user id and PIN, never as typed.
        assertEquals(helpers.hashPin(Jobs.PATIENT, Jobs.PIN), SharePrefUtil.getString(app, "pass_text", ""));
        assertEquals("Riverside Family Practice", storedProfile().optString("practice_name"));
        confirm(welcome);
        assertEquals(Welcome.class.getName(), next(login).getComponent().getClassName());
    }

    /** A kept profile shows the PIN field at once, so ID and PIN log in with one press. */
    @Test
    public void keptProfileLogsInWithOnePress() {
        // Jobs.login stores a profile beforehand, so Login opens with the PIN field already
        // visible and one press sends both.
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txt_uid, Jobs.PATIENT);
        type(login, R.id.txt_password, Jobs.PIN);
        click(login, R.id.login_button);
        dialog(app.getString(R.string.welcome) + ", Mr. John!");
    }

    @Test
    public void setPinWithMailedCode() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txt_uid, Jobs.NO_PIN);
        click(login, R.id.login_button);
        // A patient with no PIN gets this dialog; confirming it starts SetPassword, whose intent
        // is then checked and reused.
        confirm(dialog(app.getString(R.string.no_pin_set)));
        Intent setPin = next(login);
        assertEquals(SetPassword.class.getName(), setPin.getComponent().getClassName());

        SetPassword screen = Robolectric.buildActivity(SetPassword.class, setPin).setup().get();
        assertEquals(Jobs.NO_PIN, ((TextView) screen.findViewById(R.id.txt_uid)).getText().toString());
        // SetPassword shows this dialog once the code has been mailed, so it must be confirmed
        // before typing.
        confirm(dialog(app.getString(R.string.auth_code_sent)));
        type(screen, R.id.txt_password, "5678");
        // The confirm PIN differs by one digit, so the press must be refused locally with the
        // mismatch toast.
        type(screen, R.id.txt_cpassword, "5679");
        click(screen, R.id.pin_button);
        assertEquals(app.getString(R.string.please_ensure_pin_matches), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.txt_cpassword, "5678");
        type(screen, R.id.txt_code, "000000");
        click(screen, R.id.pin_button);
        toast(R.string.auth_code_invalid);

        // lastMailCode returns the code the server issued for this patient, the only one the
        // server accepts.
        type(screen, R.id.txt_code, server.lastMailCode(Jobs.NO_PIN));
        click(screen, R.id.pin_button);
        // Only the welcome prefix is matched here; the PIN-set message is checked in the content
        // text instead.
        SweetAlertDialog done = dialog(app.getString(R.string.welcome) + ", ");
        assertEquals(app.getString(R.string.your_pin_has_been_set), done.getContentText());
        // server.pin holds the plain PIN the server now has for the patient.
        assertEquals("5678", server.pin(Jobs.NO_PIN));
        assertEquals(Jobs.NO_PIN, SharePrefUtil.getString(app, "userid", ""));
        assertEquals(helpers.hashPin(Jobs.NO_PIN, "5678"), SharePrefUtil.getString(app, "pass_text", ""));
        confirm(done);
        assertEquals(Welcome.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void forgotThenResetAndLogInWithNewPin() {
        Forgot forgot = Robolectric.buildActivity(Forgot.class).setup().get();
        type(forgot, R.id.txt_uid, "P9999");
        // An unknown ID must get invalid_user_id and start nothing; the known ID then gets
        // request_code_sent and starts Reset.
        click(forgot, R.id.request_button);
        toast(R.string.invalid_user_id);
        type(forgot, R.id.txt_uid, Jobs.PATIENT);
        click(forgot, R.id.request_button);
        toast(R.string.request_code_sent);
        Intent reset = next(forgot);
        assertEquals(Reset.class.getName(), reset.getComponent().getClassName());

        Reset screen = Robolectric.buildActivity(Reset.class, reset).setup().get();
        assertEquals(Jobs.PATIENT, ((TextView) screen.findViewById(R.id.txt_uid)).getText().toString());
        type(screen, R.id.txt_password, "9876");
        click(screen, R.id.pin_button);
        // The confirm field is still empty, so the new PIN is refused as a mismatch before any
        // request.
        assertEquals(app.getString(R.string.please_ensure_pin_matches), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.txt_cpassword, "9876");
        type(screen, R.id.txt_code, "000000");
        click(screen, R.id.pin_button);
        toast(R.string.auth_code_invalid);
        type(screen, R.id.txt_code, server.lastMailCode(Jobs.PATIENT));
        click(screen, R.id.pin_button);
        toast(R.string.your_pin_has_been_changed);
        assertEquals("9876", server.pin(Jobs.PATIENT));

        // The intent Reset started opens Login, so the new PIN is tried through the real login
        // path.
        Login login = Robolectric.buildActivity(Login.class, next(screen)).setup().get();
        type(login, R.id.txt_uid, Jobs.PATIENT);
        click(login, R.id.login_button);
        assertTrue(Jobs.waitFor(() -> login.findViewById(R.id.textInputLayout_password).getVisibility() == View.VISIBLE));
        type(login, R.id.txt_password, "9876");
        click(login, R.id.login_button);
        dialog(app.getString(R.string.welcome) + ", Mr. John!");
        // The stored hash has followed the new PIN.
        assertEquals(helpers.hashPin(Jobs.PATIENT, "9876"), SharePrefUtil.getString(app, "pass_text", ""));
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Resolves the string once, then waits until the latest toast equals it; the expected text is
     * the failure message if the 10 s wait runs out.
     */
    private void toast(int message) {
        String text = app.getString(message);
        assertTrue(text, Jobs.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Waits for the SweetAlertDialog whose title starts with the text. */
    private static SweetAlertDialog dialog(String title) {
        // The latest dialog must be a showing SweetAlertDialog; String.valueOf turns a null title
        // into "null" so the prefix check does not throw.
        assertTrue(title, Jobs.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof SweetAlertDialog && d.isShowing()
                    && String.valueOf(((SweetAlertDialog) d).getTitleText()).startsWith(title);
        }));
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the library's confirm button, then idles so work the dialog posts, such as starting
     * the next activity, has run before the caller checks it.
     */
    private static void confirm(SweetAlertDialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Jobs.idle();
    }

    /**
     * Takes the next started intent off the queue; null if the activity started none since the
     * last call.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * An empty stored profile makes the JSONObject constructor throw JSONException.
     */
    private JSONObject storedProfile() throws JSONException {
        return new JSONObject(SharePrefUtil.getString(app, "profile", ""));
    }
}
