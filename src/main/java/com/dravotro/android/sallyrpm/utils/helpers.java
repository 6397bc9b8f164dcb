/*
 * Static helpers that fetch the patient's data from the server, cache it in shared preferences,
 * resend readings kept offline, schedule the daily reminder alarms and handle small date, PIN and
 * keyboard chores. Every server call ends in send, which posts form parameters through
 * AppSingleton's Volley queue and, on a "success" status, stores the answer's "data" object as
 * text under a SharePrefUtil key. post, getReadings and fetchAll do nothing while no user id is
 * stored. fetchAll queues its fetches without waiting for each other, except the readings
 * requests, which wait for the devices answer because they need its device ids. Alarm times come
 * from the default preferences as "H:mm" text and are shared by setMedReminder and getCurrentTime
 * through SLOTS and SLOT_DEFAULTS.
 */
package com.dravotro.android.sallyrpm.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.services.ReminderRcv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers shared by the screens and services. Server calls follow the contract at the top of
 * the stand-in server (stubs/server/sallyserver/PracticeServer.java); their results are kept in
 * SharePrefUtil under the SharePreKEY names, where the screens read them.
 */
public class helpers {

    /**
     * Used both as the log tag and as the tag every request is queued under in AppSingleton.
     */
    private static final String TAG = "helpers";
    /**
     * Parsed by formatDate and produced by currentDate; both build a new SimpleDateFormat per
     * call, as that class is not thread-safe.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Medication slots in the order of the day, with the default times Settings shows.
     */
    private static final String[] SLOTS = {"morning", "noon", "afternoon", "night"};
    /**
     * Index-aligned with SLOTS: SLOT_DEFAULTS[i] is the time used when preference SLOTS[i] is
     * unset.
     */
    private static final String[] SLOT_DEFAULTS = {"8:00", "12:00", "16:00", "20:00"};

    /**
     * PendingIntent request codes: the test alarm uses 100 and the slots 200 to 203, so each alarm
     * has its own PendingIntent and setting one again replaces only that one.
     */
    private static final int TEST_ALARM = 100;
    private static final int MED_ALARM = 200;

    /**
     * Offline readings whose request is still running, so a second saveOffline does not send them
     * twice.
     */
    private static final Set<String> sending = new HashSet<>();

