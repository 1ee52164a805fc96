/*
 * Static helpers over SharedPreferences: readers with fixed or caller-given defaults, and writers
 * that choose the typed editor method from the value's runtime type. Three stores are used: the
 * default one, one named by the zt name plus the user name, and one named by the zt name plus a
 * numeric id.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.BaseApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

final public class PrefUtils {

    public static SharedPreferences getDefaultPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static <T> void putDefaultValue(Context context, String key, T value){
        putValue(getDefaultPreferences(context), key, value);
    }

    public static boolean getBoolean(SharedPreferences sp, String key){
        return getBooleanWithDefault(sp, key, false);
    }
    public static boolean getBooleanWithDefault(SharedPreferences sp, String key, boolean d){
        return sp.getBoolean(key, d);
    }

    public static Set<String> getStringSet(SharedPreferences sp, String key){
        // A missing key yields an empty immutable set, not null.
        return sp.getStringSet(key, Collections.<String>emptySet());
    }

    public static int getInt(SharedPreferences sp, String key, int d){
        return sp.getInt(key, d);
    }

    public static String getString(SharedPreferences sp, String key, String d){
        return sp.getString(key, d);
    }

    public static long getLong(SharedPreferences sp, String key){
        return sp.getLong(key, 0L);
    }

    public static SharedPreferences getAppPreferences(Context context){
        // The store name joins the zt name and the user name, so each user under a zt gets a
        // separate store.
        return context.getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferencesById(Context context, int id) {
        return context.getSharedPreferences(BaseApplication.getZtName() + id, Context.MODE_PRIVATE);
    }

    public static <T> void putValueById(Context context, int id, String key, T value){
        putValue(getPreferencesById(context, id), key, value);
    }

    public static <T> void putAppValue(Context context, String key, T value){
        putValue(getAppPreferences(context), key, value);
    }

    /**
     * Handles Integer, Float, Boolean, Long, String and String[]; a String[] is stored as a string
     * set, which drops duplicates and order. Any other type, null included, writes nothing,
     * although apply still runs.
     */
    public static <T> void putValue(SharedPreferences sp, String key, T value){

        SharedPreferences.Editor editor = sp.edit();

        if(value instanceof Integer){
            editor.putInt(key, (Integer)value);
        }
        else if(value instanceof Float){
            editor.putFloat(key, (Float)value);
        }
        else if(value instanceof Boolean){
            editor.putBoolean(key, (Boolean)value);
        }
        else if(value instanceof Long) {
            editor.putLong(key, (Long)value);
        }
        else if(value instanceof String){
            editor.putString(key, value.toString());
        }
        else if(String[].class.isInstance(value)){
            editor.putStringSet(key, new android.support.v4.util.ArraySet<>(Arrays.asList((String[])value)));
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }
}
