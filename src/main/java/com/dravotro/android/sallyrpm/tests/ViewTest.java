/*
 * Runs one health-test screen. The Name extra picks the test type. Past readings come from a
 * per-type cache and the server and fill list and graph tabs. The start button either takes a
 * typed value or, for blood pressure, searches for a device over Bluetooth LE, going through the
 * adapter check, location permission and settings check before connectBPM attaches the scan,
 * connect and data listeners. Device parsers report through listeners that pack values into
 * Messages for handler. A reading is saved as a JSON string by save, or queued locally by
 * saveOffline, then added to both tabs before the screen closes; the fields dialog, mSearch,
 * isConnect, currentGatt and device_name tie these callbacks together.
 */
package com.dravotro.android.sallyrpm.tests;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.bluetoothlibrary.BluetoothLeClass;
import com.example.bluetoothlibrary.Config;
import com.example.bluetoothlibrary.Impl.ResolveM70c;
import com.example.bluetoothlibrary.Impl.ResolveWf100;
import com.example.bluetoothlibrary.Impl.ResolveWt1;
import com.example.bluetoothlibrary.Impl.ResolveWt2;
import com.example.bluetoothlibrary.Utils;
import com.example.bluetoothlibrary.entity.ConnectBleServiceInfo;
import com.example.bluetoothlibrary.entity.Peripheral;
import com.example.bluetoothlibrary.entity.SampleGattAttributes;
import com.example.bluetoothlibrary.entity.SycnBp;
import com.example.bluetoothlibrary.entity.SycnData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.tabs.TabLayout;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.tests.blue.LeDeviceListAdapter;
import com.dravotro.android.sallyrpm.tests.blue.SPO2WaveView;
import com.dravotro.android.sallyrpm.tests.blue.WbpDatalistAdapter;
import com.dravotro.android.sallyrpm.tests.fragments.GraphViewFragment;
import com.dravotro.android.sallyrpm.tests.fragments.ListViewFragment;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.ResolveWbp;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Methods such as speakOut, isSpeaking, stopSpeaking, pageTitle and setBackButton, and the fields
 * sally and savedState, are not declared here, so they come from SallyActivity. onInit overrides a
 * method of that supertype.
 */
public class ViewTest extends SallyActivity
{
    /**
     * Static, so it outlives this screen. It starts at -1, and the peripheral callback only ever
     * sets it to 1, for model codes 51 and 57. Once it is set, every peripheral built later in the
     * same process gets web mode 1.
     */
    public static int WBPMODE = -1;
    /**
     * Every peripheral reported by a scan, one per serial. It is static and public, so all
     * instances share it, and nothing in this class clears it. The peripheral callback locks on it
     * before reading or adding.
     */
    public static ArrayList<Peripheral> peripheralCopy = new ArrayList<>();
    private final String TAG = "viewTest";
    private final int[] tabIcons = {
            R.drawable.ic_list,
            R.drawable.ic_graph
    };
    private ImageView bluetooth;
    private ConnectBleServiceInfo connectServiceInfo;
    private String enter_text;
    /**
     * Test type from the Name extra: 1 blood pressure, 2 SpO2, 3 temperature, 4 Covid-19, 5
     * weight, 6 glucose, and 0 for any other title.
     */
    private int type;
    private LinearLayout temp_layout;
    private boolean isActivityFront = true;
    private Spinner filter_spinner;
    BluetoothLeClass mBLE;
    /**
     * Serial of the device registered for this test, from the device extra. saveDevice replaces it
     * after a successful registration. It is sent with every request, and the peripheral callback
     * compares it with scanned serials.
     */
    private String device_name;
    private View status;
    private String sally_talk;
    private String uid;
    public LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Request codes that onActivityResult tells apart. A result is acted on only when it comes
     * back as RESULT_OK.
     */
    private final int REQUEST_ENABLE_BT = 2561;
    /**
     * Non-null while a search waits for its first peripheral report. The peripheral callback acts
     * only when mSearch is set, and then clears it, which also cancels the start button's pending
     * timeout Runnable.
     */
    private Handler mSearch;
    /**
     * Stays null until connectBPM runs initHandler. The device listeners send to it directly, so
     * they assume connectBPM has already run.
     */
    protected Handler handler;
    public boolean openble = true;
    /**
     * One field shared by the loading, connected, range and offline dialogs. Each new dialog
     * replaces the previous one, so cancelAlert and the dismiss calls act on whichever dialog was
     * assigned last.
     */
    SweetAlertDialog dialog;
    private Button start;
    private TextView connect_status;
    private LinearLayout oxi_linearlayout;
    private int isClicked = 0;
    public int i;
    public int j = 2;
    private List<Byte> bytes = new ArrayList<Byte>();
    private List<String> weeks_array = new ArrayList<>();
    ResolveWt1 resolvewt1 = new ResolveWt1();
    ResolveM70c resolveM70c = new ResolveM70c();
    ResolveWf100 resolveWf100 = new ResolveWf100();
    ResolveWt2 resolveWt2 = new ResolveWt2();
    ResolveWbp resolveWbp = new ResolveWbp();
    /**
     * These are compared with UUID.toString(), which always yields lowercase text, so they must
     * stay lowercase to match.
     */
    private static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_DATA_WF = "0000fff4-0000-1000-8000-00805f9b34fb";
    /**
     * The readings array from the cached JSON, or an empty array when nothing is cached. populate
     * passes it as a string to both tab fragments.
     */
    public JSONArray prev_reading;
    private ListViewFragment listViewFragment;
    private GraphViewFragment
            graphViewFragment;
    TabAdapter
            adapter;
    TabLayout tabs;
    ViewPager viewPager;
    /**
     * Set by the connect callback. Once it is set and device_name is not empty, the start button
     * reconnects this GATT instead of scanning.
     */
    private BluetoothGatt
            currentGatt;
    private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 0;
    private final int REQUEST_CHECK_SETTINGS = 0x78;
    WbpDatalistAdapter wbpDatalistAdapter;
    /**
     * Static, written only by onRequestPermissionsResult: true when the first result is a grant,
     * false when it is a denial or there are no results.
     */
    public static boolean isHasPermissions;
    int currentapiVersion = Build.VERSION.SDK_INT;
    private SPO2WaveView mSPO2WaveView;
    private Vector<Integer> SPO2WaveValues;
    private Vector<Integer> PIValues;
    /**
     * True from the connect callback until the disconnect callback. The start button reads it both
     * right away and again in its 5 second timeout to pick the connected or the failed dialog.
     */
    private Boolean
            isConnect = false;
    private Boolean isBefore = false;

    public int resvalue_s;
    public int heart_rate_s;
    public int spo2_s;
    public float pi_s;
    public int wbp;
    public double weight;
    public boolean guestmode;
    public double temp;
    public static int TEMPSTATE;
    public int hr_int;
    public int sys_int;
    public int dia_int;
    public int glucose;


    public ViewTest()
    {
    }


    Boolean isData = false;

