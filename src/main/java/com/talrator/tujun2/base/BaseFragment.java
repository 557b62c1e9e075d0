package com.talrator.tujun2.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.ToastUtil;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseFragment extends Fragment {

    protected Activity activity;// current Activity for Toast Progress Box etc
    protected TujunApp app;// Get the global variables
    protected boolean showLoadBar = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions options;// set Image load utils
    private BaseProgressDialog pd;// TimingProgress Box utils
    public TitleBarView titleBarModle;// TimingBar class

    /**
     * life cycle's method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        classLog("onCreate");
        super.onCreate(savedInstanceState);
        // activity is set in onAttach, which the framework calls before onCreate, so it is already
        // non-null here.
        app = (TujunApp) activity.getApplication();// Get the global variable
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
    }

    /**
     * life cycle's method
     */
    @Override
    public void onAttach(Activity activity) {
        // Stored first so that onCreate and the helpers below can use the host.
        this.activity = activity;
        classLog("onAttach");
        super.onAttach(activity);
    }

    /**
     * life cycle's method
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        classLog("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The title is applied here rather than in onCreate because the host's views, including
        // the title bar, exist by this point.
        setTitle();
    }

    /**
     * life cycle's method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        classLog("onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * life cycle's method
     */
    @Override
    public void onDestroyView() {
        classLog("onDestroyView");
        super.onDestroyView();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onDetach() {
        classLog("onDetach");
        super.onDetach();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onDestroy() {
        classLog("onDestroy");
        super.onDestroy();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onResume() {
        classLog("onResume");
        super.onResume();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onPause() {
        classLog("onPause");
        super.onPause();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onStart() {
        classLog("onStart");
        super.onStart();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onStop() {
        classLog("onStop");
        super.onStop();
    }

    /**
     * life cycle's method
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        classLog("onHiddenChanged : " + hidden);
        // Each time the fragment is shown again, this re-applies its title to the host's shared
        // title bar and reinitialises the ImageLoader with default settings.
        if (!hidden) {
            setTitle();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }
    }

    /**
     * Sets the title bar text from the "top_title" argument, if present
     */
    private void setTitle() {
        Bundle vB = getArguments();
        if (vB != null) {
            String vTitle = vB.getString("top_title");
            if (vTitle != null) {
                // The title bar belongs to the host activity, not to this fragment's view, so
                // fragments sharing a host overwrite each other's title.
                titleBarModle = (TitleBarView) activity
                        .findViewById(R.id.titlebar);
                if (titleBarModle != null) {
                    titleBarModle.setTitleText(vTitle);
                }
            }
        }
    }

    // It is used to display information
    public void toast(String msg) {
        // The toast is shown only while attached and either visible or resumed. Otherwise the
        // message is dropped.
        if(!isDetached()){
            if(!isHidden() || isResumed()){
                ToastUtil.showToast(activity, msg);
            }
        }
    }

    public void toast(int res) {
        if(!isDetached()){
            if(!isHidden() || isResumed()){
                ToastUtil.showToast(activity, res);
            }
        }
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
        // Uses the host activity as context. With a requestCode of 0 or more, the result returns
        // to this fragment's onActivityResult.
        Intent intent = new Intent(activity, classObj);
        if (params != null) {
            intent.putExtras(params);
        }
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
     * CLEAR_TOP clears activities above an existing instance of classObj, then the host activity
     * is finished.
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
        // Inflated with no parent, so the root's XML layout parameters are dropped.
        return getLayout().inflate(layoutId, null);
    }

    // It is used to get the xml file the value of a View
    public View getLayout(int layoutId, int itemId) {
        return getLayout(layoutId).findViewById(itemId);
    }

    //It is used to finish the host Activity  --------------------------------------------------------------------------------//
    public void doFinish() {
        activity.finish();
    }

    // It is used to send a message--------------------------------------------------------------------------------------------------------------//
    public void sendMessage(Handler handler, int what) {
        sendMessage(handler, what, null);
    }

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

    /**
     * Searches only this fragment's view. getView() is null before onCreateView and after
     * onDestroyView, so calling this then throws.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    // It is used for progress Dialog creation---------------------------------------------------------------------------------------------------//
    public void showProgressDialog(String msg) {
        showProgressDialog(msg, true);
    }

    public void showProgressDialog(String msg, boolean isCancelable) {
        // Does nothing when detached or when the host is gone or finishing. Otherwise any earlier
        // dialog is closed first, and an empty msg falls back to R.string.sending_request.
        if(!isDetached() && getActivity() != null && !getActivity().isFinishing() ){
            closeProgressDialog();
            if (msg.equals("")) {
                msg = getString(R.string.sending_request);
            }
            pd = new BaseProgressDialog();
            pd.show(activity, "", msg, isCancelable);
        }
    }

    public void showProgressDialog(int resId, boolean isCancelable) {
        String msg = "";
        try {
            // If resId cannot be resolved, msg stays empty and the default sending_request text is
            // shown instead.
            msg = getString(resId);
        } catch (Exception e) {
        }
        showProgressDialog(msg, isCancelable);
    }

    public void closeProgressDialog() {
        // Uses the same guard as showing. pd is not cleared after dismiss.
        if (pd != null && !isDetached() && getActivity() != null && !getActivity().isFinishing()) {
            pd.dismiss();
        }
    }

}
