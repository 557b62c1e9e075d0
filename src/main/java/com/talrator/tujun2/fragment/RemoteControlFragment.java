/*
 * Shows the remote-monitoring entry page inside MainActivity. Each show resets the shared title
 * bar, with the left button routed back into this fragment's onClick. The video and photo buttons
 * are wired to the same onClick through xUtils injection. They add a RemoteVideoFragment or a
 * PhotosFragment over fragmentRoot, on the back stack, and the left title button opens the
 * activity's drag layout.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.view.DragLayout;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RemoteControlFragment extends BaseFragment implements View.OnClickListener {

    private MainActivity mainActivity;
    DragLayout dl;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host is kept, yet initTitle and onCreateView dereference
        // mainActivity, so this fragment has to be hosted by MainActivity.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initTitle();
        }
    }


    private void initTitle() {
        // The title bar is looked up on the activity at each show because other screens change it.
        // Passing null to setRightText clears any right-hand text they left.
        titleBarModle = (TitleBarView) mainActivity.findViewById(R.id.titlebar);
        titleBarModle.setRightText(null);
        titleBarModle.setTitleText(R.string.remote_monitoring);
        titleBarModle.setLeftBtnImage(R.drawable.new_main_setting);
        titleBarModle.setLeftBtnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The drag layout is copied from the activity when the view is built, and the left-button
        // case opens it.
        dl = mainActivity.dl;
        View vView = inflater.inflate(R.layout.remote_control_fragment, container,
                false);
        // The inject call binds the @OnClick ids on onClick to the views inside the inflated
        // layout.
        ViewUtils.inject(this, vView);
        return vView;
    }

    @Override
    @OnClick({R.id.btn_vedio, R.id.btn_photo})
    public void onClick(View v) {
        FragmentTransaction ft = mainActivity.getFmgr().beginTransaction();
        switch (v.getId()) {
            case R.id.btn_vedio:
                RemoteVideoFragment vRemoteVideoFragment = new RemoteVideoFragment();
                vRemoteVideoFragment.setArguments(vRemoteVideoFragment.putTitle(getString(R.string.remote_video)));
                // add keeps this fragment underneath instead of replacing it. The back-stack
                // entry, named after the class, lets Back remove the new page and show this one
                // again.
                ft.add(R.id.fragmentRoot, vRemoteVideoFragment, vRemoteVideoFragment.getClass().getName());
                ft.addToBackStack(vRemoteVideoFragment.getClass().getName());
                ft.commit();
                break;
            case R.id.btn_photo:
                PhotosFragment vPhotosFragment = new PhotosFragment();
                ft.add(R.id.fragmentRoot, vPhotosFragment, vPhotosFragment.getClass().getName());
                ft.addToBackStack(vPhotosFragment.getClass().getName());
                ft.commit();
                break;
            // Reached through the title bar listener set in initTitle rather than through
            // injection.
            case R.id.imgbtn_left:
                dl.open(true);
                break;
        }
    }

}