    /**
     * Reads the Name and device extras and wires the views and listeners. It then starts two
     * background tasks: one that prepares Bluetooth for blood pressure only, and one that loads
     * readings. A null Name makes the switch throw NullPointerException. The device extra must be
     * non-null, because the start button and the peripheral callback call equals on it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_view);
        setBackButton(findViewById(R.id.img_back));
        Intent intent = getIntent();
        String title = intent.getStringExtra("Name");
        device_name = intent.getStringExtra("device");
        status = findViewById(R.id.status);
        bluetooth = findViewById(R.id.bluetooth);
        findViewById(R.id.img_back).setOnClickListener(view -> {
            onBackPressed();
        });
        pageTitle(title);
        // Stays empty when no user id is stored. It is sent as the user, add or add_device field
        // of each request.
        uid = SharePrefUtil.getString(this, "userid", "");

        sally = findViewById(R.id.sally);
        loadSequenz();
        start = findViewById(R.id.start);
        connect_status = findViewById(R.id.connect_status);
        filter_spinner = findViewById(R.id.filter);
        // The layout has no oximeter wave or temperature panel; an M70C's callbacks draw into and
        // hide these.
        mSPO2WaveView = new SPO2WaveView(this, null);
        temp_layout = new LinearLayout(this);

        // Tapping the assistant image toggles speech: it stops when speaking, otherwise it repeats
        // the current prompt in sally_talk under the utterance id hello.
        sally.setOnClickListener(view -> {

            if (isSpeaking()) {
                stopSpeaking();
            } else {
                speakOut(sally_talk, "hello");
            }

        });

        viewPager = findViewById(R.id.container);
        tabs = findViewById(R.id.tabs);
        adapter = new TabAdapter(getSupportFragmentManager());


        // type decides the cache key, the server type field, the fragment layout and whether start
        // uses Bluetooth. Covid-19 sets no enter_text and keeps the page title from the extra. A
        // title not in this list leaves type at 0 with null prompt texts.
        switch (title) {
            case "Blood Pressure":
                pageTitle(getString(R.string.blood_pressure));
                sally_talk = getString(R.string.press_the_start_button_on_device);
                enter_text = getString(R.string.enter_your_blood_pressure_below);
                type = 1;
                break;
            case "SpO2":
                pageTitle(getString(R.string.spo2));
                sally_talk = getString(R.string.click_start_button_enter_spo2);
                enter_text = getString(R.string.enter_your_spo2_below);
                type = 2;
                break;
            case "Temperature":
                pageTitle(getString(R.string.temperature));
                sally_talk = getString(R.string.click_start_button_enter_temperature);
                enter_text = getString(R.string.enter_your_temperature_below);
                type = 3;
                break;
            case "Covid-19":
                sally_talk = "Click the Start button to take your Covid 19 test.";
                type = 4;
                break;
            case "Weight":
                pageTitle(getString(R.string.weight));
                sally_talk = getString(R.string.click_start_button_enter_weight);
                enter_text = getString(R.string.enter_your_weight_below);
                type = 5;
                break;
            case "Glucose":
                pageTitle(getString(R.string.glucose));
                sally_talk = getString(R.string.click_start_button_enter_glucose);
                enter_text = getString(R.string.enter_your_blood_glucose_below);
                type = 6;
                break;
        }

        // The Bluetooth set-up runs off the UI thread. The warning dialog is posted back with
        // runOnUiThread because views may only be changed on that thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type == 1) {
                                connect_status.setVisibility(View.VISIBLE);
                                status.setVisibility(View.VISIBLE);
                                bluetooth.setVisibility(View.VISIBLE);
                                dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.press_start_on_device))
                                        .setContentText(getString(R.string.press_the_start_button_on_device))
                                        .setConfirmButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                            }
                                        });
                                dialog.show();
                            }
                        }
                    });

                    SPO2WaveValues = new Vector<Integer>();
                    PIValues = new Vector<Integer>();
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    // Checks if Bluetooth is supported on the device.
                    if (mBluetoothAdapter == null) {
                        return;
                    }
                    // When the adapter is off, enable() is requested and location() waits until
                    // mReceiver sees STATE_ON. When it is already on, the location step runs at
                    // once.
                    if (!mBluetoothAdapter.isEnabled()) {
                        openble = false;
                        mBluetoothAdapter.enable();
                    } else {
                        location();
                    }

                    //Bluetooth
                    mBLE = new BluetoothLeClass(ViewTest.this);
                    mBLE.setBluetoothGattCallback();
                    if (!mBLE.initialize()) {
                        Log.e(TAG, "Unable to initialize Bluetooth");
                        finish();
                    }
                    // mReceiver resumes the set-up chain when the adapter turns on. onDestroy
                    // unregisters it, but only when mBLE exists.
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    registerReceiver(mReceiver, filter);


                }
            }
        });


        // Type 1 starts or resumes a Bluetooth search. Every other type opens a one-field entry
        // dialog whose value is confirmed and then saved.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1) {

                    // When already connected, the search is skipped and only the connected dialog
                    // is shown again.
                    if (!isConnect) {
                        connectStatus("connecting");
                        mSearch = new Handler();
                        dialog = helpers.showLoading(ViewTest.this, getString(R.string.scanning));
                        // With a registered device and a known GATT, the link is reopened
                        // directly. Otherwise a scan runs, and its reports reach
                        // mOnSetDevicePreipheral once connectBPM has attached it.
                        if (!device_name.equals("") && currentGatt != null) {
                            currentGatt.connect();
                        } else {

                            if(mBLE != null)
                            {
                                mBLE.scanLeDevice(true);

                            }

                        }

                        // After 5000 ms the loading dialog closes and isConnect picks the outcome:
                        // the connected dialog, or the failure dialog that offers retry and manual
                        // entry. The peripheral callback removes this Runnable by clearing
                        // mSearch, so it fires only when no serial was reported in time.
                        mSearch.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                helpers.cancelAlert(ViewTest.this, dialog);
                                if (!isConnect) {
                                    showFailed();
                                } else {
                                    showConnected();

                                }

                            }
                        }, 5000);


                    } else {
                        showConnected();
                    }


                } else {
                    // The input type lets the keyboard offer a sign and a decimal point, but only
                    // the regex below decides which values are accepted.
                    final EditText editText = new EditText(ViewTest.this);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(enter_text)
                            .setConfirmButton(getString(R.string.submit), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    String value = editText.getText().toString();
                                    String confirm_type = "";
                                    String test_value;
                                    String unit = "";
                                    String value_type = "";
                                    // An empty field keeps the entry dialog open and shows a
                                    // toast. Nothing is saved.
                                    if (value.equals("")) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.enter_a_valid_value_to_proceed), Toast.LENGTH_LONG).show();
                                    } else {

                                        // Accepts digits with an optional fraction. For example,
                                        // 98 and 98.6 pass, while -1, .5 and 98. fail and show the
                                        // same toast as an empty field.
                                        if (value.matches("\\d+(?:\\.\\d+)?")) {
                                            double val = Double.parseDouble(value);
                                            // The sally preference defaults to always, so speech
                                            // stays on unless a different value has been stored.
                                            String getSaying = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                    .getString("sally", "always");
                                                /*

                                                Text to speak
                                                */
                                            switch (type) {

                                                case 2:
                                                    test_value = "SpO2";
                                                    unit = "%";
                                                    confirm_type = "S.P.O2";
                                                    value_type = getString(R.string.percent);
                                                    break;
                                                case 3:
                                                    test_value = getString(R.string.temperature);
                                                    unit = "°F";
                                                    confirm_type = getString(R.string.temperature);
                                                    value_type = getString(R.string.degrees_fahrenheit);
                                                    break;

                                                case 5:
                                                    test_value = getString(R.string.weight);
                                                    unit = "lbs";
                                                    confirm_type = getString(R.string.weight);
                                                    value_type = getString(R.string.pounds);
                                                    break;

                                                case 6:
                                                    test_value = getString(R.string.glucose);
                                                    unit = "mg/dL";
                                                    confirm_type = getString(R.string.glucose_level);
                                                    value_type = getString(R.string.milligrams_per_deciliter);
                                                    break;

                                                default:
                                                    test_value = "";
                                                    unit = "";
                                                    break;


                                            }
                                            if (Objects.equals(getSaying, "always")) {
                                                String speak_text = getString(R.string.speak_your_test_is, confirm_type, value, value_type);
                                                speakOut(speak_text, "confirm");
                                            }



                                            helpers.closeKeyboard(ViewTest.this, editText);

