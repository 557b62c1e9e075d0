/*
 * Reads and writes booleans and ints in one named private preferences file; getInstance makes a
 * new wrapper on each call, and wrappers of the same name see the same file.
 */
package com.talrator.tujun2.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one named preferences file.
 */
public class SharePreferencesUtil {

    private final SharedPreferences sp;

    private SharePreferencesUtil(Context ctx, String name) {
        sp = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharePreferencesUtil getInstance(Context ctx, String name) {
        return new SharePreferencesUtil(ctx, name);
    }

    public void put(String key, boolean value) {
        // apply saves to disk in the background, but a following get in this process already sees
        // the value.
        sp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }
}
