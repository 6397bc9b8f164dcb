/*
 * Wraps one private SharedPreferences file behind static, typed save and get methods. Every method
 * opens the file lazily from the Context it is given and caches it in a static field. Later calls
 * reuse that instance whatever Context they pass. Writes go through apply(), and reads return the
 * caller's default when a key is absent. SharePreKEY gathers the key names that other code, such
 * as Update, reads and writes.
 */
package com.dravotro.android.sallyrpm.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefUtil {

    private static String tag = "SharePrefUtil";
    /**
     * Every key lives in this one file, so renaming it would leave values stored earlier
     * unreachable.
     */
    private static final String SP_NAME="share_data";

    /**
     * Shared key names. update_check holds the hour stamp that Update writes when an optional
     * update is postponed.
     */
    public interface SharePreKEY{
        String userid="userid";
        String username="username";
        String profile="profile";
        String data="data";
        String calendar="calendar";
        String medicationdrugs="medicationdrugs";
        String medications="medications";
        String drugs="drugs";
        String devices="devices";
        String bpmReadings="bpmReadings";
        String spo2Readings="spo2Readings";
        String tempReadings="tempReadings";
        String weightReadings="weightReadings";
        String glucoseReadings="glucoseReadings";
        String test_offline="test_offline";
        String update_check="update_check";
    }

    /**
     * Set on the first call of any method and never reset. clear() empties the stored data but
     * keeps this instance.
     */
    private static SharedPreferences sp=null;
    public static void saveBoolean(Context context, String key, boolean value){
        if(sp==null)
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory map at once and writes to disk asynchronously, so a read
        // right after a save already sees the new value.
        sp.edit().putBoolean(key,value).apply();
    }

    public static void saveString(Context context, String key, String value){
        if(sp==null)
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key,value).apply();
    }

    public static void clear(Context context){
        if(sp==null)
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Removes every key, including update_check, so a postponed optional update can be offered
        // again on the next check.
        sp.edit().clear().apply();
    }

    public static void saveLong(Context context,String key,long value){
        if(sp==null)
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(key,value).apply();
    }

    public static void saveInt(Context context,String key,int value){
        if(sp==null)
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(key,value).apply();
    }

    public static void saveFloat(Context context,String key,float value){
        if(sp==null)
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putFloat(key,value).apply();
    }
    public static String getString(Context context,String key,String defValue){
        if(sp==null){
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        // Returns defValue when the key is missing. A key stored as another type makes
        // SharedPreferences throw ClassCastException.
        return sp.getString(key,defValue);
    }
    public static int getInt(Context context,String key,int defValue){
        if(sp==null){
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sp.getInt(key,defValue);
    }

    public static long getLong(Context context,String key,long defValue){
        if(sp==null){
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sp.getLong(key,defValue);
    }

    public static float getFloat(Context context,String key,float defValue){
        if(sp==null){
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sp.getFloat(key,defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue){
        if(sp==null){
            sp=context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sp.getBoolean(key,defValue);
    }
}
