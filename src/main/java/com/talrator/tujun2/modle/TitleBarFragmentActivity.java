/*
 * Abstract host activity that switches between tagged fragments in one container. Subclasses
 * register entries with addFragData and implement addFragment. showFragment hides every registered
 * fragment, then shows the one whose tag matches or, when none exists yet, asks addFragment to
 * create it. A string map lets fragments share extra values, and Umeng analytics is told of each
 * resume and pause.
 */
package com.talrator.tujun2.modle;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talrator.tujun2.base.BaseActivity;
import com.fennovel.anbeisi.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TitleBarFragmentActivity extends BaseActivity {

    private FragmentManager fMgr;
    private List<FrgItem> mList;
    private Map<String, String> map;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.titlebar_activity);
        // onCreate must run before any other method here, since the manager, list and map are
        // created only at this point.
        fMgr = getSupportFragmentManager();
        mList = new ArrayList<FrgItem>();
        map = new HashMap<String, String>();
    }

    public FragmentManager getFmgr() {
        return fMgr;
    }

    public List<FrgItem> getList() {
        return mList;
    }

    public void addFragData(final int index, final String name) {
        FrgItem s = new FrgItem(index, name);
        // Duplicate indexes are accepted, and showFragment(int) then uses the first match.
        mList.add(s);
    }


    public void hideAllFragment() {
        FragmentTransaction ft = fMgr.beginTransaction();
        for (FrgItem s : mList) {
            // Only fragments registered in mList are hidden, so others in the manager keep their
            // visibility.
            if (fMgr.findFragmentByTag(s.name) != null && !fMgr.findFragmentByTag(s.name).isHidden()) {
                ft.hide(fMgr.findFragmentByTag(s.name));
            }
        }
        ft.commit();

    }

    public void showFragment(int index) {
        for (FrgItem s : mList) {
            if (s.index == index) {
                // An index that was never registered matches nothing, and the call does nothing.
                showFragment(s.index, s.name);
                break;
            }
        }
    }

    public void showFragment(final int index, final String tag) {
        FrgItem frag = new FrgItem(index, tag);

        // An already visible target returns early, which avoids hiding and re-showing every
        // fragment.
        if (fMgr.findFragmentByTag(frag.name) != null && fMgr.findFragmentByTag(frag.name).isVisible()) {
            return;
        }
        hideAllFragment();
        if (fMgr.findFragmentByTag(frag.name) == null) {
            // The subclass must add the fragment under tag frag.name; otherwise later lookups miss
            // it and addFragment runs again.
            addFragment(frag);
        } else if (!fMgr.findFragmentByTag(frag.name).isVisible()) {
            FragmentTransaction ft = fMgr.beginTransaction();
            ft.show(fMgr.findFragmentByTag(frag.name));
            ft.commit();
        }
    }

    protected abstract void addFragment(FrgItem frag);

    public void getPreFragment() {


    }


    public void setExtraData(final String key, final String val) {
        map.put(key, val);
    }

    public String getExtraData(final String key) {
        return map.get(key);
    }

    @Override
    public void onBackPressed() {
        // Back press does not call super, so the activity stays open unless a subclass overrides
        // getPreFragment to navigate or finish.
        getPreFragment();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
