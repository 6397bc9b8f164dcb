/*
 * Robolectric tests of the profile screen against the practice server that Jobs.fresh() returns.
 * One test edits the phone number, picks a gallery picture and runs it through the crop screen,
 * then saves. It checks that the server holds the new phone and a square picture. The other test
 * blanks the first name and checks that the save is refused and the server record is untouched.
 */
package com.dravotro.android.sallyrpm.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sallyserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Server handle used to read back what the app sent.
     */
    private PracticeServer server;
    private Account account;

    @Before
    public void setUp() {
        server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
        // The activity is built with an explicit intent addressed to Account.
        account = Robolectric.buildActivity(Account.class, new Intent(RuntimeEnvironment.getApplication(), Account.class)).setup().get();
    }

    private TextView field(int id) {
        return account.findViewById(id);
    }

    /** Save, then Proceed in the confirmation. */
    private void saveAndProceed() {
        // The earlier tap on the done control puts the screen into editing. This second tap opens
        // the confirmation whose confirm button is pressed next.
        field(R.id.txt_done).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @Test
    public void editedPhoneAndCroppedPhotoReachTheServer() throws Exception {
        // These expected values come from the patient record the server starts with.
        assertEquals("John", field(R.id.txt_firstname_profile).getText().toString());
        assertEquals("555-0101", field(R.id.txt_mobile_profile).getText().toString());
        assertEquals("Riverside Family Practice", field(R.id.txt_practice_name).getText().toString());

        // The first tap on the done control makes the fields editable before they are changed.
        field(R.id.txt_done).performClick();
        field(R.id.txt_mobile_profile).setText("555-0199");

        // A 400x300 picture in the gallery, picked, then cropped by the crop screen.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Filling the bitmap gives a real image that compresses to a decodable PNG.
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver will return these PNG bytes when the app opens this URI.
        shadowOf(account.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        account.findViewById(R.id.image_profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(account);
        // Tapping the first entry of the photo chooser must start a pick for result, which the
        // test checks by its action.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the pick result back as if the gallery had returned this URI.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The app next starts the crop screen for a result. The test runs that screen and passes
        // its result code and intent straight back to Account.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        saveAndProceed();
        // The stored photo name changes from the starting "P1001.png" once the upload lands.
        // Waiting on that change keeps the profile from being read before the save completes.
        assertTrue(Jobs.waitFor(() -> !server.profile(Jobs.PATIENT).optString("photo").equals("P1001.png")));
        assertEquals("555-0199", server.profile(Jobs.PATIENT).getString("phone"));
        // Pictures are stored under "patients/" followed by the photo name from the profile.
        byte[] stored = server.picture("patients/" + server.profile(Jobs.PATIENT).getString("photo"));
        Bitmap sent = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertNotNull(sent);
        // The source picture is 400x300, so equal sides show that the cropped output was uploaded,
        // not the raw picture.
        assertEquals(sent.getWidth(), sent.getHeight());
        assertTrue(Jobs.waitFor(account::isFinishing));
    }

    @Test
    public void emptyFirstNameIsRefused() throws Exception {
        field(R.id.txt_done).performClick();
        field(R.id.txt_firstname_profile).setText("");
        field(R.id.txt_mobile_profile).setText("555-0199");
        saveAndProceed();
        // Lets the refusal dialog appear before it is read.
        Jobs.idle();

        SweetAlertDialog refused = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(account.getString(R.string.fill_all_required_fields), refused.getContentText());
        // The error on the first-name field marks it as the missing value.
        assertNotEquals(null, field(R.id.txt_firstname_profile).getError());
        // The server still holds the starting name and phone, so nothing was sent.
        assertEquals("John", server.profile(Jobs.PATIENT).getString("fname"));
        assertEquals("555-0101", server.profile(Jobs.PATIENT).getString("phone"));
    }
}
