package com.talrator.tujun2.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs any uncaught exception with the app's version, then hands it on to the handler that was in
 * place before, so the usual crash handling still happens.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler previous;
    private String appInfo = "";

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        try {
            appInfo = ctx.getPackageName() + " "
                    + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appInfo = ctx.getPackageName();
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName() + " (" + appInfo + ")", ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
