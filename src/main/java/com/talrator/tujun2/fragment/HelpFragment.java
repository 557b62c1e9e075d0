/*
 * Shows a bundled help page in a WebView, choosing the Chinese or English asset by AppUtil.isZh.
 * The inflated view is added to mainActivity.dl's ignored views while it exists. The title bar's
 * back text pops this fragment and re-runs the show logic of the fragment then on top of the back
 * stack.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.util.AppUtil;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class HelpFragment extends BaseFragment {

    @ViewInject(R.id.help_web)
    WebView mWebView;

    MainActivity mainActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vView = inflater.inflate(R.layout.layout_help, container, false);
        // Added here and removed in onDestroyView with the same view; getView returns the view
        // created here.
        mainActivity.dl.addIgnoredView(vView);
        ViewUtils.inject(this, vView);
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
        initTitleBar();
        mWebView.getSettings().setJavaScriptEnabled(true);

        String vHelpDir = "file:///android_asset/help.html";
        // Any non-Chinese locale falls back to the English asset.
        if (!AppUtil.isZh(mainActivity)) {
            vHelpDir = "file:///android_asset/help_en.html";
        }
        mWebView.loadUrl(vHelpDir);
    }

    private void initTitleBar() {
        mainActivity.mTitleBar.setLeftText(R.string.back);
        mainActivity.mTitleBar.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager vFmgr = mainActivity.getFmgr();
                vFmgr.popBackStackImmediate();
                // Needs at least one back stack entry left after the pop, and that fragment's tag
                // must equal its entry name, as the tags in FtpSelectDirFragment do.
                Fragment vFragment = vFmgr.findFragmentByTag(vFmgr.getBackStackEntryAt(vFmgr.getBackStackEntryCount()-1).getName());
                vFragment.onHiddenChanged(false);
            }
        });
    }
}
