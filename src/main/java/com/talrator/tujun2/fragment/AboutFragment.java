package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.fennovel.anbeisi.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateConfig;
import com.umeng.update.UpdateResponse;

/**
 * About screen. Works only when attached to MainActivity: view creation, onDestroyView and the
 * title bar all use mainActivity without a null check.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {
    MainActivity mainActivity = null;
    TextView tv_now_version = null;
    View rel_second;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vView = inflater.inflate(R.layout.layout_about, container, false);
        // The inflated root goes into dl's ignored views. onDestroyView removes it again through
        // getView() before calling super, while getView() still returns this same view.
        mainActivity.dl.addIgnoredView(vView);
        // A click listener on the root makes the background clickable. Taps there reach the
        // default branch and do nothing, so they are not passed to views underneath.
        vView.setOnClickListener(this);
        return vView;
    }

    @Override
    public void onDestroyView() {
        mainActivity.dl.removeIgnoredView(getView());
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rel_second = findViewById(R.id.rel_second);
        rel_second.setOnClickListener(this);
        tv_now_version = (TextView) getView().findViewById(R.id.tv_now_version);
        initTitleBar();
        getAppVersion();
    }

    private void getAppVersion() {
        PackageManager manager = mainActivity.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(mainActivity.getPackageName(), 0);
            // Shows the app name from com.fennovel.map resources, a space, then versionName, e.g.
            // "<name> 1.2". If the package lookup fails, the text stays as inflated.
            tv_now_version.setText(getString(com.fennovel.map.R.string.app_name) + " " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void initTitleBar() {
        mainActivity.mTitleBar.setLeftText(R.string.back);
        mainActivity.mTitleBar.setTitleText(R.string.about);
        mainActivity.mTitleBar.setRightText(null);
        mainActivity.mTitleBar.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager vFmgr = mainActivity.getFmgr();
                // Pops this entry first, then takes the name of the new top entry as the tag of
                // the fragment to re-show. If the pop empties the stack, the index becomes -1 and
                // getBackStackEntryAt throws.
                vFmgr.popBackStackImmediate();
                Fragment vFragment = vFmgr.findFragmentByTag(vFmgr.getBackStackEntryAt(vFmgr.getBackStackEntryCount() - 1).getName());
                vFragment.onHiddenChanged(false);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Can be called while not attached to MainActivity; the title bar is only touched when the
        // host is known.
        if (hidden == false && mainActivity != null) {
            initTitleBar();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rel_second:
                showProgressDialog(getString(R.string.version_update));
                UmengUpdateAgent.setUpdateCheckConfig(false);
                UpdateConfig.setDebug(false);
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse) {
                        closeProgressDialog();
                        switch (updateStatus) {

                            case 1:
                                toast(R.string.latest_version);
                                break;
                        }
                        // The listener is cleared after the first result so later update checks do
                        // not call back into this fragment. Only status 1 shows a toast; every
                        // status closes the progress dialog.
                        UmengUpdateAgent.setUpdateListener(null);
                    }
                });
                // The check runs over any network, and forceUpdate starts it from this click.
                UmengUpdateAgent.setUpdateOnlyWifi(false);
                UmengUpdateAgent.forceUpdate(mainActivity);
                break;
            default:

                break;
        }
    }
}
