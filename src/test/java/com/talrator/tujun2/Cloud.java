package com.talrator.tujun2;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.fennovel.houshijing2.utils.Constant;
import com.google.gson.JsonObject;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import standin.ApiServer;

/** Test helper: the API stand-in on a loopback port with the app pointed at it, and waiting. */
public class Cloud {

    public final ApiServer api;

    public Cloud() throws Exception {
        // C.invariant's folders are fixed once per class loader, so files of earlier tests stay.
        FileUtil.deleteFile(new File(C.invariant.DOWNLOAD_DIR));
        TujunApp.instance.initDir();
        api = new ApiServer().start(0);
        Constant.API_HOST = api.url();
    }

    /** A user with one online car, signed in as the app does it (saved credentials, auto-login). */
    public JsonObject signIn(String account, String password) {
        JsonObject user = api.addUser(account, password, "Driver " + account.substring(account.length() - 4));
        SharedPref.instance.setUserLogin(ApiServer.str(user, "id"), account, password);
        SharedPref.instance.setAutologin(true);
        return user;
    }

    /** Runs the main looper until the condition holds (replies arrive from loopj's threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Starts the activity for the intent and runs it to resumed. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    public void stop() {
        api.stop();
    }
}
