/*
 * Shows device, connection and battery details, and lets the user request a diagnosis call by
 * posting a phone number with the stored user id. onCreate fills the device and connection text
 * once and registers two receivers. The Wi-Fi receiver rebuilds the connection text when the
 * supplicant connection changes. The battery receiver rewrites the battery text on each battery
 * broadcast. onDestroy unregisters both receivers. call() posts the request under a loading
 * dialog, and each failure path offers a retry that calls call() again, so retries repeat without
 * limit.
 */
package com.dravotro.android.sallyrpm.supports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Diagnosis extends SallyActivity {

    /**
     * Serves both as the log tag and as the tag the request is queued under in call().
     */
    private final String TAG = "diagnosis";
    /**
     * Replaced on each call() by the loading dialog, so the response and error listeners dismiss
     * the dialog from the current attempt.
     */
    private SweetAlertDialog dialog;
    private AutoCompleteTextView phone;
    /**
     * Sent as the "diagnosis" form field; empty when no user id has been stored.
     */
    private String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);

        pageTitle("DIAGNOSIS");
        View back = findViewById(R.id.img_back);
        setBackButton(back);

        dialog = new SweetAlertDialog(this);
        phone = findViewById(R.id.phone);

        Button diagnose = findViewById(R.id.call_diag);
        diagnose.setOnClickListener(v -> {
            // Only a completely empty field is rejected; any other text, spaces included, goes to
            // call().
            if(phone.getText().toString().equals("")){
                new SweetAlertDialog(Diagnosis.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Error!")
                        .setContentText("Please enter the phone number to call!")
                        .setConfirmButton("OK", SweetAlertDialog::dismissWithAnimation)
                        .show();
            } else {
                call();
            }
        });

        // Read after the listener is set but before any click can be handled, so call() always
        // sees it.
        uid = SharePrefUtil.getString(this, "userid", "");

        // Device details are built once; connection details are rebuilt later by wifiReceiver.
        deviceDetails();
        connectionDetails();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(wifiReceiver, filter);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and the battery text is filled without waiting for a change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void call() {
        // The returned dialog replaces the field so the listeners below dismiss this attempt's
        // dialog.
        dialog = helpers.showLoading(this, "Calling...");

        // Sends a form POST whose fields come from getParams below.
        StringRequest request = new StringRequest(Request.Method.POST, API.URL_PROFILE,
                response -> {
                    dialog.dismissWithAnimation();
                    // The outer try catches a response that is not JSON. The inner try catches a
                    // JSON object without a "status" string. Both show the same retry dialog.
                    try {
                        JSONObject obj = new JSONObject(response);
                        Log.e(TAG, obj.toString());
                        try{
                            // Only "success" closes the screen; any other status offers a retry.
                            if(obj.getString("status").equals("success")){
                                Toast.makeText(getApplicationContext(), "Call scheduled successfully!", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                new SweetAlertDialog(Diagnosis.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Error!")
                                        .setContentText("Unable to schedule call diagnosis! Please try again")
                                        .setConfirmButton("TRY AGAIN", dialog -> {
                                            // This lambda parameter is the error alert itself,
                                            // shadowing the field; dismissing it and calling
                                            // call() starts a fresh request with a new loading
                                            // dialog.
                                            dialog.dismissWithAnimation();
                                            call();
                                        })
                                        .show();
                            }
                        } catch (JSONException j){
                            Log.e(TAG, j.toString());
                            new SweetAlertDialog(Diagnosis.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Error!")
                                    .setContentText("Unable to schedule call diagnosis! Please try again")
                                    .setConfirmButton("TRY AGAIN", dialog -> {
                                        dialog.dismissWithAnimation();
                                        call();
                                    })
                                    .show();
                        }
                    } catch (Exception e){
                        Log.e(TAG, e.toString());
                        new SweetAlertDialog(Diagnosis.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Error!")
                                .setContentText("Unable to schedule call diagnosis! Please try again")
                                .setConfirmButton("TRY AGAIN", dialog -> {
                                    dialog.dismissWithAnimation();
                                    call();
                                })
                                .show();
                    }
                },
                error -> {
                    // Network or server errors reach here; the loading dialog is dismissed before
                    // the retry alert appears.
                    dialog.dismissWithAnimation();
                    new SweetAlertDialog(Diagnosis.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Error!")
                            .setContentText("Unable to schedule call diagnosis! Please try again")
                            .setConfirmButton("TRY AGAIN", dialog -> {
                                dialog.dismissWithAnimation();
                                call();
                            })
                            .show();
                }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("diagnosis", uid);
                params.put("phone", phone.getText().toString());
                return params;
            }
        };

        AppSingleton.getInstance(this).addToRequestQueue(request, TAG);
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra defaults to -1 when absent from the intent.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Integer arithmetic truncates: level 45 with scale 50 gives 90, and level 1 with
            // scale 3 gives 33.
            int batteryPct = level * 100 / scale;
            String info = "\n BATTERY: " + batteryPct + "%";
            // Only charging and full add a status line; any other status shows the percentage
            // alone.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                info += "\n Status: Charging";
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                info += "\n Status: Full";
            }

            // Each broadcast replaces the battery text rather than appending.
            TextView b = findViewById(R.id.battery_info);
            b.setText(info);
        }
    };

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String action = intent.getAction();
            // Throws if the intent has no action; the filter in onCreate registers only the
            // supplicant action.
            Objects.requireNonNull(action);
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                connectionDetails();
            }
        }
    };

    /**
     * True when either the GPS or the network provider is on. Each check has its own try, so a
     * failure in one still lets the other count, and a failed check counts as off.
     */
    private boolean locationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkLocationEnabled = false;
        try{
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e){
            e.printStackTrace();
        }

        try{
            networkLocationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e){
            e.printStackTrace();
        }

        return gpsEnabled || networkLocationEnabled;
    }

    private void deviceDetails(){
        try{
            // Each field is placed on its own line, with a blank line between fields.
            String info = "";
            info += "\n OS VERSION: " + System.getProperty("os.version");
            info += "\n\n OS API Level: " + Build.VERSION.SDK_INT;
            info += "\n\n RELEASE: " + Build.VERSION.RELEASE;
            info += "\n\n DEVICE: " + Build.DEVICE;
            info += "\n\n BRAND: " + Build.BRAND;
            info += "\n\n MODEL: " + Build.MODEL;
            info += "\n\n MANUFACTURER: " + Build.MANUFACTURER;
            info += "\n\n DISPLAY: " + Build.DISPLAY;
            info += "\n\n CPU_ABI: " + Build.CPU_ABI;
            info += "\n\n CPU_ABI2: " + Build.CPU_ABI2;
            info += "\n\n UNKNOWN: " + Build.UNKNOWN;
            info += "\n\n HARDWARE: " + Build.HARDWARE;
            info += "\n\n Build ID: " + Build.ID;
            info += "\n\n SERIAL: " + Build.SERIAL;
            info += "\n\n USER: " + Build.USER;
            info += "\n\n HOST: " + Build.HOST;

            TextView d = findViewById(R.id.device_info);
            d.setText(info);
        } catch (Exception e){
            Log.e(TAG, "Error getting Device INFO");
        }

    }

    private void connectionDetails(){
        String info = "";
        //Bluetooth
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter, meaning no Bluetooth on the device, is reported as OFF.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            info += "\n BLUETOOTH: ON";
        } else {
            info += "\n BLUETOOTH: OFF";
        }

        //Internet and Network
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conManager.getActiveNetworkInfo();
        // No active network gives "None". Wi-Fi and mobile add a detail line. Any other network
        // type adds no internet line at all.
        if(network == null){
            info += "\n\n INTERNET: None";
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            info += "\n\n INTERNET: WiFi";
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifi = wifiManager.getConnectionInfo();
            info += "\n Network: " + wifi.getSSID();
            // calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, which is shown as
            // a percentage.
            info += "\n Strength: " + WifiManager.calculateSignalLevel(wifi.getRssi(), 101) + "%";
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            info += "\n\n INTERNET: Mobile Data";
            TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            String name = "";
            // Only GPRS, EDGE, CDMA, LTE and UNKNOWN set a suffix; every other type leaves name
            // empty, so only the operator name is shown.
            switch (networkType) {

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    name = " GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    name = " EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    name = " CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:

                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:

                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:

                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:

                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:

                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:

                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:

                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    name = " LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:

                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:

                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    name = " Unknown";
                    break;
                default:
                    break;
            }
            // Each suffix starts with a space, so an LTE network shows the operator name followed
            // by " LTE".
            info += "\n Network: " + telephonyManager.getNetworkOperatorName() + name;
        }

        //Location
        info += (locationEnabled()) ? "\n\n LOCATION: ON" : "\n\n LOCATION: OFF";

        TextView c = findViewById(R.id.connection_info);
        c.setText(info);
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are unregistered here. Unregistering a receiver
        // that was never registered throws, so these calls must stay paired with the
        // registrations.
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }
}
