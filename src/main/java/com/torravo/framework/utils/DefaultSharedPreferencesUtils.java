/*
 * Reads and writes the app's default SharedPreferences. Keys, and usually defaults too, are given
 * as string resource IDs, which are resolved through the Context before each lookup, so the stored
 * key is the resource's text. Writers call commit(), which writes synchronously. getStringValue
 * and setStringValue take raw string keys instead.
 */
package com.torravo.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * 默认的SharedPreferences简化
 */
public class DefaultSharedPreferencesUtils {

    public static String getString(Context context, int str) {
        // Returns an empty string when the key is absent.
        return getSharedPreferences(context).getString(context.getString(str), "");
    }

    public static String getString(Context context, int str, int def) {
        return getSharedPreferences(context).getString(context.getString(str), context.getString(def));
    }
    
    /**
     * str and def are resource names, not keys: each is looked up as a string resource in the
     * app's package, and the resulting text becomes the key or the default. An unknown name yields
     * id 0, and getString then throws Resources.NotFoundException.
     */
    public static String getString(Context context, String str, String def){
        Resources resource = context.getResources();
        String pkgName = context.getPackageName();
        int strId = resource.getIdentifier(str, "string", pkgName);
        int defId = resource.getIdentifier(def, "string", pkgName);
        return getSharedPreferences(context).getString(context.getString(strId), context.getString(defId));
    }
    
    public static int getInt(Context context, int str, int def) {
        // The default comes from a string resource parsed as an int, so a resource "30" gives 30.
        // The parse runs before the lookup, so non-numeric text throws NumberFormatException even
        // when the key is present.
        return getSharedPreferences(context).getInt(context.getString(str), Integer.parseInt(context.getString(def)));
    }
    
    public static long getLong(Context context, int str, int def) {
        // As with getInt, the default's text is parsed as a long before the lookup, so it must be
        // numeric.
        return getSharedPreferences(context).getLong(context.getString(str), Long.parseLong(context.getString(def)));
    }
    
    public static long getLong(Context context, int str) {
        // Returns 0 when the key is absent.
        return getSharedPreferences(context).getLong(context.getString(str), 0);
    }
    
    public static void setLong(Context context, int str,long value) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(context.getString(str), value);
        editor.commit();
    }

    public static void setInt(Context context, int str,int value) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(str), value);
        editor.commit();
    }
    
    public static void setString(Context context, int str,String value) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(str), value);
        editor.commit();
    }
    
    public static String getStringValue(Context context, String key, String def) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(key, def);
    }
    
    public static void setStringValue(Context context, String key,String value) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Every helper goes through here, so all of them share the default preferences file of the
     * context's package.
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
}
