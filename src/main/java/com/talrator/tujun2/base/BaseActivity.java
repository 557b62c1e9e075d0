package com.talrator.tujun2.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.activity.PhotoShowActivity;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.ToastUtil;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * This class is a Activity's Base class
 * According to the need to rewrite the method can be!
 *
 */
public class BaseActivity extends FragmentActivity {

    protected Activity activity;// current Activity for Toast Progress Box etc
    protected TujunApp app;// Get the global variables
    protected boolean showLoadBar = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions options;// set Image load utils
    private BaseProgressDialog pd;// TimingProgress Box utils
    public TitleBarView titleBarModle;// TimingBar class

    /**
     * Lifecycle's method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        classLog("onCreate");
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);// initialization xUtil injection
        activity = this;// The current Activity is activity
        // The cast fails unless the application class is TujunApp.
        app = (TujunApp) getApplication();// Get the global variable
        // Runs inside onCreate after super, so the title bar is found only if the content view is
        // already set by then. Otherwise titleBarModle stays null.
        setTitle();// setting Title
        // setting imageLoader's Options
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparency_bg)// Setting the picture loading
                .showImageForEmptyUri(R.drawable.transparency_bg)// Setting the picture of Uri is empty
                .showImageOnFail(R.drawable.transparency_bg)// Setting up the picture loaded failed
                .cacheInMemory(true)// Set up the memory cache
                .cacheOnDisk(true)// Setting hard cache
                .considerExifParams(true)// Set Exif
                .bitmapConfig(Bitmap.Config.RGB_565)// Setting mode
                .build();
        // Every activity except PhotoShowActivity initialises the shared ImageLoader singleton
        // with default settings. PhotoShowActivity uses whatever configuration an earlier activity
        // set up.
        if (!this.getClass().getName()
                .equals(PhotoShowActivity.class.getName())) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }

    }

    /**
     * Lifecycle's method
     */
    @Override
    public void onDestroy() {
        classLog("onDestroy");
        super.onDestroy();
    }

    /**
     * Lifecycle's method
     */
    @Override
    public void onResume() {
        classLog("onResume");
        super.onResume();
    }

    /**
     * Lifecycle's method
     */
    @Override
    public void onPause() {
        classLog("onPause");
        super.onPause();
    }

    /**
     * Lifecycle's method
     */
    @Override
    public void onStart() {
        classLog("onStart");
        super.onStart();
    }

    /**
     * Lifecycle's method
     */
    @Override
    public void onStop() {
        classLog("onStop");
        super.onStop();
    }

    /**
     * Sets the title bar text from the "top_title" extra, if present
     */
    private void setTitle() {
        Bundle vB = getIntent().getExtras();// Get the incoming Bundle
        if (vB != null) {
            String vTitle = vB.getString("top_title");
            if (vTitle != null) {
                titleBarModle = (TitleBarView) findViewById(R.id.titlebar);
                if (titleBarModle != null) {
                    titleBarModle.setTitleText(vTitle);
                }
            }
        }
    }

    // It is used to display information
    public void toast(String msg) {
        ToastUtil.showToast(activity, msg);
    }

    public void toast(int res) {
        ToastUtil.showToast(activity, res);
    }

    public void startActivity(Class<?> classObj) {
        startActivity(classObj, null, -1);
    }

    public void startActivity(Class<?> classObj, Bundle params) {
        startActivity(classObj, params, -1);
    }

    public void startActivity(Class<?> classObj, int requestCode) {
        startActivity(classObj, null, requestCode);
    }

