/*
 * Sets up the application once, in its main process only. It creates the storage directories,
 * starts the push library and reads the network state and screen size into static fields. It also
 * installs the crash handler, initializes the media library on a background thread and requests a
 * location fix that is stored in the static latLng. Other classes reach shared state through the
 * static instance, which is assigned before any of this setup runs.
 */
package com.talrator.tujun2;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.CrashHandler;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.NetUtil;
import com.fennovel.map.Map;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.fennovel.map.listener.OnLocationListener;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.Vitamio;

import java.util.List;

public class TujunApp extends MultiDexApplication {
    /**
     * Assigned only in the main process, so it stays null in any other process of the app.
     */
    public static TujunApp instance;
    public static int screenHeight;
    public static int screenWidth;
    public int CAMERA = 1;
    public static int mNetWorkState;
    /**
     * Filled asynchronously by the location callback, so it is null until the first fix arrives.
     */
    public static MyLatLng latLng;

    private GlobalParams mGlobalParams;
    private SharedPref mSharedPref;
    private boolean mRuning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        long startTime = System.currentTimeMillis();
        //----获取进程名字----
        String processName = getProcessName(this, android.os.Process.myPid());
        LogUtil.log("startTime", "进程名称" + processName);
        //：防止重复加载
        if (processName != null) {
            boolean defaultProcess = processName.equals(getPackageName());
            if (defaultProcess) {
                // Must be set before initData, which passes instance to the screen-size helpers
                // and the Vitamio check.
                instance = this;
                initData();
                MobclickAgent.setDebugMode(false);
                LogUtil.log("App------onCreate");

                Map.init(getApplicationContext());
                MyLocation myLocation = new MyLocation(TujunApp.this, new OnLocationListener() {
                    @Override
                    public void onLocationResult(MyLatLng pMyLatLng, String pAddress) {
                        latLng = pMyLatLng;
                        latLng.address = pAddress;
                    }
                });
                // The result comes later through the listener; onCreate does not wait for it.
                myLocation.onLocation();
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtil.log("endTime", "onCreate耗时" + (endTime - startTime));
    }

    public void initData() {
        initDir();
        
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //检查网络状态
        mNetWorkState = NetUtil.getNetworkState(this);
        //全局变量
        mGlobalParams = new GlobalParams(getApplicationContext());
        //存储初始化
        mSharedPref = new SharedPref();
        //获取屏幕宽高
        screenWidth = AppUtil.getScreenWidth(instance);
        screenHeight = AppUtil.getScreenHeight(instance);
        //初始化异常捕捉
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        
        // The check avoids repeating initialization, and the new thread keeps it off the startup
        // path.
        if (!Vitamio.isInitialized(instance)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Vitamio.initialize(getApplicationContext());
                }
            }).start();
        }
    }

    public void initDir() {
        FileUtil.initDir(C.invariant.VIDEO_DIR);
        FileUtil.initDir(C.invariant.PICTURE_DIR);
        FileUtil.initDir(C.invariant.FTP_DIR);
    }

    private void initFtp() {
    }

    public boolean isRuning() {
        return mRuning;
    }

    public void setRuning(boolean mRuning) {
        this.mRuning = mRuning;
    }

    /**
     * Returns the name of the running process whose pid matches, or null when the list is null or
     * nothing matches.
     */
    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
