/*
 * Handles reminder alarms by opening the Reminder screen when the matching setting allows it, then
 * refreshes data with helpers.fetchAll. An "isTest" extra selects a test reminder. Otherwise
 * today's medications for the current time slot are looked up in the stored "medications" JSON and
 * passed on as the data extra.
 */
package com.dravotro.android.sallyrpm.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderRcv extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.hasExtra("isTest")) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Both switches default to true, so reminders show until the user turns them off.
                Boolean testReminder = sharedPref.getBoolean("test_reminder", true);
                if (testReminder) {
                    Intent reminder = new Intent();
                    reminder.setClassName(context.getPackageName(), Reminder.class.getName());
                    reminder.putExtra("data", "");
                    reminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(reminder);
                }
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                Boolean med_reminder = sharedPref.getBoolean("med_reminder", true);
                if (med_reminder) {
                    try {
                        String medications = SharePrefUtil.getString(context, "medications", "");
                        // An empty or malformed stored value fails to parse here; it is only
                        // logged and no reminder shows.
                        JSONObject medi = new JSONObject(medications);
                        SimpleDateFormat sdf_day = new SimpleDateFormat("EEE");
                        // Day keys are the lower-cased short weekday name in the default locale,
                        // such as "mon" in English. Each day's value is itself a JSON object
                        // string keyed by time slot.
                        String cday = sdf_day.format(new Date()).toLowerCase();
                        if (medi.has(cday) && !medi.getString(cday).equals("")) {
                            JSONObject day = new JSONObject(medi.getString(cday));
                            String time = helpers.getCurrentTime(context);
                            // A slot missing from the day object throws here, and the inner catch
                            // logs it so fetchAll below still runs.
                            if (!time.equals("") && !day.getString(time).equals("")) {
                                JSONArray med = new JSONArray(day.getString(time));
                                Intent reminder = new Intent();
                                reminder.setClassName(context.getPackageName(), Reminder.class.getName());
                                reminder.putExtra("data", med.toString());
                                reminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(reminder);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("reminder", e.toString());
                    }
                }
            }
            // Runs for test and medication alarms alike, and also after a medication lookup
            // failure.
            helpers.fetchAll(context);
        } catch (Exception e) {
            Log.e("alli", e.toString());
        }
    }
}
