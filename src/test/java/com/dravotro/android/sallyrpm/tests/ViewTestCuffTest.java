/*
 * Plays a blood-pressure cuff to ViewTest over Robolectric's Bluetooth shadows. open() builds the
 * screen with Bluetooth on and answers by hand its location permission request and its
 * location-settings result. connectCuff() then starts a scan, delivers the cuff's advertisement
 * twice and connects a GATT link that offers the fbb0 service, then waits until the server holds
 * the advertised serial. send() pushes notification frames through the GATT callback; the tests
 * check what the screen writes back, the dialogs that follow and the saved reading. controller,
 * screen, gatt and frames are set by these helpers and must be set before the tests use them.
 */
package com.dravotro.android.sallyrpm.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sallyserver.PracticeServer;

/** Blood pressure from the BLT_WBP cuff in tests.ViewTest, the cuff played on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class ViewTestCuffTest {
    /**
     * SERIAL is carried in the advertisement record and is the value the server must end up
     * holding as the patient's "bpm" device.
     */
    private static final String MAC = "C4:7F:51:00:00:01", SERIAL = "WBP000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's adapter; its shadow is enabled in open() and holds the scan callback that
     * the tests call into.
     */
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private PracticeServer server;
    /**
     * Kept so a test can take the activity through pause, stop and destroy itself.
     */
    private ActivityController<ViewTest> controller;
    private ViewTest screen;
    /**
     * The last GATT link opened to the cuff, set by connectCuff(); frames is its notify
     * characteristic, which send() reports as changed.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic frames;

    @Before
    public void setUp() {
        server = Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    @Test
    public void theCuffsResultIsShownAndSavedUnderItsNewSerial() throws Exception {
        connectCuff();
        send("AA 01 02 B4 00 B7");
        send("AA 02 06 80 00 54 00 47 00 23");
        // Only the bytes written last are checked, after both frames have been delivered.
        assertArrayEquals(Jobs.bytes("AA 82 00 82"), shadowOf(gatt).getLatestWrittenBytes());

        SweetAlertDialog result = dialog();
        // The pulse is shown with its unit attached, as "71bpm".
        assertEquals(screen.getString(R.string.your_blood_pressure_is, "128", "84", "71bpm"), result.getContentText());
        press(result, cn.pedant.SweetAlert.R.id.confirm_button);
        // Two type-1 readings means a new one beside the one already there; the checks below
        // expect the new one at index 0.
        assertTrue(Jobs.waitFor(() -> server.readings(Jobs.PATIENT, 1).length() == 2));
        // The reading's fields sit in a JSON string under "data", so that string is parsed a
        // second time.
        JSONObject reading = new JSONObject(server.readings(Jobs.PATIENT, 1).getJSONObject(0).getString("data"));
        assertEquals("128/84/71", reading.getInt("sys") + "/" + reading.getInt("dys") + "/" + reading.getInt("pulse"));
        // The cuff's advertised serial must replace the patient's stored bpm device.
        assertEquals(SERIAL, server.devices(Jobs.PATIENT).getString("bpm"));
    }

    @Test
    public void aCuffErrorOffersTryAgainOrDisconnect() {
        connectCuff();
        send("AA 03 01 02 06");
        assertArrayEquals(Jobs.bytes("AA 83 00 83"), shadowOf(gatt).getLatestWrittenBytes());

        SweetAlertDialog error = dialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlertType());
        assertEquals("2", error.getContentText());
        // The try-again label is compared upper-cased, as the confirm button shows it; the
        // disconnect label on the cancel button keeps the string's own case.
        assertEquals(screen.getString(R.string.try_again).toUpperCase(), button(error, cn.pedant.SweetAlert.R.id.confirm_button));
        assertEquals(screen.getString(R.string.disconnect_device), button(error, cn.pedant.SweetAlert.R.id.cancel_button));
        press(error, cn.pedant.SweetAlert.R.id.cancel_button);
        // Choosing disconnect must close the GATT link, which the shadow then reports as not
        // connected.
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void noCuffWithin5sOffersManualWhoseReadingSaves() throws Exception {
        open();
        screen.findViewById(R.id.start).performClick();
        // Moves the main looper clock on by 5 s so the search timeout passes with no advertisement
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Jobs.idle();

        SweetAlertDialog failed = dialog();
        assertEquals(screen.getString(R.string.device_search_failed), failed.getTitleText());
        assertEquals(screen.getString(R.string.try_again).toUpperCase(), button(failed, cn.pedant.SweetAlert.R.id.confirm_button));
        // Cancel on the search-failure dialog leads on to the manual entry dialog, which is read
        // next.
        press(failed, cn.pedant.SweetAlert.R.id.cancel_button);

        SweetAlertDialog entry = dialog();
        List<EditText> fields = new ArrayList<>();
        collect(entry.getWindow().getDecorView(), fields);
        // Fields are taken in the order they appear in the dialog's view tree: systolic,
        // diastolic, pulse.
        fields.get(0).setText("135");
        fields.get(1).setText("88");
        fields.get(2).setText("66");
        press(entry, cn.pedant.SweetAlert.R.id.confirm_button);
        // This second press confirms the summary dialog that follows the entry.
        press(dialog(), cn.pedant.SweetAlert.R.id.confirm_button);
        assertTrue(Jobs.waitFor(() -> server.readings(Jobs.PATIENT, 1).length() == 2));
        JSONObject reading = new JSONObject(server.readings(Jobs.PATIENT, 1).getJSONObject(0).getString("data"));
        // Android's org.json getString accepts the values whether they are stored as text or as
        // numbers.
        assertEquals("135/88/66", reading.getString("sys") + "/" + reading.getString("dys") + "/" + reading.getString("pulse"));
    }

    @Test
    public void leavingBefore5sShowsNoSearchFailureAfterwards() {
        open();
        screen.findViewById(R.id.start).performClick();
        // The activity is destroyed after Start but before the 5 s pass, and reset clears the
        // dialogs shown so far, so a null below means no dialog appeared during the timeout.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOximeterFoundByTheScanConnects() {
        open();
        screen.findViewById(R.id.start).performClick();
        Jobs.idle();
        // A device at another address with its own name and record; the test checks only that its
        // scan result leads to a connected link.
        BluetoothDevice oximeter = adapter.getRemoteDevice("C4:7F:51:00:00:02");
        shadowOf(oximeter).setName("BLT_M70C");
        byte[] record = concat(Jobs.bytes("02 01 06 0E FF FF FF 30 0A"), "M70C00001".getBytes(StandardCharsets.US_ASCII));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(oximeter, -50, record);
        Jobs.idle();
        // The first GATT connection opened to this device is the one the screen started.
        BluetoothGatt link = shadowOf(oximeter).getBluetoothGatts().get(0);
        shadowOf(link).notifyConnection("C4:7F:51:00:00:02");
        Jobs.idle();
        assertTrue(shadowOf(link).isConnected());
    }

    /**
     * Opens Blood Pressure as Tests does, with Bluetooth on. The host answers the location
     * permission as granted; it has no Play services, so the location settings check never answers
     * by itself, and the test gives the answer the settings dialog would (RESULT_OK).
     */
    private void open() {
        shadowOf(adapter).setEnabled(true);
        Intent intent = new Intent(app, ViewTest.class).putExtra("Name", "Blood Pressure")
                .putExtra("device", server.devices(Jobs.PATIENT).optString("bpm"));
        controller = Robolectric.buildActivity(ViewTest.class, intent).setup();
        screen = controller.get();
        // mBLE and the permission request are both polled for, because they may appear only after
        // setup() has returned.
        assertTrue(Jobs.waitFor(() -> screen.mBLE != null && shadowOf(screen).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // The grant is recorded on the application shadow before the callback runs, so a later
        // permission check by the screen agrees with the result passed in.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Jobs.idle();
        screen.onActivityResult(0x78, Activity.RESULT_OK, null);
        Jobs.idle();
    }

    /** Start, then the cuff advertises, is connected and has its services discovered. */
    private void connectCuff() {
        open();
        screen.findViewById(R.id.start).performClick();
        Jobs.idle();
        BluetoothDevice cuff = adapter.getRemoteDevice(MAC);
        shadowOf(cuff).setName("BLT_WBP");
        byte[] record = concat(Jobs.bytes("02 01 06 0E FF FF FF 33 0A"), SERIAL.getBytes(StandardCharsets.US_ASCII));
        // Robolectric's getSingleLeScanCallback fails unless exactly one scan callback is
        // registered, so this also checks that Start began a single scan.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(cuff, -50, record);
        scan.onLeScan(cuff, -50, record); // a cuff advertises more than once before the link is up
        Jobs.idle();

        List<BluetoothGatt> gatts = shadowOf(cuff).getBluetoothGatts();
        // The last connection is taken, in case the repeated advertisement led to more than one
        // connectGatt call.
        gatt = gatts.get(gatts.size() - 1);
        // The service layout uses 16-bit ids expanded by uuid(): fbb0 is the service, fbb1 the
        // notify characteristic with a 2902 descriptor, and fbb2 the write characteristic.
        BluetoothGattService service = new BluetoothGattService(uuid("fbb0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        frames = new BluetoothGattCharacteristic(uuid("fbb1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        frames.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ
                | BluetoothGattDescriptor.PERMISSION_WRITE));
        frames.setValue(Jobs.bytes("AA 04 04 55 00 01 02 60"));
        service.addCharacteristic(frames);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fbb2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is added before notifyConnection, so it is already there when the screen
        // discovers services after the link comes up.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        Jobs.idle();
        // The server's bpm becoming SERIAL shows that the screen took the serial from the
        // advertisement and saved it.
        assertTrue(Jobs.waitFor(() -> server.devices(Jobs.PATIENT).optString("bpm").equals(SERIAL)));
        assertEquals(screen.getString(R.string.connected), dialog().getTitleText());
        // All shown dialogs are counted, to check that the duplicate advertisement did not produce
        // a second "connected" dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> screen.getString(R.string.connected).equals(((SweetAlertDialog) d).getTitleText())).count());
    }

    private void send(String frame) {
        // Delivered straight to the callback the screen registered, as a change on fbb1 carrying
        // the given hex bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, frames, Jobs.bytes(frame));
        Jobs.idle();
    }

    private static UUID uuid(String id) {
        // Expands a 16-bit id onto the Bluetooth base UUID; for example, "fbb0" gives
        // 0000fbb0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Joins the record header and the ASCII serial into one advertisement record.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String button(SweetAlertDialog dialog, int id) {
        return ((Button) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idles, then moves the main looper on by one second for work the click delayed, then idles
     * again.
     */
    private static void press(SweetAlertDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Jobs.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jobs.idle();
    }

    /**
     * Depth-first, so fields are added in the order they appear in the view tree.
     */
    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
