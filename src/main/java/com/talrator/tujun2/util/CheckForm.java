package com.talrator.tujun2.util;

import android.widget.TextView;

import java.util.Locale;

/**
 * Checks on the text of form fields.
 */
public class CheckForm {

    private static final CheckForm instance = new CheckForm();

    public static CheckForm getInstance() {
        return instance;
    }

    /**
     * True when any of the fields is empty or blank.
     */
    public boolean isEmptys(TextView... views) {
        for (TextView v : views) {
            if (v == null || v.getText().toString().trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no field holds more than max characters. A longer field is marked with an error
     * showing its length against the limit (e.g. "18/15") and gets the focus.
     */
    public boolean isGreater(int max, TextView... views) {
        for (TextView v : views) {
            int len = v.getText().toString().length();
            if (len > max) {
                v.setError(String.format(Locale.US, "%d/%d", len, max));
                v.requestFocus();
                return false;
            }
        }
        return true;
    }
}
