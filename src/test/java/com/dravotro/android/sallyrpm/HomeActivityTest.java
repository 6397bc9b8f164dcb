/*
 * Robolectric tests of the home screen against a server from Jobs.fresh with the patient logged
 * in: PIN entry on the keypad dialog, the spoken greeting, the one-time tutorial, tile navigation,
 * the quiet setting and the update offer with its download. Each test builds HomeActivity through
 * home, which passes dontload as Start or Login would, and waits on speech, dialogs and background
 * work through the Jobs helpers. Preferences written by one HomeActivity stay for the next one
 * built in the same test, which the tutorial and update checks rely on.
 */
package com.dravotro.android.sallyrpm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.dravotro.android.sallyrpm.calendar.CalendarActivity;
import com.dravotro.android.sallyrpm.medications.MedicationManager;
import com.dravotro.android.sallyrpm.profiles.Account;
import com.dravotro.android.sallyrpm.profiles.Settings;
import com.dravotro.android.sallyrpm.supports.Support;
import com.dravotro.android.sallyrpm.tests.Tests;
import com.dravotro.android.sallyrpm.utils.Update;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sallyserver.PracticeServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Kept so a test can change the update the server offers partway through.
     */
    private PracticeServer server;

    @Before
    public void setUp() {
        // Runs before each test, giving every test a new server and a login with Jobs.PATIENT and
        // Jobs.PIN.
        server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    /** As Start opens it (PIN asked) or as Login does (dontload). */
    private HomeActivity home(boolean dontload) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("dontload", dontload)).setup().get();
    }

    private static void type(Dialog keypad, String pin) {
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        // Maps each digit to its key by c - '0', e.g. '7' clicks R.id.key7; a non-digit would
        // index outside the array.
        for (char c : pin.toCharArray()) keypad.findViewById(keys[c - '0']).performClick();
    }

    /** The tutorial's dismiss button on the screen after its delay, or null when none shows. */
    private static View showcase(Activity a) {
        // Advances the main looper 600 ms so a delayed showcase has been added; it is then the
        // last child of the decor view, and its button the second child of its first child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        if (!(last instanceof MaterialShowcaseView)) return null;
        ViewGroup box = (ViewGroup) ((ViewGroup) last).getChildAt(0);
        return box.getChildAt(1);
    }

    @Test
    public void pinGreetingTutorialAndTiles() {
        HomeActivity a = home(false);
        android.speech.tts.TextToSpeech tts = Jobs.ttsReady(a);
        Dialog keypad = ShadowDialog.getLatestDialog();
        type(keypad, "9999");
        // A wrong PIN shows the toast and leaves the keypad open for another try.
        assertEquals(a.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(keypad.isShowing());
        type(keypad, Jobs.PIN);
        assertFalse(keypad.isShowing());
        String hello = greetingOf(a);
        // Speech follows the keypad closing, so the test waits for it instead of checking at once.
        assertTrue(Jobs.waitFor(() -> hello.equals(shadowOf(tts).getLastSpokenText())));

        // The tutorial: three items, then never again.
        for (int i = 0; i < 3; i++) showcase(a).performClick();
        // After three dismissals none shows, on this screen or a new one, so the shown state
        // outlives the activity.
        assertNull(showcase(a));
        assertNull(showcase(home(true)));

        // tiles[i] must open screens[i]; getNextStartedActivity consumes each started intent, so
        // every step sees only its own click.
        int[] tiles = {R.id.tests, R.id.medication, R.id.calendar, R.id.messages, R.id.report, R.id.settings};
        Class<?>[] screens = {Tests.class, MedicationManager.class, CalendarActivity.class, Support.class, Account.class, Settings.class};
        for (int i = 0; i < tiles.length; i++) {
            a.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // commit writes at once, so the very next click already sees manage_med as false.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("manage_med", false).commit();
        a.findViewById(R.id.medication).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.med_management_unsupported), ShadowToast.getTextOfLatestToast());
    }

    /** With no PIN stored, no PIN opens the screen. */
    @Test
    public void noStoredPinOpensNothing() {
        // commit writes synchronously, so the activity built next finds no pass_text.
        RuntimeEnvironment.getApplication().getSharedPreferences("share_data", 0).edit().remove("pass_text").commit();
        HomeActivity a = home(false);
        Jobs.ttsReady(a);
        Dialog keypad = ShadowDialog.getLatestDialog();
        type(keypad, "4199");
        assertEquals(a.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(keypad.isShowing());
    }

    /** The greeting for the seeded patient (title "Mr.", John Carter). */
    private static String greetingOf(HomeActivity a) {
        // The expected text uses the title without its period, then the names.
        return a.getString(R.string.greeting, "Mr John Carter");
    }

    @Test
    public void sallyTalksUnlessNever() {
        HomeActivity a = home(false);
        android.speech.tts.TextToSpeech tts = Jobs.ttsReady(a);
        // The first greeting is awaited and cleared so the next check sees only what the sally tap
        // speaks.
        assertTrue(Jobs.waitFor(() -> shadowOf(tts).getLastSpokenText() != null));
        shadowOf(tts).clearLastSpokenText();
        a.sally.performClick();
        assertTrue(Jobs.waitFor(() -> greetingOf(a).equals(shadowOf(tts).getLastSpokenText())));

        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("sally", "never").commit();
        HomeActivity quiet = home(false);
        android.speech.tts.TextToSpeech quietTts = Jobs.ttsReady(quiet);
        type(ShadowDialog.getLatestDialog(), Jobs.PIN);
        quiet.sally.performClick();
        // Jobs.idle lets pending work finish, so an empty list means nothing was spoken, not
        // merely not yet.
        Jobs.idle();
        assertTrue(shadowOf(quietTts).getSpokenTextList().isEmpty());
    }

    @Test
    public void updateOffersDownloadAndLater() {
        // The second argument separates a normal offer (0), which has Later, from the priority one
        // (1) used below.
        server.setUpdate("2", 0, "New version", null);
        home(true);
        assertTrue(Jobs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog));
        SweetAlertDialog offer = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download", ((android.widget.Button) offer.findViewById(cn.pedant.SweetAlert.R.id.confirm_button)).getText().toString());
        View later = offer.findViewById(cn.pedant.SweetAlert.R.id.cancel_button);
        assertEquals(View.VISIBLE, later.getVisibility());
        later.performClick();

        // Later holds for the hour: the next check answers but offers nothing.
        home(true);
        // Two RESPONSE logs mean both checks were answered; the old offer still being the latest
        // dialog shows the second check opened none.
        assertTrue(Jobs.waitFor(() -> ShadowLog.getLogsForTag("RESPONSE").size() == 2));
        Jobs.idle();
        assertSame(offer, ShadowDialog.getLatestDialog());

        // A priority update has no Later; Download asks for storage.
        server.setUpdate("2", 1, "Must have", null);
        HomeActivity a = home(true);
        // The priority offer is a new dialog, so waiting until the latest differs from offer
        // catches it.
        assertTrue(Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != offer));
        SweetAlertDialog must = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(View.VISIBLE, must.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).getVisibility());
        must.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Download first asks for storage with Update's request code instead of starting the
        // download.
        assertEquals(Update.STORAGE_REQUEST_CODE, shadowOf(a).getLastRequestedPermission().requestCode);

        // Granted, the download starts and is polled until it fails.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the result callback is called directly, and that call starts the
        // download.
        a.onRequestPermissionsResult(Update.STORAGE_REQUEST_CODE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager downloads = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertTrue(Jobs.waitFor(() -> polling(true)));
        // Ids 0 and 1 are both tried and each existing request is marked failed, after which
        // polling is expected to stop.
        for (long id = 0; id <= 1; id++) {
            if (downloads.getRequest(id) != null) shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        }
        assertTrue(Jobs.waitFor(() -> polling(false)));
    }

    /** Whether a thread is in Update's download polling. */
    private static boolean polling(boolean running) {
        // Looks for a frame in Update whose method name starts with lambda$downloadUpdate in any
        // live thread, and returns whether that finding equals running.
        return running == Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(Update.class.getName()) && frame.getMethodName().startsWith("lambda$downloadUpdate")));
    }
}