    /**
     * The stored profile as a map of its keys; empty when none is stored.
     */
    public static HashMap fetchProfile(Context context) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            String profile = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.profile, "");
            // An empty store skips parsing and gives an empty map; malformed JSON fails in the
            // constructor, is logged, and also gives an empty map.
            if (!profile.equals("")) {
                JSONObject obj = new JSONObject(profile);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are kept as strings (callers read them as String); JSON null stays null.
                    map.put(key, obj.isNull(key) ? null : obj.get(key).toString());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return map;
    }

    public static void getProfile(Context context) {
        post(context, API.URL_PROFILE, "profile", SharePrefUtil.SharePreKEY.profile, null);
    }

    public static void getMedications(Context context) {
        post(context, API.URL_MEDICATIONS, "medications", SharePrefUtil.SharePreKEY.medications, null);
    }

    /**
     * Same URL as getMedications; the request differs only by its parameter name, and the answer
     * goes to its own key.
     */
    public static void getMedicationDrugs(Context context) {
        post(context, API.URL_MEDICATIONS, "drugs", SharePrefUtil.SharePreKEY.medicationdrugs, null);
    }

    public static void getCalendar(Context context) {
        post(context, API.URL_CALENDAR, "calendar", SharePrefUtil.SharePreKEY.calendar, null);
    }

    /**
     * Stores the current week's readings of one type under the key ViewTest reads for it.
     */
    public static void getReadings(Context context, int type, String device) {
        String key = readingsKey(type);
        String uid = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.userid, "");
        // readingsKey gives "" for type 4 and any unlisted type, and then nothing is sent, as also
        // without a stored user id.
        if (key.equals("") || uid.equals("")) return;
        Map<String, String> params = new HashMap<>();
        params.put("user", uid);
        // A null device becomes "" so the form parameter is always present.
        params.put("single", device == null ? "" : device);
        params.put("start", "");
        params.put("end", "");
        params.put("type", String.valueOf(type));
        send(context, API.URL_DEVICES, params, key, null);
    }

    /**
     * Refreshes everything the screens read, sends the offline readings and sets the reminder
     * alarms.
     */
    public static void fetchAll(Context context) {
        // Without a user id nothing runs, not even the alarm setup, which needs no network.
        if (SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.userid, "").equals("")) return;
        getProfile(context);
        // Runs only after the devices answer succeeds, since each readings request needs the
        // device id for its type; optString gives "" for a missing type, which getReadings sends
        // as it is.
        post(context, API.URL_DEVICES, "devices", SharePrefUtil.SharePreKEY.devices, data -> {
            getReadings(context, 1, data.optString("bpm"));
            getReadings(context, 2, data.optString("spo2"));
            getReadings(context, 3, data.optString("thermometer"));
            getReadings(context, 5, data.optString("weight"));
            getReadings(context, 6, data.optString("glucose"));
        });
        // Queued at once, so answers can arrive in any order; each writes only its own key.
        getMedications(context);
        getMedicationDrugs(context);
        getCalendar(context);
        // saveOffline and both alarm setups run right away, before any answer arrives.
        saveOffline(context);
        setTimeReminder(context);
        setMedReminder(context);
    }

    /**
     * Sends each reading kept in "test_offline" with the date it was taken; an accepted one is
     * removed from the store, any other stays for the next try.
     */
    public static void saveOffline(Context context) {
        String uid = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.userid, "");
        String stored = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.test_offline, "");
        // The store is a JSON array of reading objects, each carrying device, type and date beside
        // its values.
        if (uid.equals("") || stored.equals("")) return;
        try {
            JSONArray items = new JSONArray(stored);
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                // The entry's JSON text is its identity: it is the key in sending and what
                // removeOffline compares, so two identical entries count as one while it is in
                // flight.
                final String itemText = item.toString();
                synchronized (sending) {
                    // add returns false when the same text is already in flight, so the entry is
                    // skipped this round; e.g. [A, A] sends A once.
                    if (!sending.add(itemText)) continue;
                }
                // The reading parameter is a copy without the routing fields, which travel as
                // their own parameters.
                JSONObject reading = new JSONObject(itemText);
                reading.remove("device");
                reading.remove("type");
                reading.remove("date");
                Map<String, String> params = new HashMap<>();
                params.put("add", uid);
                params.put("device", item.optString("device"));
                params.put("type", item.optString("type"));
                params.put("reading", reading.toString());
                params.put("date", item.optString("date"));
                StringRequest request = new StringRequest(Request.Method.POST, API.URL_DEVICES, response -> {
                    // The entry is released before its answer is checked, so a failed or
                    // unparsable answer lets the next saveOffline send it again.
                    synchronized (sending) {
                        sending.remove(itemText);
                    }
                    try {
                        if (new JSONObject(response).getString("status").equals("success")) {
                            removeOffline(context, itemText);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }, error -> {
                    synchronized (sending) {
                        sending.remove(itemText);
                    }
                    Log.e(TAG, "saveOffline: " + error.toString());
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        return params;
                    }
                };
                AppSingleton.getInstance(context).addToRequestQueue(request, TAG);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Removes one entry equal to itemText from the offline store, leaving the rest (including any
     * added meanwhile).
     */
    private static void removeOffline(Context context, String itemText) throws JSONException {
        // Rereads the store instead of using saveOffline's copy, since other saves may have
        // changed it while the request ran.
        String stored = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.test_offline, "");
        if (stored.equals("")) return;
        JSONArray items = new JSONArray(stored);
        JSONArray kept = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < items.length(); i++) {
            // Only the first equal entry is dropped: with [A, B, A] and itemText A the store
            // becomes [B, A].
            if (!removed && items.getJSONObject(i).toString().equals(itemText)) {
                removed = true;
            } else {
                kept.put(items.get(i));
            }
        }
        // An emptied store is saved as "" so saveOffline's empty check returns early instead of
        // parsing "[]".
        SharePrefUtil.saveString(context, SharePrefUtil.SharePreKEY.test_offline, kept.length() == 0 ? "" : kept.toString());
    }

    /**
     * A daily alarm at "test_time" (default 8:00); calling again moves it.
     */
    public static void setTimeReminder(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent = new Intent(context, ReminderRcv.class);
        // The isTest extra separates this alarm's broadcast from the medication ones, which carry
        // no extra.
        intent.putExtra("isTest", true);
        setDailyAlarm(context, TEST_ALARM, intent, sp.getString("test_time", "8:00"));
    }

    /**
     * Daily alarms at the morning, noon, afternoon and night times; calling again moves them.
     */
    public static void setMedReminder(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < SLOTS.length; i++) {
            // Slot i gets request code 200 + i; e.g. noon uses 201, with 12:00 when unset.
            setDailyAlarm(context, MED_ALARM + i, new Intent(context, ReminderRcv.class), sp.getString(SLOTS[i], SLOT_DEFAULTS[i]));
        }
    }

    /**
     * Schedules a daily RTC_WAKEUP broadcast from the next occurrence of time; the same request
     * code and intent give the same PendingIntent, so the new alarm replaces the old.
     */
    private static void setDailyAlarm(Context context, int requestCode, Intent intent, String time) {
        Calendar calendar = Calendar.getInstance();
        // A malformed time throws here, from getHour or getMinute, before any alarm is touched.
        calendar.set(Calendar.HOUR_OF_DAY, getHour(time));
        calendar.set(Calendar.MINUTE, getMinute(time));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already passed today starts tomorrow.
        if (calendar.getTimeInMillis() <= new Date().getTime()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The medication slot the time of day falls in: the slot with the latest time not after now,
     * or "" before the first slot of the day.
     */
    public static String getCurrentTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 13:05 gives 785.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String slot = "";
        int best = -1;
        for (int i = 0; i < SLOTS.length; i++) {
            String time = sp.getString(SLOTS[i], SLOT_DEFAULTS[i]);
            int at = getHour(time) * 60 + getMinute(time);
            // Comparing with best picks the latest passed slot even when saved times are out of
            // order; at 785 with defaults, morning (480) and noon (720) pass and noon wins. A tie
            // keeps the earlier slot, as only a strictly later time replaces it.
            if (at <= minutes && at > best) {
                best = at;
                slot = SLOTS[i];
            }
        }
        return slot;
    }

    /**
     * Hour of an "H:mm" time.
     */
    public static int getHour(String time) {
        // Throws NumberFormatException on a non-number part; "8:00" gives 8.
        return Integer.parseInt(time.split(":")[0].trim());
    }

    /**
     * Minutes of an "H:mm" time.
     */
    public static int getMinute(String time) {
        // Throws ArrayIndexOutOfBoundsException without a colon, e.g. for "8".
        return Integer.parseInt(time.split(":")[1].trim());
    }

    /**
     * What is stored of a PIN as "pass_text": a PBKDF2 hash salted with the user id, never the PIN.
     */
    public static String hashPin(String uid, String pin) {
        try {
            // The salt joins a fixed prefix with the user id, so one PIN hashes differently per
            // user; 10000 iterations and a 256-bit key give 32 bytes, encoded as Base64 without
            // line breaks.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), ("sally:" + uid).getBytes(StandardCharsets.UTF_8), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm reaches callers as an unchecked IllegalStateException instead of
            // a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and thus false.
        return info != null && info.isConnected();
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", the format readings carry.
     */
    public static String currentDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * A reading's "yyyy-MM-dd HH:mm:ss" date for the list rows; any other text is returned as it is.
     */
    public static String formatDate(String date) {
        try {
            // DateFormat.parse accepts text that starts with a valid date and drops the rest; a
            // null date is caught as NullPointerException and returned as null.
            Date d = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
            return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(d);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    public static SweetAlertDialog showLoading(Context context, String title) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        dialog.getProgressHelper().setBarColor(context.getResources().getColor(R.color.colorAccent));
        dialog.setTitleText(title);
        // Not cancelable, so it stays until cancelAlert or the caller dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void cancelAlert(Context context, SweetAlertDialog dialog) {
        // A null or hidden dialog is ignored, so a second call does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissWithAnimation();
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View gives the call a view to take a window token from.
        if (view == null) view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void closeKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The key ViewTest reads a type's readings from; "" for types without one.
     */
    private static String readingsKey(int type) {
        // Type 4 has no key, so getReadings sends nothing for it.
        switch (type) {
            case 1:
                return SharePrefUtil.SharePreKEY.bpmReadings;
            case 2:
                return SharePrefUtil.SharePreKEY.spo2Readings;
            case 3:
                return SharePrefUtil.SharePreKEY.tempReadings;
            case 5:
                return SharePrefUtil.SharePreKEY.weightReadings;
            case 6:
                return SharePrefUtil.SharePreKEY.glucoseReadings;
            default:
                return "";
        }
    }

    /**
     * Run by send after a successful answer is stored, with that same data object.
     */
    private interface OnData {
        void onData(JSONObject data);
    }

    /**
     * Posts {field: user id} to url and stores the answer's data under key.
     */
    private static void post(Context context, String url, String field, String key, OnData then) {
        String uid = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.userid, "");
        // Without a user id no request is made and the callback never runs.
        if (uid.equals("")) return;
        Map<String, String> params = new HashMap<>();
        params.put(field, uid);
        send(context, url, params, key, then);
    }

    /**
     * On success the data is stored before then runs, so the callback can already read it from the
     * store; a non-success status, bad JSON or network error is only logged and leaves the earlier
     * stored value in place.
     */
    private static void send(Context context, String url, Map<String, String> params, String key, OnData then) {
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("success")) {
                    JSONObject data = obj.getJSONObject("data");
                    SharePrefUtil.saveString(context, key, data.toString());
                    if (then != null) then.onData(data);
                } else {
                    Log.e(TAG, key + ": " + obj.getString("status"));
                }
            } catch (JSONException e) {
                Log.e(TAG, key + ": " + e.toString());
            }
        }, error -> Log.e(TAG, key + ": " + error.toString())) {
            // Supplies the form body of the POST.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        AppSingleton.getInstance(context).addToRequestQueue(request, TAG);
    }
}
