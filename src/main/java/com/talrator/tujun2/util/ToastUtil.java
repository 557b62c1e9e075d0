/*
 * Both public methods end in show, and the int overload turns the resource into text through the
 * String overload, so both get the same null and empty checks. The application context is passed
 * on, and show either makes the toast directly or posts it to a main-looper Handler, depending on
 * the calling thread.
 */
package com.talrator.tujun2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be requested from any thread; they are always shown on the main thread.
 */
public class ToastUtil {

    public static void showToast(Context ctx, String msg) {
        if (ctx == null || msg == null || msg.length() == 0) {
            return;
        }
        show(ctx.getApplicationContext(), msg);
    }

    public static void showToast(Context ctx, int resId) {
        if (ctx == null) {
            return;
        }
        showToast(ctx, ctx.getString(resId));
    }

    private static void show(final Context ctx, final String msg) {
        // Looper.myLooper() is null on a thread without a looper, which compares unequal and takes
        // the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
