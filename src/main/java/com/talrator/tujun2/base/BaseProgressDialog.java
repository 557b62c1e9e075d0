package com.talrator.tujun2.base;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One indeterminate progress dialog. dismiss() may be called any number of times.
 */
public class BaseProgressDialog {

    private ProgressDialog dialog;

    public void show(Activity activity, String title, String msg, boolean cancelable) {
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = ProgressDialog.show(activity, title, msg, true, cancelable);
    }

    public void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // the window was already detached
            }
            dialog = null;
        }
    }
}