    public void startActivity(Class<?> classObj, Bundle params,
            int requestCode) {
        Intent intent = new Intent(this, classObj);
        if (params != null) {
            intent.putExtras(params);
        }
        // A negative requestCode, as passed by the shorter overloads, starts without expecting a
        // result. Zero or more uses startActivityForResult.
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    public void forward(Class<?> classObj) {
        forwardActivity(classObj, null);
    }

    /**
     * CLEAR_TOP pops any activities above an existing instance of classObj. This activity is
     * finished after the start, so forwarding does not leave it on the back stack.
     */
    public void forwardActivity(Class<?> classObj, Bundle params) {
        Intent intent = new Intent();
        intent.setClass(activity, classObj);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (params != null) {
            intent.putExtras(params);
        }
        startActivity(intent);
        doFinish();
    }

    /**
     * The key must match the one read by setTitle in both BaseActivity and BaseFragment.
     */
    public Bundle putTitle(String pTitle) {
        Bundle vB = new Bundle();
        vB.putString("top_title", pTitle);
        return vB;
    }

    public Context getContext() {
        return activity;
    }

    // It is used to get layout---------------------------------------------------------------------------------------------------------------------//
    public LayoutInflater getLayout() {
        return (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // It is used to get xml file layout values
    public View getLayout(int layoutId) {
        // Inflated with no parent, so the root's XML layout parameters are not applied and the
        // view is attached nowhere.
        return getLayout().inflate(layoutId, null);
    }

    // It is used to get the xml file the value of a View
    public View getLayout(int layoutId, int itemId) {
        // Inflates a fresh copy of the layout on each call and returns one view from that detached
        // tree.
        return getLayout(layoutId).findViewById(itemId);
    }

    //It is used to finish current Activity  --------------------------------------------------------------------------------//
    public void doFinish() {
        activity.finish();
    }

    // It is used to send a message--------------------------------------------------------------------------------------------------------------//
    public void sendMessage(Handler handler, int what) {
        sendMessage(handler, what, null);
    }

    /**
     * handler must be non-null. A new Message is built on each call.
     */
    public void sendMessage(Handler handler, int what, Object data) {
        Message m = new Message();
        m.what = what;
        m.obj = data;
        handler.sendMessage(m);
    }

    public void sendMessageDelayed(Handler handler, int what, long delayMillis) {
        sendMessageDelayed(handler, what, null, delayMillis);
    }

    public void sendMessageDelayed(Handler handler, int what, Object data,
            long delayMillis) {
        Message m = new Message();
        m.what = what;
        m.obj = data;
        handler.sendMessageDelayed(m, delayMillis);
    }

    // It is used to print the logs----------------------------------------------------------------------------------------------------------------//
    public void log(String pMsg) {
        LogUtil.log(pMsg);
    }

    public void log(String pTag, String pMsg) {// If you need to print the log is a custom Tag
        LogUtil.log(pTag, pMsg);
    }

    public void classLog(String pMsg) {// Logs with the class's simple name as the tag
        LogUtil.log(this.getClass().getSimpleName(), pMsg);
    }

    public String getText(TextView vTv) {// Get the value of the TextView method
        return vTv.getText().toString();
    }

    // It is used for progress Dialog creation---------------------------------------------------------------------------------------------------//
    public void showProgressDialog(String msg) {
        showProgressDialog(msg, true);
    }

    /**
     * Any earlier dialog is closed first, so pd tracks one dialog only. An empty msg falls back to
     * R.string.sending_request, and a null msg throws.
     */
    public void showProgressDialog(String msg, boolean isCancelable) {
        closeProgressDialog();
        if (msg.equals("")) {
            msg = getString(R.string.sending_request);
        }
        pd = new BaseProgressDialog();
        pd.show(activity, "", msg, isCancelable);
    }

    public void closeProgressDialog() {
        // Dismissal is skipped once the activity is finishing. pd keeps its reference afterwards,
        // so a later call dismisses the same dialog again.
        if (pd != null && !isFinishing()) {
            pd.dismiss();
        }
    }

    /**
     * This method is designed to see how much memory the app process occupies
     */
    private void getRunningAppProcessInfo() {
        // Logs the Dalvik private dirty memory, in kB, of this app's own process only. Other
        // processes in the list are ignored.
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // gets the list of applications function
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = mActivityManager
                .getRunningAppProcesses();
        // Traverse all processes
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
            // process name
            String processName = runningAppProcessInfo.processName;
            // if my process
            if (processName.equals(getPackageName())) {
                // get the pid
                int pid = runningAppProcessInfo.pid;
                // get uid
                int uid = runningAppProcessInfo.uid;
                // using android.os.Debug.MemoryInfo to obtain the memory
                int[] pids = new int[]{pid};
                Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(pids);
                // Get the DalvikPrivateDirty memory
                int memorySize = memoryInfo[0].dalvikPrivateDirty;
                log("memory", "processName=" + processName + ",pid=" + pid
                        + ",uid=" + uid + ",memorySize=" + memorySize + "kb");
            }
        }
    }

}
