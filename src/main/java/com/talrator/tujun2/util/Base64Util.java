package com.talrator.tujun2.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text of a string's UTF-8 bytes, on one line.
 */
public class Base64Util {

    public static String getBase64(String s) {
        if (s == null) {
            return "";
        }
        try {
            return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