                                            // Save stores the value. Edit only closes this dialog
                                            // and refocuses the entry field, which is still open,
                                            // so the value can be changed and submitted again.
                                            SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.WARNING_TYPE)
                                                    .setTitleText(getString(R.string.confirm_readings))
                                                    .setContentText(getString(R.string.your_test_is, test_value, value, unit))
                                                    .setConfirmButton(getString(R.string.save).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.dismissWithAnimation();
                                                            try {
                                                                // The reading is wrapped as a one-key object that
                                                                // keeps the typed text as a string. For example,
                                                                // 98.6 becomes {"value":"98.6"}. The local value
                                                                // declared below shadows the outer one, and it is
                                                                // what save, saveOffline and showNewReading parse.
                                                                JSONObject object = new JSONObject();
                                                                object.put("value", value);
                                                                String value = object.toString();
                                                                // Closes the entry dialog as well, so no input
                                                                // dialog is left behind while saving.
                                                                sweetAlertDialog.dismissWithAnimation();

                                                                // When online, the reading goes to the server. When
                                                                // offline, it goes straight to the local-queue
                                                                // prompt without trying a request.
                                                                if (helpers.isOnline(getApplicationContext())) {
                                                                    save(value);
                                                                } else {
                                                                    saveOffline(value);
                                                                }
                                                            } catch (Exception err) {
                                                                Log.e(TAG, err.toString());
                                                                Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                                                            }

                                                        }
                                                    }).setCancelButton(getString(R.string.edit), new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.dismissWithAnimation();
                                                            editText.requestFocus();
                                                        }
                                                    });
                                            dialog.setCancelable(false);
                                            dialog.show();

                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.enter_a_valid_value_to_proceed), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }).setCustomView(editText);
                    dialog.show();

                    // Posted so the keyboard opens only after the dialog has been shown and the
                    // field is attached to a window.
                    new Handler().post(new Runnable() {
                        public void run() {
                            helpers.openKeyboard(ViewTest.this, editText);
                            editText.requestFocus();
                        }
                    });
                }
            }
        });

        // Each item is a start - end pair built by populate, and split(" - ") gives the two filter
        // bounds. The first selection after populate resets spinner_counter finds it at 0, so it
        // only counts; later selections fetch that range. An empty list or a position past its end
        // is ignored.
        filter_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int pos, long id) {
                try {

                    if (weeks_array == null || weeks_array.size() <= 0) {
                        return;
                    }
                    if (weeks_array.size() - 1 < pos) {
                        return;
                    }
                    String weeks = weeks_array.get(pos);
                    String[] week = weeks.split(" - ");
                    if (spinner_counter > 0) {
                        getReadings(week[0], week[1]);
                    }
                    spinner_counter++;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // populate reverses weeks_array, so next moves toward index 0, the pair built from the
        // last server weeks, and prev moves toward the end. Both stop at the ends. Changing the
        // selection fires the listener above and so fetches that range.
        findViewById(R.id.next).setOnClickListener(view -> {
            if (filter_spinner.getSelectedItemPosition() > 0) {
                filter_spinner.setSelection(filter_spinner.getSelectedItemPosition() - 1);
            }
        });

        findViewById(R.id.prev).setOnClickListener(view -> {
            if (filter_spinner.getSelectedItemPosition() < filter_spinner.getCount() - 1) {
                filter_spinner.setSelection(filter_spinner.getSelectedItemPosition() + 1);
            }
        });


        // Gives dialog a value before any callback tries to dismiss it.
        dialog = new SweetAlertDialog(this);
        // Shows cached readings at once (populate changes views, so it runs on the UI thread),
        // then fetches fresh ones. Empty filters mean no loading dialog.
        AsyncTask.execute(() -> {
            runOnUiThread(() -> populate());
            getReadings("", "");
            // Posted after populate, so the tabs exist by the time the tutorial looks for their
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTutorial();
                }
            });

        });

    }

    /**
     * Called when the text-to-speech engine is ready. It speaks this test's prompt once, unless
     * savedState is set or the preference is not always. A status other than SUCCESS speaks
     * nothing.
     */
    @Override
    public void onInit(int status) {
        if(savedState)
        {
            return;
        }
        AsyncTask.execute(() -> {
            if (status == TextToSpeech.SUCCESS) {
                String getSaying = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("sally", "always");
                /*

                Text to speak
                */
                if (getSaying.equals("always")) {
                    speakOut(sally_talk, "test");
                }

            }
        });
    }

    /**
     * The spoken text uses the spelled-out S.P.O2 whenever value is spo2 in any letter case, while
     * the dialog shows value exactly as given. The dialog replaces the shared dialog field, and
     * back or outside taps cannot cancel it.
     */
    private void checkRange(String value) {
        /*

        Text to speak
        */
        String values = value;
        if (values.equalsIgnoreCase("spo2")) {
            values = "S.P.O2";
        }
        String getSaying = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("sally", "always");

        if (Objects.equals(getSaying, "always")) {
            String speak_text = getString(R.string.speak_test_value_out_of_range, values);
            speakOut(speak_text, "range");
        }


        dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.out_of_range))
                .setContentText(getString(R.string.test_value_out_of_range, value))
                .setConfirmButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Only API 23 and above enter either branch. On older versions this returns without reaching
     * connectBPM. Without coarse location permission, the request runs and
     * onRequestPermissionsResult carries on; with it, the settings check runs at once.
     */
    private void location() {
        /*setup for the response of api above 23*/
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                Log.e("viewTest", "location");
                // location permissions OK
                displayLocationSettingsRequest(ViewTest.this);
            }
        }

    }

    /**
     * Asks Play services whether the current settings satisfy a high-accuracy request, with a 10 s
     * interval and a 5 s fastest interval. SUCCESS calls connectBPM. RESOLUTION_REQUIRED shows the
     * system dialog, whose answer arrives in onActivityResult as REQUEST_CHECK_SETTINGS.
     * SETTINGS_CHANGE_UNAVAILABLE only logs, and any other status code does nothing.
     */
    private void displayLocationSettingsRequest(Context context) {
        Log.e("viewTest", "display_location");
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client served only this check.
                googleApiClient.disconnect();

                final Status status = result.getStatus();
                Log.e("viewTest", status.getStatusMessage());

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("viewTest", "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("viewTest", "Location settings are not satisfied. Show the user " +
                                "a dialog to upgrade location settings ");

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(ViewTest.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("viewTest", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.e("viewTest", "All location settings are satisfied.");
                        connectBPM();

                        break;
                }
            }
        });
    }


    /**
     * Tears down in order: disconnect only while connected, stop scanning and close, dismiss the
     * shared dialog, drop the pending search callbacks, then unregister mReceiver. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, which the catch logs.
     */
    private void shutDownBle() {
        if (isConnect) {
            mBLE.disconnect();
        }
        if (mBLE != null) {
            mBLE.scanLeDevice(false);
            mBLE.close();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismissWithAnimation();
        }
        if (mSearch != null) {
            mSearch.removeCallbacksAndMessages(null);
            mSearch = null;
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sets the status tint, the Bluetooth icon and the label. connecting and disconnected look the
     * same. Matching ignores case, and any other string leaves the views unchanged. It changes
     * views, so it must run on the UI thread.
     */
    private void connectStatus(String status_type) {
        if (status_type.equalsIgnoreCase("connected")) {
            status.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#00bf00")));
            bluetooth.setImageResource(R.drawable.ic_bluetooth_connected);
            connect_status.setText(getString(R.string.device_connected));
            connect_status.setTextColor(Color.parseColor("#00bf00"));
        } else if (status_type.equalsIgnoreCase("connecting")) {
            status.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            bluetooth.setImageResource(R.drawable.ic_bluetooth);
            connect_status.setText(getString(R.string.device_disconnected));
            connect_status.setTextColor(Color.RED);

        } else if (status_type.equalsIgnoreCase("disconnected")) {
            status.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            bluetooth.setImageResource(R.drawable.ic_bluetooth);
            connect_status.setText(getString(R.string.device_disconnected));
            connect_status.setTextColor(Color.RED);
        }
    }

    /**
     * Removing mSearch callbacks stops the 5 second timeout from showing a dialog over a destroyed
     * screen. mBLE is assigned only in the task block that also registers mReceiver, so the
     * receiver is unregistered only when mBLE exists.
     */
    @Override
    protected void onDestroy()
    {
        if (mSearch != null) {
            mSearch.removeCallbacksAndMessages(null);
        }
        if (mBLE != null) {
            mBLE.scanLeDevice(false);
            mBLE.disconnect();
            mBLE.close();
            unregisterReceiver(mReceiver);
        }

        super.onDestroy();
    }

    /**
     * Blood pressure entry without a device: three fields, all required, each checked with the
     * same digits-with-optional-fraction rule used for single values. The saved JSON uses the keys
     * sys, dys and pulse, the same keys showNewReading reads for type 1.
     */
    private void manualBPM() {

        if (isSpeaking()) {
            stopSpeaking();
        }
        final EditText sys_text, dias_text, pulse_text;
        sys_text = new EditText(this);
        sys_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        sys_text.setHint(getString(R.string.systolic_value));

        dias_text = new EditText(this);
        dias_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        dias_text.setHint(getString(R.string.diastolic_value));

        pulse_text = new EditText(this);
        pulse_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        pulse_text.setHint(getString(R.string.pulse_value));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(sys_text);
        linearLayout.addView(dias_text);
        linearLayout.addView(pulse_text);

        SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(enter_text)
                .setConfirmButton(getString(R.string.submit), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        String sys = sys_text.getText().toString();
                        String dia = dias_text.getText().toString();
                        String pulse = pulse_text.getText().toString();

                        if (sys.equals("") || dia.equals("") || pulse.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_fill_all_fields_to_proceed), Toast.LENGTH_LONG).show();
                        } else {
                            // For example, 120, 80 and 72 pass and give
                            // {"sys":"120","dys":"80","pulse":"72"}. An empty field shows the
                            // fill-all toast instead, and a value such as 12a shows the
                            // valid-values toast.
                            if (sys.matches("\\d+(?:\\.\\d+)?") && dia.matches("\\d+(?:\\.\\d+)?") && pulse.matches("\\d+(?:\\.\\d+)?")) {
                                double val1 = Double.parseDouble(sys);
                                double val2 = Double.parseDouble(dia);
                                double val3 = Double.parseDouble(pulse);
                                if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .getString("sally", "always").equals("always"))
                                {
                                    // The pulse is spoken and shown with bpm appended, as in
                                    // 72bpm, while the saved JSON keeps the bare number.
                                    speakOut(getString(R.string.speak_your_blood_pressure_is, sys, dia, pulse+"bpm"), "confirm");
                                }


                                helpers.closeKeyboard(ViewTest.this, linearLayout);

                                SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.confirm_readings))
                                        .setContentText(getString(R.string.your_blood_pressure_is, sys, dia, pulse+"bpm"))
                                        .setConfirmButton(getString(R.string.save).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                                try {
                                                    JSONObject finalObject = new JSONObject();
                                                    finalObject.put("sys", sys);
                                                    finalObject.put("dys", dia);
                                                    finalObject.put("pulse", pulse);
                                                    String value = finalObject.toString();
                                                    // Closes the three-field entry dialog at once, after
                                                    // the confirm dialog's animated dismissal has
                                                    // started.
                                                    sweetAlertDialog.dismiss();

                                                    if (helpers.isOnline(getApplicationContext())) {
                                                        save(value);
                                                    } else {
                                                        saveOffline(value);
                                                    }
                                                } catch (Exception err) {
                                                    Log.e(TAG, err.toString());
                                                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }).setCancelButton(getString(R.string.edit), new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                // Edit closes only the confirm dialog. The entry
                                                // dialog stays open with its values for correction.
                                                sDialog.dismissWithAnimation();
                                            }
                                        });

                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.ensure_all_values_are_valid), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }).setCustomView(linearLayout);

        dialog.show();


        new Handler().post(new Runnable() {
            public void run() {
                helpers.openKeyboard(ViewTest.this, linearLayout);
                sys_text.requestFocus();
            }
        });
    }

    /**
     * Pager adapter over two parallel lists, fragments and titles, which addFragment keeps
     * index-aligned. populate replaces both lists directly before adding the list and graph
     * fragments again. getItem and getPageTitle throw IndexOutOfBoundsException for positions past
     * the lists.
     */
    public static class TabAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        TabAdapter(@NonNull FragmentManager manager) {
            super(manager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }


    /**
     * Shown when the timeout finds no connection. Try again dismisses and calls
     * start.performClick(), which runs the whole start logic again, including a new scan and a new
     * 5 second timeout. Manual opens manualBPM.
     */
    private void showFailed() {
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("sally", "always").equals("always"))
        {
            speakOut(getString(R.string.unable_to_detect_your_bp_device), "not_connected");
        }

        connectStatus("disconnected");
        SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.device_search_failed))
                .setContentText(getString(R.string.unable_to_detect_your_bp_device2))
                .setConfirmButton(getString(R.string.try_again).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        start.performClick();
                    }
                })
                .setCancelButton(getString(R.string.manual), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        manualBPM();
                    }
                });
        dialog.show();

    }


    /**
     * The settings check runs whether or not permission was granted; only isHasPermissions and the
     * toast differ. An interrupted request, with empty results, counts as denied. The request code
     * is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            isHasPermissions = false;
            Toast.makeText(this, getString(R.string.we_need_to_get_your_location), Toast.LENGTH_LONG).show();
        } else {
            isHasPermissions = true;
        }
        displayLocationSettingsRequest(ViewTest.this);
    }

    /**
     * Continues the Bluetooth chain after system dialogs. Enabling Bluetooth leads back to
     * location(), and accepting the location settings change calls connectBPM. Any result other
     * than RESULT_OK ends the chain there.
     */
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ENABLE_BT) {
                Log.e(TAG, "bluetooth");
                location();
            } else if (requestCode == REQUEST_CHECK_SETTINGS) {

                connectBPM();
            }
        }

    }

    /**
     * Replaced by init() with the application object, so the Config the listeners read is the
     * application-wide one only after connectBPM has run.
     */
    private Config config = new Config();
    /**
     * When the adapter reaches STATE_ON, the chain resumes at location(). Other states and actions
     * are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    location();
                }
            }
        }
    };

    /**
     * init
     */
    private void init() {
        // The cast requires the app's Application class to be a Config. Otherwise it throws
        // ClassCastException.
        config = (Config) getApplicationContext();
    }

    /**
     * Runs after GATT services are found on the peripheral that connectDevice stored in config.
     * BLT_WBP and AL_WBP get a ConnectBleServiceInfo naming their service and characteristics,
     * with notification for BLT_WBP and indication for AL_WBP; only BLT_WBP's info is passed on
     * below. Each known bluetooth name then gets its own set-up method, and any other name uses
     * the generic one that looks for UUID_KEY_DATA.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            connectServiceInfo = new ConnectBleServiceInfo();
            Peripheral currentPeripheral = config.getConnectPreipheralOpsition();
            String bluetoothName = currentPeripheral.getBluetooth();
            if (bluetoothName.equals("BLT_WBP")) {//bleBp1
                connectServiceInfo.setDeviceName(bluetoothName);
                connectServiceInfo.setServiceUUID(SampleGattAttributes.SeviceIDfbb0);
                connectServiceInfo.setCharateUUID(SampleGattAttributes.GetCharacteristicIDfbb2);
                connectServiceInfo.setCharateReadUUID(SampleGattAttributes.GetCharacteristicIDfbb1);
                connectServiceInfo.setConectModel(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if (bluetoothName.equals("AL_WBP")) {//aliBp1

                connectServiceInfo.setDeviceName(bluetoothName);
                connectServiceInfo.setServiceUUID(SampleGattAttributes.SeviceIDfbb0_ALi);
                connectServiceInfo.setCharateUUID(SampleGattAttributes.GetCharacteristicIDfbb2_ALi);
                connectServiceInfo.setCharateReadUUID(SampleGattAttributes.GetCharacteristicIDfbb1);
                connectServiceInfo.setCharateALiRealTimeUUID(SampleGattAttributes.GetCharacteristicIDRealTime_ALi);
                connectServiceInfo.setCharateALiBatteryUUID(SampleGattAttributes.GetCharacteristicIDBattery_ALi);
                connectServiceInfo.setCharateALiHistoryDataUUID(SampleGattAttributes.GetCharacteristicIDHistoryData_ALi);
                connectServiceInfo.setConectModel(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            if (bluetoothName.equals("BLT_WBP")) {
                displayGattServices(mBLE.getSupportedGattServices(), connectServiceInfo);
            } else if (bluetoothName.equals("AL_WBP")) {
                displayGattServices_ali(mBLE.getSupportedGattServices());
            } else if (bluetoothName.equals("BLT_WF1")) {
                displayGattServices_WF(mBLE.getSupportedGattServices());//读取某个设备
            } else {
                displayGattServices(mBLE.getSupportedGattServices());//读取某个设备
            }
        }
    };

    /**
     * Data report monitoring
     */
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("viewTest", "onCharRead " + gatt.getDevice().getName()
                    + " read "
                    + characteristic.getUuid().toString() + " -> "
                    + characteristic.getStringValue(0));
            if (BluetoothLeClass.GetCharacteristicID.equals(characteristic.getUuid()))
            {
                final byte[] data = characteristic.getValue();

                // WT2 and any model other than M70C get the raw bytes, together with mBLE and
                // config, so their parsers can reply over the same link.
                if (config.getConnectPreipheralOpsition().getModel().equals("WT2")) {
                    resolveWt2.calculateData_WT2(data, mBLE, ViewTest.this, config);
                } else if (config.getConnectPreipheralOpsition().getModel().equals("M70C")) {

                    final byte[] charvalue = characteristic.getValue();
                    if (charvalue != null && charvalue.length > 0) {
                        // Each byte becomes two uppercase hex digits and a space. %02X on a Byte
                        // prints the unsigned form, so bytes 0x0A and 0xFF give "0A FF ".
                        final StringBuilder stringBuilder = new StringBuilder(charvalue.length);
                        for (byte byteChar : charvalue)
                            stringBuilder.append(String.format("%02X ", byteChar));
                        resolveM70c.calculateData_M70c(stringBuilder.toString());
                    }
                } else {
                    resolvewt1.calculateData_WT1(data, mBLE, ViewTest.this, config);
                }

            } else
            {
                final byte[] data = characteristic.getValue();

                if (config.getConnectPreipheralOpsition().getBluetooth().equals("BLT_WBP")) {
                    resolveWbp.resolveBPData2(data, mBLE, ViewTest.this);

                } else if (config.getConnectPreipheralOpsition().getBluetooth().equals("AL_WBP")) {
                    resolveWbp.resolveALiBPData(data, getApplicationContext());
                } else if(data != null && data.length > 0)
                {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    // The WF100 parser gets the same hex text without spaces, so 0x0A and 0xFF
                    // give "0AFF". Empty or null values are skipped before this point.
                    String s = stringBuilder.toString().replace(" ", "");
                    Log.e("s", "this is what" + s);
                    resolveWf100.resolveBPData_wf(s);

                }


            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("viewTest", "onCharWrite " + gatt.getDevice().getName()
                    + " write "
                    + characteristic.getUuid().toString() + " -> "
                    + characteristic.getValue().toString());
        }
    };

    /**
     * Turns WT1 callbacks into Messages. Temperatures go to handler. State, battery, version and
     * time go to config's fragment handler, which initHandler sets. State 4 has its own code, and
     * every other state shares MSG_TEMP_STATE_OTHER.
     */
    public ResolveWt1.OnWt1DataListener onWt1DataListener = new ResolveWt1.OnWt1DataListener()
    {
        @Override
        public void setTemp(Double datatemp) {
            Message msg = new Message();
            msg.what = MSG_WT1_TEMP;
            msg.obj = datatemp;
            handler.sendMessage(msg);
        }

        @Override
        public void ontempState(int temstate) {
            if (temstate == 4) {
                Message msg = new Message();
                msg.what = MSG_TEMP_STATE_4;
                config.getMyFragmentHandler().sendMessage(msg);


            } else {
                Message msg = new Message();
                msg.what = MSG_TEMP_STATE_OTHER;
                config.getMyFragmentHandler().sendMessage(msg);
            }

        }

        @Override
        public void onBTBattery(String battery) {

            Message msg = new Message();
            msg.what = MSG_BATTERY;
            msg.obj = battery;
            config.getMyFragmentHandler().sendMessage(msg);
        }

        @Override
        public void onVersion(String verson) {

            Message msg = new Message();

            msg.what = MSG_VERSION;
            msg.obj = verson;
            config.getMyFragmentHandler().sendMessage(msg);
        }

        @Override
        public void onTime(String time) {
            Message msg = new Message();
            msg.what = MSG_TIME;
            msg.obj = time;
            config.getMyFragmentHandler().sendMessage(msg);
        }

        @Override
        public void onsycnResult(float temp, String tempID) {
            SycnData sycnData = new SycnData();
            sycnData.setTemp(temp + "");
            sycnData.setTempID(tempID);
            Log.e(TAG, "syncResult=" + tempID);
        }

        @Override
        public void onSycnState(int total, int currentCount, String TAG5) {
            Log.e(TAG, "sync=" + TAG5);
        }

        @Override
        public void ontotal(int data) {
        }
    };

    public static int BTBattery = 4;
    /**
     * Codes of the messages that the device listeners send to handler and to config's handler.
     */
    public static final int MSG_FIRST_PERIPHERAL = 1;
    public static final int MSG_NEW_PERIPHERAL = 2;
    public static final int MSG_WT1_TEMP = 3;
    public static final int MSG_TEMP_STATE_4 = 4;
    public static final int MSG_TEMP_STATE_OTHER = 5;
    public static final int MSG_WT2_UNBALANCED_TEMP = 6;
    public static final int MSG_WT2_BALANCED_TEMP = 7;
    public static final int MSG_SPO2 = 8;
    public static final int MSG_HEART_RATE = 9;
    public static final int MSG_PERFUSION_INDEX = 10;
    public static final int MSG_RESPIRATION = 11;
    public static final int MSG_BP_PROGRESS = 12;
    public static final int MSG_BP_RESULT = 13;
    public static final int MSG_DEVICE_STATE = 14;
    public static final int MSG_BP_ERROR = 15;
    public static final int MSG_SYNC_COUNT = 16;
    public static final int MSG_VERSION = 17;
    public static final int MSG_TIME = 18;
    public static final int MSG_BATTERY = 19;
    public static final int MSG_FETAL = 20;
    public static final int MSG_VOLUME = 21;
    public static final int MSG_CONNECTED = 22;
    public static final int MSG_USER = 23;

    /**
     * Packs blood pressure callbacks into Messages for handler. Progress goes in arg1. A final
     * result carries the systolic value in arg1, the diastolic value in arg2, the heart rate boxed
     * as an Integer in obj, and the guest flag as the text true or false under isguestmode in the
     * data Bundle.
     */
    public com.example.bluetoothlibrary.Impl.ResolveWbp.OnWBPDataListener onWBPDataListener = new com.example.bluetoothlibrary.Impl.ResolveWbp.OnWBPDataListener() {

        @Override
        public void onMeasurementBp(int byteValue) {
            Log.e(TAG, byteValue + "");

            Message msg = new Message();
            msg.what = MSG_BP_PROGRESS;
            msg.arg1 = byteValue;
            handler.sendMessage(msg);

        }

        @Override
        public void onMeasurementfin(int sys, int dys, int hr, Boolean isGuest) {
            Log.e(TAG, "SYS=" + sys);
            Log.e(TAG, "DIA=" + dys);
            Log.e(TAG, "PR-" + hr);
            Log.e(TAG, "GUES" + isGuest);

            Message msg = new Message();
            msg.what = MSG_BP_RESULT;
            msg.arg1 = sys;
            msg.arg2 = dys;
            msg.obj = hr;
            Bundle bundle1 = new Bundle();
            bundle1.putString("isguestmode", isGuest + "");
            msg.setData(bundle1);
            handler.sendMessage(msg);

        }

        @Override
        public void onErroer(Object error) {

            Log.e("error", error + "");
            Message msg = new Message();
            msg.what = MSG_BP_ERROR;
            msg.obj = error;
            handler.sendMessage(msg);
        }

        @Override
        public void onState(int battery, String bleState, String version, String devState) {
            // Each value is logged with "" appended, so a null shows as the text null instead of
            // failing the log call.
            Log.e("bleState.............", bleState+"");
            Log.e("btbattey.............", battery+"");
            Log.e("devState.............", devState+"");
            Log.e("version.............", version+"");
            Message msg = new Message();
            msg.what = MSG_DEVICE_STATE;
            msg.arg1 = battery;

            Bundle bundle = new Bundle();
            bundle.putString("bleState", bleState + "");
            bundle.putString("version", version + "");
            bundle.putString("devState", devState + "");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }


        @Override
        public void onSycnBp(ArrayList<SycnBp> sycnBps) {

            for (SycnBp sycnBp : sycnBps) {
                Log.e("the sync data ", "sys" + sycnBp.getSys() + "dia" + sycnBp.getDia() + "pr" + sycnBp.getHr() + "time" + sycnBp.getTime());
            }
            // A new WbpDatalistAdapter over the synced list replaces the old one before
            // MSG_SYNC_COUNT is sent, so the handler's notifyDataSetChanged acts on the new list.
            // arg1 carries the number of records.
            wbpDatalistAdapter = new WbpDatalistAdapter(ViewTest.this, sycnBps);

            Message msg = new Message();
            msg.arg1 = sycnBps.size();
            msg.what = MSG_SYNC_COUNT;
            handler.sendMessage(msg);
        }

        @Override
        public void onTime(String time) {
            Message msg = new Message();
            msg.obj = time;
            msg.what = MSG_TIME;
            handler.sendMessage(msg);
        }

        @Override
        public void onUser(int userid) {
            Log.e("user::", "......" + userid );

            Message msg = new Message();

            msg.arg1 = userid;

            msg.what = MSG_USER;
            handler.sendMessage(msg);

        }
    };

    /**
     * Answers the AL_WBP device when it reports a user and confirm value, and stores the converted
     * readings when data arrives. Both methods read config, so they rely on init() having run.
     */
    public ResolveWbp.OnWBPBAliDataListener onWBPBAliDataListener = new ResolveWbp.OnWBPBAliDataListener() {

        // Builds a 17-byte reply and writes it: b0 to b15 in order, then the check byte b17. There
        // is no b16. The guest-mode flag from config is copied to this screen first.
        @Override
        public void onConnectStatus(int useId, int confirm) {
            Log.e(TAG, "calback=");

            ViewTest.this.guestmode = config.isGuestMode;

            byte b0 = (byte) Integer.parseInt("17", 16);
            // Casting to byte keeps only the low eight bits, so a startCodeStr of 1A2B gives b1 =
            // 0x2B. config.code and startCodeStr must be hex text, or parseInt throws
            // NumberFormatException.
            byte b1 = (byte) Integer.parseInt(config.startCodeStr, 16);
            byte b2 = (byte) useId;
            byte b3 = (byte) confirm;
            byte b4 = (byte) Integer.parseInt(config.code, 16);

            // cmd is parsed from hex, so startCodeStr must hold only hex digits. It is parsed as
            // a long, as the start code's digits go past an int, and its low four bytes are split
            // big-endian into b5 to b8, most significant byte first.
            String cmdStr = config.startCodeStr + "1E000000";
            // startCodeStr plus the eight appended digits must fit a signed long. So startCodeStr
            // may have at most eight hex digits, and with eight its first digit must be below 8;
            // otherwise parseLong throws NumberFormatException. The eight appended digits fill the
            // low four bytes exactly, so b5 to b8 come out as 0x1E, 0, 0 and 0.
            long cmd = Long.parseLong(cmdStr, 16);
            byte b5 = (byte) (cmd >> 24);
            byte b6 = (byte) (cmd >> 16);
            byte b7 = (byte) (cmd >> 8);
            byte b8 = (byte) (cmd);

            byte b9 = (byte) 0;//receiver status
            byte b10 = (byte) 0;//receiver status

            String timeStr = "0000007F";
            // 0000007F parses to 127, so b11, b12 and b13 are 0 and b14 is 0x7F.
            int time = Integer.parseInt(timeStr, 16);
            byte b11 = (byte) (time >> 24);
            byte b12 = (byte) (time >> 16);
            byte b13 = (byte) (time >> 8);
            byte b14 = (byte) (time);

            byte b15 = (byte) Integer.parseInt("03", 16);

            byte b17 = 0;
            int codeSum = 0;
            // Java widens each byte with its sign, so bytes of 0x80 and above add negative
            // amounts. A b5 of 0x1E adds 30, while a byte of 0xFF adds -1.
            int getCodeByte = b0 + b1 + b2 + b3 + b4 + b5
                    + b6 + b7 + b8 + b9 + b10 + b11
                    + b12 + b13 + b14 + b15;

            int codeSumL = codeSum & 0x0000000F;
            codeSum = getCodeByte + codeSumL;

            int codeSumM = (codeSum & 0x000000F0) << 4;
            codeSum = codeSum + codeSumM;


            int codeSumH = (codeSum & 0x00000F00) << 8;
            codeSum = codeSum + codeSumH;

            int codeSumHM = (codeSum & 0x0000F000) << 12;
            codeSum = codeSum + codeSumHM;

            // The check byte keeps only the low eight bits of the final codeSum.
            b17 = (byte) codeSum;


            byte[] myByteArray = new byte[]{
                    b0, b1, b2, b3, b4,
                    b5, b6, b7, b8, b9,
                    b10, b11, b12, b13, b14,
                    b15, b17};

            mBLE.writeCharacteristic(myByteArray);
        }

        // Stores the converted readings in sys_int, dia_int and hr_int. Each string must be plain
        // decimal digits, because Integer.parseInt throws NumberFormatException otherwise and
        // nothing here catches it.
        @Override
        public void onDataFormat(String oldData, String newData, String sys_aliValue, String sys_value, String dia_aliValue, String dia_int_value, String heart_rateValue, String hr) {
            Log.e(TAG, "oldData=" + oldData);


            Log.e(TAG, "newData=" + newData + "...");
            Log.e(TAG, "sys=" + sys_aliValue + "..." + sys_int);
            Log.e(TAG, "dia=" + dia_aliValue + "...." + dia_int);
            sys_int = Integer.parseInt(sys_value);
            dia_int = Integer.parseInt(dia_int_value);
            hr_int = Integer.parseInt(hr);


            Log.e(TAG, "hr=" + hr + "..." + hr_int);

        }
    };

    /**
     * WF100 callbacks. Time goes to handler. The main version, fetal value, battery and volume go
     * to config's fragment handler. The sub version is not passed on.
     */
    ResolveWf100.OnWF100DataListener onWf100DataListener = new ResolveWf100.OnWF100DataListener() {
        @Override
        public void ontime(String time) {//wf100_Time

            Message msg = new Message();
            msg.obj = time;
            msg.what = MSG_TIME;
            handler.sendMessage(msg);


        }

        @Override
        public void onverion(String mainVersion, String subVersion) {//wf100_version
            Log.e("mainversion", mainVersion+"");

            Message msg = new Message();

            msg.what = MSG_VERSION;
            msg.obj = mainVersion;
            config.getMyFragmentHandler().sendMessage(msg);



        }

        @Override
        public void onfr1(int fetal) { // wf100_fetal

            Message msg = new Message();

            msg.what = MSG_FETAL;
            msg.arg1 = fetal;
            config.getMyFragmentHandler().sendMessage(msg);


        }

        @Override
        public void onquantity(String battery) {//wf100_quantity


            Log.e("Bettery", battery+"");

            Message msg = new Message();

            msg.what = MSG_BATTERY;
            msg.obj = battery;
            config.getMyFragmentHandler().sendMessage(msg);

        }

        @Override
        public void Onvoice(String voice) {//wf100_volume


            Message msg = new Message();

            msg.what = MSG_VOLUME;
            msg.obj = voice;
            config.getMyFragmentHandler().sendMessage(msg);

        }
    };

    /**
     * WT2 readings go to config's fragment handler. An unbalanced value travels alone, while a
     * balanced value carries the battery in arg1. The sync result reuses MSG_TIME, so handler only
     * logs it.
     */
    public ResolveWt2.OnWt2DataListener onWt2DataListener = new ResolveWt2.OnWt2DataListener() {


        @Override
        public void setUnbalanceTemp(Double datatemp02) {

            Message msg = new Message();

            msg.what = MSG_WT2_UNBALANCED_TEMP;
            msg.obj = datatemp02;
            config.getMyFragmentHandler().sendMessage(msg);

        }

        @Override
        public void setBanlaceTemp(Double datatemp01, int batteryedit) {
            Message msg = new Message();

            msg.what = MSG_WT2_BALANCED_TEMP;
            Log.e("bettery", batteryedit + "");
            msg.arg1 = batteryedit;
            msg.obj = datatemp01;
            config.getMyFragmentHandler().sendMessage(msg);
        }

        @Override
        public void setWt2ver(String ver) {
            Message msg = new Message();

            msg.what = MSG_VERSION;
            msg.obj = ver;
            config.getMyFragmentHandler().sendMessage(msg);
        }

        @Override
        public void onsycnResult(String result) {
            // wt2 synchronization
            Message msg = new Message();

            msg.what = MSG_TIME;
            msg.obj = result;
            config.getMyFragmentHandler().sendMessage(msg);
        }
    };


    /**
     * Oximeter values go to handler, which stores them in spo2_s, heart_rate_s, pi_s and
     * resvalue_s and hides temp_layout. The wave vectors skip the handler and go straight to
     * mSPO2WaveView. The boxed types must match the handler's casts: Integer for SpO2, heart rate
     * and respiration, Float for the perfusion index.
     */
    public ResolveM70c.OnM70cDataListener onM70cDataListener = new ResolveM70c.OnM70cDataListener() {
        @Override
        public void setSPO2Value(int spo2) {


            Message msg = new Message();
            msg.what = MSG_SPO2;

            msg.obj = spo2;
            handler.sendMessage(msg);

        }

        @Override
        public void setHeartRateValue(int heartRate) {
            Message msg = new Message();
            msg.what = MSG_HEART_RATE;

            msg.obj = heartRate;
            handler.sendMessage(msg);
        }

        @Override
        public void setPI(Float pi) {
            Message msg = new Message();
            msg.what = MSG_PERFUSION_INDEX;

            msg.obj = pi;
            handler.sendMessage(msg);
        }

        @Override
        public void setRespValue(int respValue) {

            Message msg = new Message();
            msg.what = MSG_RESPIRATION;

            msg.obj = respValue;
            handler.sendMessage(msg);

        }

        @Override
        public void setbattery(String battery) {
            Log.e("battery::", battery+"");

            Message msg = new Message();

            msg.what = MSG_BATTERY;
            msg.obj = battery;
            config.getMyFragmentHandler().sendMessage(msg);

        }

        @Override
        public void setMain(String main) {
            Log.e("mainversion::", main+"");
            Message msg = new Message();

            msg.what = MSG_VERSION;
            msg.obj = main;
            config.getMyFragmentHandler().sendMessage(msg);
        }

        @Override
        public void setSub(String sub) {
            Log.e("SUbversion::", sub+"");
        }

        @Override
        public void setSPo2ValuesPIValues(Vector<Integer> spo2Values, Vector<Integer> piValues) {
            mSPO2WaveView.setValues(spo2Values);
            mSPO2WaveView.setPIValues(piValues);

        }
    };


    /**
     * Builds a Peripheral for each scan report. The name and MAC come from the device, a model
     * name from the numeric code, and the serial and protocol version as given. The fixed name,
     * brand and manufacturer are set for every model.
     */
    BluetoothLeClass.OnsetDevicePreipheral mOnSetDevicePreipheral = new BluetoothLeClass.OnsetDevicePreipheral() {
        @Override
        public void setDevicePreipheral(BluetoothDevice device, int model, String sn, float ptr) {
            Log.e("viewTest", device + "=peripheral");

            Peripheral peripheral = new Peripheral();
            peripheral.setBluetooth(device.getName());
            peripheral.setPreipheralMAC(device.getAddress());

            // A code that is not listed sets no model. Codes 51 and 57 also set the static
            // WBPMODE, which then applies to this and every later peripheral.
            switch (model) {
                case 1:
                    peripheral.setModel("WT1");
                    break;
                case 2:
                    peripheral.setModel("WT2");
                    break;
                case 3:
                    peripheral.setModel("WT3");
                    break;
                case 71:
                    peripheral.setModel("WF200");
                    break;
                case 70:
                    peripheral.setModel("WF100");
                    break;
                case 48:
                    peripheral.setModel("M70C");
                    break;
                case 51:
                    peripheral.setModel("WBP202");
                    WBPMODE = 1;
                    break;
                case 57:
                    peripheral.setModel("WBP204");
                    WBPMODE = 1;
                    break;
            }
            if (WBPMODE != -1) {
                peripheral.setWebMode(WBPMODE);
            }
            peripheral.setPreipheralSN(sn);
            peripheral.setName("Smart Blood Pressure Monitor");
            peripheral.setBrand("Wearcare");
            peripheral.setManufacturer("blt");
            peripheral.setIsActivation(0);
            peripheral.setProtocolVer(ptr);
            peripheral.setRemark("");

            // peripheralCopy is static and shared by every instance, so access is serialised on
            // it. Peripherals are keyed by serial, and a report with a known serial is not added
            // again.
            synchronized (peripheralCopy) {
                if (peripheralCopy.size() == 0) {
                    peripheralCopy.add(peripheral);
                    // Each add replaces mLeDeviceListAdapter with a new one over the same shared
                    // list. handler is then told whether this was the first peripheral or a new
                    // one; a null handler drops the message.
                    mLeDeviceListAdapter = new LeDeviceListAdapter(ViewTest.this, peripheralCopy);
                    sendMsg(MSG_FIRST_PERIPHERAL, handler, null);
                } else {
                    boolean isContain = false;
                    // The loop always runs to the end, and any matching serial marks the report as
                    // known.
                    for (int i = 0; i < peripheralCopy.size(); i++) {
                        if (peripheralCopy.get(i).getPreipheralSN().equals(sn)) {
                            isContain = true;
                        }
                    }

                    if (!isContain) {

                        peripheralCopy.add(peripheral);
                        mLeDeviceListAdapter = new LeDeviceListAdapter(ViewTest.this, peripheralCopy);
                        sendMsg(MSG_NEW_PERIPHERAL, handler, null);
                    }
                }

                // Runs for the first report with a non-empty serial in each search (each sets
                // mSearch before it scans), so the cuff's repeated reports before the link is up
                // are ignored. Clearing mSearch here also stops the start button's 5 second
                // timeout from showing the failure dialog.
                if (!peripheral.getPreipheralSN().equals("") && mSearch != null) {
                    mSearch.removeCallbacksAndMessages(null);
                    mSearch = null;
                    helpers.cancelAlert(ViewTest.this, dialog);

                    // This block also runs for serials already in peripheralCopy, since it sits
                    // outside the isContain check. A serial other than this screen's device is
                    // registered and connected by saveDevice, while the screen's own device is
                    // connected directly. For example, an empty device_name and serial X take
                    // saveDevice, whose success sets device_name to X, so later searches take
                    // connectDevice.
                    if (!device_name.equals(peripheral.getPreipheralSN())) {
                        saveDevice(1, peripheral);
                    } else {
                        connectDevice(peripheral);
                    }
                }
            }
        }
    };

    /**
     * On connect, the GATT is kept for later reconnects, scanning stops and isConnect is set for
     * the start button and its timeout. For an M70C, drawing starts when it is not already
     * running, and the PI values restart empty. MSG_CONNECTED with arg1 = 0 then goes to config's
     * fragment handler.
     */
    BluetoothLeClass.OnConnectListener mOnConnectlistener = new BluetoothLeClass.OnConnectListener() {
        public void onConnect(BluetoothGatt gatt) {
            Log.e("viewTest", gatt + "=connectnig");
            currentGatt = gatt;
            mBLE.scanLeDevice(false);
            isConnect = true;
            if (config.getConnectPreipheralOpsition().getModel().equals("M70C")) {
                if (!mSPO2WaveView.getDrawing() && isActivityFront) {
                    mSPO2WaveView.startDraw();// Start dynamic waveform
                }
                PIValues = new Vector<Integer>();
                mSPO2WaveView.setPIValues(PIValues);
            }


            Message msg = new Message();

            msg.what = MSG_CONNECTED;
            msg.arg1 = 0 ;
            config.getMyFragmentHandler().sendMessage(msg);


        }
    };


    BluetoothLeClass.OnDisconnectListener mOndisconnectListener = new BluetoothLeClass.OnDisconnectListener() {
        public void onDisconnect(BluetoothGatt gatt) {
            // Posted to the UI thread because connectStatus changes views. While the adapter is
            // on, a new search starts, so a dropped cuff is searched for again without pressing
            // start.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectStatus("disconnected");
                    isConnect = false;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismissWithAnimation();
                    }
                    if (mBluetoothAdapter.isEnabled()) {
                        // mSearch is set without a timeout. It only arms the peripheral callback,
                        // so the next report with a serial connects or registers the device again.
                        mSearch = new Handler();
                        mBLE.scanLeDevice(true);
                    }

                }
            });

        }
    };

    /**
     * init Handler
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                switch (msg.what) {
                    case MSG_WT1_TEMP:
                        // Each cast must match what the listener boxed: Double for the three
                        // temperature codes, Integer and Float for the oximeter codes. A mismatch
                        // throws ClassCastException here.
                        temp = (Double) msg.obj;
                        break;
                    case MSG_WT2_UNBALANCED_TEMP:
                        temp = (Double) msg.obj;
                        break;
                    case MSG_WT2_BALANCED_TEMP:
                        temp = (Double) msg.obj;
                        break;
                    case MSG_SPO2:
                        temp_layout.setVisibility(View.GONE);

                        spo2_s = (Integer) msg.obj;
                        break;
                    case MSG_HEART_RATE:

                        temp_layout.setVisibility(View.GONE);

                        heart_rate_s = (Integer) msg.obj;
                        break;

                    case MSG_PERFUSION_INDEX:
                        temp_layout.setVisibility(View.GONE);
                        pi_s = (Float) msg.obj;
                        break;
                    case MSG_RESPIRATION:
                        temp_layout.setVisibility(View.GONE);
                        resvalue_s = (Integer) msg.obj;
                        break;
                    case MSG_DEVICE_STATE:
                        Bundle stateBundle = msg.getData();
                        // The listener builds these strings with "" appended, so a missing value
                        // logs as the text null.
                        Log.e("str_bleState", stateBundle.getString("bleState"));
                        Log.e("str_devState", stateBundle.getString("devState"));
                        break;

                    case MSG_VERSION:
                        Log.e("softversion", msg.obj+"");
                        break;
                    case MSG_TIME:
                        Log.e("time", msg.obj+"");
                        break;


                    case MSG_FETAL:
                        Log.e("fetal", msg.arg1+"");
                        break;
                    case MSG_VOLUME:
                        Log.e("voice", msg.obj+"");
                        break;
                    case MSG_BP_ERROR:
                    // An error and a sync count both refresh the synced list, but only once
                    // onSycnBp has created its adapter.
                    case MSG_SYNC_COUNT:
                        if (wbpDatalistAdapter != null) {
                            wbpDatalistAdapter.notifyDataSetChanged();
                        }
                        break;
                    case MSG_BATTERY:
                        Log.e("battery", msg.obj+"");
                        break;
                    default:
                        break;
                }
            }
        };

        // Runs after init(), so the handler is stored on the application Config that the
        // fragment-handler sends read.
        config.setMyFragmentHandler(handler);
    }

    /**
     * End of the set-up chain. Marks the screen as connecting, drops any old link and arms
     * mSearch. When the adapter is on, it scans. When the adapter is off, it asks the system to
     * enable Bluetooth, and onActivityResult restarts the chain. init() and initHandler() run on
     * every call with the adapter on, so each such call makes a fresh handler and stores it on
     * Config.
     */
    final void connectBPM() {
        connectStatus("connecting");
        isConnect = false;

        if (mBLE != null) {
            mBLE.disconnect();
        }

        mSearch = new Handler();
        if (mBluetoothAdapter.isEnabled()) {
            mBLE.scanLeDevice(true);
            Log.e(TAG, "scanning...");
            ++isClicked;
            // isClicked counts calls in both branches, so this registration runs only on the call
            // that brings it to 1. Later calls keep the listeners already attached.
            if (isClicked == 1) {
                Log.e(TAG, "setted");
                mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
                mBLE.setOnsetDevicePreipheral(mOnSetDevicePreipheral);
                mBLE.setOnDataAvailableListener(mOnDataAvailable);
                mBLE.setOnConnectListener(mOnConnectlistener);
                mBLE.setOnDisconnectListener(mOndisconnectListener);
                resolvewt1.setOnWt1DataListener(onWt1DataListener);
                resolveWt2.setOnWt2DataListener(onWt2DataListener);
                resolveM70c.setOnM70cDataListener(onM70cDataListener);
                resolveWbp.setOnWBPDataListener(onWBPDataListener);
                resolveWf100.setOnWF100DataListener(onWf100DataListener);
                resolveWbp.setOnWBPBAliDataListener(onWBPBAliDataListener);
                resolveWbp.setOnWBPBAliDataListener(new ViewTestBpListener(this));

            }
            init();
            initHandler();

        } else {
            // The request uses REQUEST_ENABLE_BT, so a RESULT_OK answer goes through
            // onActivityResult to location() and then back here.
            ++isClicked;
            openble = false;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

        }

    }

    /**
     * Counts spinner selections since populate last set the adapter. The first selection after a
     * reset only counts and does not fetch.
     */
    private int spinner_counter = 0;

    /**
     * Rebuilds the tabs from this type's cached JSON, an object with a readings array and an
     * optional weeks array, as getReadings stores it. An empty cache gives an empty readings
     * array, so the tabs still show. weeks_array is built only while it is empty, so later
     * refreshes keep the first set of ranges. Errors, such as a cache without readings or the
     * empty key of type 4, are only logged. It changes the pager, so it must run on the UI thread.
     */
    private void populate() {
        try {
            String pref = "";

            if (type == 1) {
                pref = "bpmReadings";
            } else if (type == 2) {
                pref = "spo2Readings";
            } else if (type == 3) {
                pref = "tempReadings";
            } else if (type == 5) {
                pref = "weightReadings";
            } else if (type == 6) {
                pref = "glucoseReadings";
            }

            String res = SharePrefUtil.getString(ViewTest.this, pref, "");
            if (!res.equals("")) {

                JSONObject response = new JSONObject(res);

                prev_reading = response.getJSONArray("readings");


                if (weeks_array == null || weeks_array.size() <= 0) {
                    if (response.has("weeks")) {
                        JSONArray weeks = response.getJSONArray("weeks");

                        weeks_array = new ArrayList<String>();
                        // Pairs neighbouring week values. With weeks a, b and c: i = 0 gives a -
                        // b, i = 1 gives a - b again and is skipped as a duplicate, and i = 2
                        // gives b - c. After the reverse below, the list is b - c, a - b. A single
                        // week a gives a - a.
                        for (int i = 0; i < weeks.length(); i++) {
                            String start = weeks.getString(0);
                            String end = weeks.getString(i);
                            if (weeks.length() > 1) {

                                if (i == 0 && weeks.length() > 0) {
                                    end = weeks.getString(i + 1);
                                }

                                if (i > 0) {
                                    start = weeks.getString(i - 1);
                                }
                            }

                            if (!weeks_array.contains(start + " - " + end)) {
                                weeks_array.add(start + " - " + end);
                            }
                        }

                        if (weeks_array.size() > 0) {
                            Log.e(TAG, weeks_array.toString());
                            Collections.reverse(weeks_array);
                            Log.e(TAG, weeks_array.toString());
                            // Resetting the counter means the selection fired by the new adapter
                            // does not fetch again.
                            spinner_counter = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ViewTest.this,
                                            R.layout.profile_spinner_item, weeks_array);
                                    filter_spinner.setAdapter(dataAdapter);
                                }
                            });
                        }
                    }
                }


            } else {
                prev_reading = new JSONArray();
            }
            // Without this reset, a second populate would append another list and graph pair and
            // show four tabs.
            if (adapter.mFragmentList.size() > 0) {
                adapter.mFragmentList = new ArrayList<>();
                adapter.mFragmentTitleList = new ArrayList<>();
            }
            listViewFragment = ListViewFragment.newDevice(type, prev_reading.toString());
            graphViewFragment = GraphViewFragment.newDevice(type, prev_reading.toString());


            adapter.addFragment(listViewFragment, getString(R.string.list));
            adapter.addFragment(graphViewFragment, getString(R.string.graph));
            viewPager.setAdapter(adapter);
            tabs.setupWithViewPager(viewPager);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Adds a just-saved reading to both tabs without a fetch. data is the JSON made at entry. Type
     * 1 reads sys, dys and pulse, so 120 and 80 show as 120/80; other types read value and pass an
     * empty pulse. The list gets the full local timestamp and the graph the short weekday name,
     * such as Mon. Any failure is logged with a fixed message, and the tabs stay as they were.
     */
    private void showNewReading(String data) {
        try {
            SimpleDateFormat outFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            SimpleDateFormat outFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            String date2 = outFormat.format(now);
            String date = outFormat2.format(now);
            JSONObject item = new JSONObject(data);

            String main_value = "";
            String sys = "";
            String dia = "";
            String pulse = "";


            if (type == 1) {
                sys = item.getString("sys");
                dia = item.getString("dys");
                pulse = item.getString("pulse");
                main_value = sys + "/" + dia;
            } else {
                main_value = item.getString("value");
            }

            Log.e(TAG, main_value);

            listViewFragment.addNewData(type, main_value, date, "low", pulse);
            graphViewFragment.addData(type, date2, main_value, sys, dia, pulse);
        } catch (Exception e) {
            Log.e(TAG, "no more Fragment in FragmentPagerAdapter");
        }
    }

    /**
     * Posts user, single (the device_name), start, end and type to the devices endpoint. A success
     * status caches the data object under this type's key and calls populate. Any other status, or
     * a reply that is not JSON, is only logged and the cache is kept.
     */
    private void getReadings(String filter_1, String filter_2) {
        if (!filter_1.equals("") && !filter_2.equals(""))
            dialog = helpers.showLoading(ViewTest.this, getString(R.string.please_wait));

        StringRequest strReq = new StringRequest(Request.Method.POST, API.URL_DEVICES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!filter_1.equals("") && !filter_2.equals("")) {
                    helpers.cancelAlert(ViewTest.this, dialog);
                }
                try {
                    JSONObject jObj = new JSONObject(response);

                    String status = "";

                    try {
                        status = jObj.getString("status");

                        if (status.equals("success")) {
                            String pref = "";

                            if (type == 1) {
                                pref = "bpmReadings";
                            } else if (type == 2) {
                                pref = "spo2Readings";
                            } else if (type == 3) {
                                pref = "tempReadings";
                            } else if (type == 5) {
                                pref = "weightReadings";
                            } else if (type == 6) {
                                pref = "glucoseReadings";
                            }

                            SharePrefUtil.saveString(getApplicationContext(), pref, jObj.getJSONObject("data").toString());

                            populate();


                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());

                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!filter_1.equals("") && !filter_2.equals("")) {
                    helpers.cancelAlert(ViewTest.this, dialog);
                }
                Log.e("alli", error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user", uid);
                params.put("single", device_name);
                params.put("start", filter_1);
                params.put("end", filter_2);
                params.put("type", String.valueOf(type));

                return params;
            }

        };

        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(strReq, TAG);
    }


    /**
     * Offers Retry, which saves only once the device is online again, or Okay, which queues the
     * reading locally. The dialog cannot be cancelled, so one of the two buttons must be used.
     * Speech follows the same always preference as elsewhere.
     */
    final void saveOffline(String value) {
        try {
            String getSaying = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("sally", "always");

            if (Objects.equals(getSaying, "always")) {
                String speak_text = getString(R.string.you_appear_to_be_offline) + " " + getString(R.string.dont_worry_your_data_has_been_saved);
                speakOut(speak_text, "offline");
            }

            dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.you_appear_to_be_offline))
                    .setContentText(getString(R.string.dont_worry_your_data_has_been_saved))
                    .setConfirmButton(getString(R.string.retry).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            if (helpers.isOnline(getApplicationContext())) {
                                sDialog.dismissWithAnimation();
                                save(value);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.you_appear_to_be_offline2), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setCancelButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            try {
                                // The queue is a JSON array under test_offline, and each entry is
                                // the reading's fields plus device, type and date. For example,
                                // with nothing stored, a temperature of 98.6 becomes a one-element
                                // array holding value 98.6, the device serial, type "3" and the
                                // current date.
                                String data = SharePrefUtil.getString(ViewTest.this, "test_offline", "");
                                JSONArray data_arr = new JSONArray();
                                if (!data.equals("")) {
                                    data_arr = new JSONArray(data);
                                }
                                JSONObject tmp = new JSONObject(value);
                                tmp.put("device", device_name);
                                tmp.put("type", String.valueOf(type));
                                tmp.put("date", helpers.currentDate());

                                data_arr.put(tmp);

                                SharePrefUtil.saveString(ViewTest.this, "test_offline", data_arr.toString());

                                // After queueing, the reading appears in both tabs and the screen
                                // closes, just as after a successful save.
                                showNewReading(value);

                                finish();


                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Posts the reading JSON as reading, together with add (the user id), device and type. On
     * success it speaks, shows a thank-you dialog and, when that dialog is dismissed in any way,
     * adds the reading to the tabs and closes the screen. device_not_found keeps the screen open
     * with a warning, and other statuses show a toast. A reply that is not JSON closes the screen.
     */
    final void save(String value) {
        dialog = helpers.showLoading(this, getString(R.string.saving_reading));

        StringRequest strReq = new StringRequest(Request.Method.POST, API.URL_DEVICES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismissWithAnimation();

                try {
                    JSONObject jObj = new JSONObject(response);

                    String status = "";

                    try {
                        status = jObj.getString("status");


                        if (status.equals("success")) {
                            String getSaying = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .getString("sally", "always");

                            if (Objects.equals(getSaying, "always")) {
                                String speak_text = getString(R.string.your_test_result_has_been_sent) + " " + getString(R.string.thank_you);
                                speakOut(speak_text, "saved");
                            }


                            helpers.getCalendar(getApplicationContext());

                            SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getString(R.string.thank_you))
                                    .setContentText(getString(R.string.your_test_result_has_been_sent))
                                    .setConfirmButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    });

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    try {
                                        showNewReading(value);
                                        finish();


                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            });
                            dialog.show();


                        } else if (status.equals("device_not_found")) {
                            SweetAlertDialog dialog = new SweetAlertDialog(ViewTest.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.error))
                                    .setContentText(getString(R.string.invalid_device_selected))
                                    .setConfirmButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                        }
                                    });

                            dialog.show();
                        } else {

                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismissWithAnimation();
                Log.e("alli", error.toString());
                // Volley's TimeoutError carries no message by default, so its toString is the bare
                // class name. Only that case falls back to saveOffline; other errors show a toast
                // and close the screen.
                if (error.toString().equals("com.android.volley.TimeoutError")) {
                    saveOffline(value);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_has_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("add", uid);
                params.put("device", device_name);
                params.put("type", String.valueOf(type));
                params.put("reading", value);

                return params;
            }

        };

        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(strReq, TAG);
    }

    /**
     * Builds the tutorial steps: the start button first, then the first two tab views when the tab
     * strip's first tab view exists. TabLayout's first child holds the tab views, so its children
     * 0 and 1 are the list and graph tabs in the order populate added them. Errors are logged, and
     * then no guide shows.
     */
    final void showTutorial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDismissTextStyle(ResourcesCompat.getFont(ViewTest.this, R.font.exo_semibold));
                    config.setContentTextColor(Color.WHITE);
                    config.setRenderOverNavigationBar(true);
                    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(ViewTest.this, "TEST");
                    sequence.setConfig(config);

                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(ViewTest.this)
                            .setTarget(start)
                            .setDismissText(getString(R.string.got_it))
                            .setContentText(getString(R.string.tap_the_start_button_to_enter_test))
                            .setDismissOnTouch(true)
                            .setShapePadding(30)
                            .setDelay(2000)
                            .setMaskColour(Color.parseColor("#E60287c7"))
                            .build()
                    );
                    if (tabs.getChildCount() >= 0 && ((ViewGroup) tabs.getChildAt(0)).getChildAt(0) != null) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(ViewTest.this)
                                .setTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(0))
                                .setDismissText(getString(R.string.got_it))
                                .setContentText(getString(R.string.tap_here_to_view_test_as_list))
                                .setDismissOnTouch(true)
                                .setShapePadding(20)
                                .setDelay(500)
                                .setMaskColour(Color.parseColor("#E63ab44c"))
                                .withRectangleShape()
                                .build()
                        );

                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(ViewTest.this)
                                .setTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(1))
                                .setDismissText(getString(R.string.got_it))
                                .setContentText(getString(R.string.tap_here_to_view_test_as_graph))
                                .setDismissOnTouch(true)
                                .setShapePadding(20)
                                .setDelay(500)
                                .setMaskColour(Color.parseColor("#E6e69d0b"))
                                .withRectangleShape()
                                .build()
                        );
                    }

                    sequence.start();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Marks the status as connected and shows a dialog that cannot be cancelled. Okay just closes
     * it while the screen waits for the device's result, and Manual switches to typed entry. It
     * replaces the shared dialog field.
     */
    private void showConnected() {
        connectStatus("connected");
        dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.connected))
                .setContentText(getString(R.string.waiting_for_result))
                .setConfirmButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .setCancelButton(getString(R.string.manual), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        manualBPM();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Asks BluetoothLeClass to connect to the MAC and stores the peripheral in config, where
     * service discovery and the data listener read its name and model. A null peripheral does
     * nothing.
     */
    private void connectDevice(Peripheral per) {

        if (per == null) {
            return;
        }
        mBLE.setBLEService(per.getPreipheralMAC());
        config.setConnectPreipheralOpsition(per);
        showConnected();

    }

    /**
     * Enables notification on, and reads, every characteristic of any service whose UUID text
     * contains 1810 or 180f anywhere. It is a substring test on the full lowercase UUID string,
     * not a comparison of a short id.
     */
    private void displayGattServices_ali(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            String serverUuid = gattService.getUuid().toString();
            if (serverUuid.contains("1810") || serverUuid.contains("180f")) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    mBLE.setCharacteristicNotification(characteristic, true);
                    mBLE.readCharacteristic(characteristic);
                }
            }
        }
    }


    /**
     * Connects first, then registers the serial with the server. Once registered, the serial is
     * the device that save sends. The type argument shadows the field, and the only caller passes 1.
     */
    private void saveDevice(int type, Peripheral per) {
        connectDevice(per);
        StringRequest strReq = new StringRequest(Request.Method.POST, API.URL_DEVICES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);

                    try {
                        if (jObj.getString("status").equals("success")) {
                            // From now on, start reconnects to this device, and save reports this
                            // serial.
                            device_name = per.getPreipheralSN();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());

                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error only dismisses the shared dialog. device_name is left as it was, so the
                // next search for this serial takes saveDevice again.
                dialog.dismissWithAnimation();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("add_device", uid);
                params.put("device", per.getPreipheralSN());
                params.put("type", String.valueOf(type));

                return params;
            }

        };

        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(strReq, TAG);
    }


    /**
     * Logs every service, characteristic and descriptor. On the characteristic equal to
     * UUID_KEY_DATA_WF, it enables notification and writes the text send data-> to it.
     */
    private void displayGattServices_WF(List<BluetoothGattService> gattServices) {


        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            Log.e(TAG, "-->service type:" + Utils.getServiceType(gattService.getType()));
            Log.e(TAG, "-->includedServices size:" + gattService.getIncludedServices().size());
            Log.e(TAG, "-->service uuid:" + gattService.getUuid());

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                Log.e(TAG, "---->char uuid:" + characteristic.getUuid());

                Log.e(TAG, "---->char permission:" + Utils.getCharPermission(characteristic.getPermissions()));
                Log.e(TAG, "---->char property:" + Utils.getCharPropertie(characteristic.getProperties()));
                Log.e(TAG, "=" + characteristic.getUuid().toString());
                if (characteristic.getUuid().toString().equals(UUID_KEY_DATA_WF)) {
                    //enable
                    mBLE.setCharacteristicNotification(characteristic, true);
                    characteristic.setValue("send data->");
                    mBLE.writeCharacteristic(characteristic);
                }
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    Log.e(TAG, "-------->desc uuid:" + descriptor.getUuid());
                    Log.e(TAG, "-------->desc permission:" + Utils.getDescPermission(descriptor.getPermissions()));
                    byte[] desData = descriptor.getValue();
                    if (desData != null && desData.length > 0) {
                        Log.e(TAG, "-------->desc value:" + new String(desData));
                    }
                }
            }
        }

    }

    /**
     * The same walk as displayGattServices_WF but with UUID_KEY_DATA, and it also logs
     * characteristic values. It serves bluetooth names other than BLT_WBP, AL_WBP and BLT_WF1.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {


        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            Log.e(TAG, "-->service type:" + Utils.getServiceType(gattService.getType()));
            Log.e(TAG, "-->includedServices size:" + gattService.getIncludedServices().size());
            Log.e(TAG, "-->service uuid:" + gattService.getUuid());

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                Log.e(TAG, "---->char uuid:" + characteristic.getUuid());

                Log.e(TAG, "---->char permission:" + Utils.getCharPermission(characteristic.getPermissions()));
                Log.e(TAG, "---->char property:" + Utils.getCharPropertie(characteristic.getProperties()));
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    Log.e(TAG, "---->char value:" + new String(data));
                }
                Log.e(TAG, "=" + characteristic.getUuid().toString());
                if (characteristic.getUuid().toString().equals(UUID_KEY_DATA)) {
                    //enable
                    mBLE.setCharacteristicNotification(characteristic, true);
                    characteristic.setValue("send data->");
                    mBLE.writeCharacteristic(characteristic);
                }
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    Log.e(TAG, "-------->desc uuid:" + descriptor.getUuid());
                    Log.e(TAG, "-------->desc permission:" + Utils.getDescPermission(descriptor.getPermissions()));
                    byte[] desData = descriptor.getValue();
                    if (desData != null && desData.length > 0) {
                        Log.e(TAG, "-------->desc value:" + new String(desData));
                    }
                }
            }
        }

    }

    /**
     * Looks only in the service whose UUID equals the service id in connectServiceInfo, and acts
     * on the first characteristic that matches either id. The read id gets notification and a
     * read, then the method returns. The other id gets notification only, and the labelled break
     * ends both loops. So at most one characteristic is set up per call.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, ConnectBleServiceInfo connectServiceInfo) {
        if (gattServices == null) return;
        Log.e("displayGattServices", connectServiceInfo.toString());
        String uuid = null;

        // Loops through available GATT Services.
        services:
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();

            Log.e("uuid", uuid + "");
            if (!connectServiceInfo.getServiceUUID().equals(uuid)) continue;
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            String gattCharacUuid = null;

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                gattCharacUuid = gattCharacteristic.getUuid().toString();
                Log.e(TAG, gattCharacteristic.getUuid().toString() + "");

                if (gattCharacUuid.equals(connectServiceInfo.getCharateReadUUID())) {//enable NOTIFICATION
                    Log.e("GattCharacteUuid", gattCharacUuid + ", CharacteSize: " + gattCharacteristics.size());
                    mBLE.setCharacteristicNotification(gattCharacteristic, true, connectServiceInfo);
                    mBLE.readCharacteristic(gattCharacteristic);
                    Log.e("--------1------", "11");
                    return;
                } else if (gattCharacUuid.equals(connectServiceInfo.getCharateUUID())) {

                    Log.e("GattCharacteUuid", gattCharacUuid + ", CharacteSize: " + gattCharacteristics.size());
                    mBLE.setCharacteristicNotification(gattCharacteristic, true, connectServiceInfo);


                    break services;
                }
            }
        }
    }

    /**
     * A null handler, as before initHandler has run, drops the message silently.
     */
    public static void sendMsg(int what, Handler handler, Object obj) {
        Message msg = new Message();
        msg.what = what;

        msg.obj = obj;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }



}
