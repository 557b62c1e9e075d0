/*
 * Writes debug-level lines to the Android log, by default under one fixed tag; a null message is
 * logged as "null".
 */
package com.talrator.tujun2.util;

import android.util.Log;

/**
 * Debug logging with a default tag.
 */
public class LogUtil {

    private static final String TAG = "tujun";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
