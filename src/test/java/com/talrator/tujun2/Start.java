package com.talrator.tujun2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovel.houshijing2.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

/**
 * Starts the app in Robolectric, its host: the Application class from the manifest, then the
 * manifest's launcher activity, with the API stand-in (standin.ApiServer) running in-process and
 * Constant.API_HOST pointed at it. Writes a screenshot of the screen it shows to target/start-screen.png
 * and prints that screen's texts. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer().start(0);
        Constant.API_HOST = api.url();
        api.addUser("13800000000", "123456", "Demo");
        Activity activity = launch();
        File png = screenshot(activity, new File("target/start-screen.png"));
        System.out.println("Screen: " + activity.getClass().getName() + " -> " + png.getPath());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        api.stop();
    }

    /** The manifest's launcher activity, created, started and resumed, with the main looper idle. */
    static Activity launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Texts (and hints of empty fields) of the shown text views, in layout order. */
    static List<String> texts(View view) {
        List<String> list = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return list;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                list.add(tv.getText().toString());
            } else if (tv instanceof EditText && tv.getHint() != null) {
                list.add("[" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                list.addAll(texts(group.getChildAt(i)));
            }
        }
        return list;
    }
}
