/*
 * Hosts the three account screens (account info, password change, password confirm) as fragments
 * inside one activity and steps back through them in a fixed chain. onCreate registers each
 * FrgItem with addFragData, sets up the title bar, then shows the account info screen. addFragment
 * builds the fragment for an index and tags it with the item's name, and getVisibleFramge finds
 * the current screen by looking those tags up again. The title bar's left text and getPreFragment
 * both map confirm to password, password to info, and info to closing the activity.
 */
package com.talrator.tujun2.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talrator.tujun2.fragment.AccountInfoFragment;
import com.talrator.tujun2.fragment.UpdatePasswordConfirmFragment;
import com.talrator.tujun2.fragment.UpdatePasswordFragment;
import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;

public class AccountActivity extends TitleBarFragmentActivity implements View.OnClickListener{
	
	public TitleBarView titleBarModle;
	
	public static final int ACCOUNT_INFO = 2;
	public static final int UPDATE_PASSWORD = 3;
	public static final int UPDATE_PASSWORD_CONFIRM = 4;
	
	/**
	 * Each name is the fragment tag used by addFragment and getVisibleFramge, so the two must stay
	 * in step; array order also decides which index getVisibleFramge reports first.
	 */
	public static FrgItem[] items = {
		new FrgItem(ACCOUNT_INFO,"account_info"),
		new FrgItem(UPDATE_PASSWORD,"update_password"),
		new FrgItem(UPDATE_PASSWORD_CONFIRM,"update_passwrod_confirm")
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (FrgItem item : items) {

			addFragData(item.index, item.name);

		}
		initView();
		showFragment(ACCOUNT_INFO);
	}
	
	
	private void initView() {
		titleBarModle = (TitleBarView) findViewById(R.id.titlebar);
		titleBarModle.setTitleText(R.string.command_ctrl_title);
		titleBarModle.setLeftText(R.string.back);
		titleBarModle.setLeftTextClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			// When no tagged fragment is visible, getVisibleFramge returns -1 and the tap does
			// nothing.
			if (getVisibleFramge() == ACCOUNT_INFO) {
				finish();
			} else if (getVisibleFramge() == UPDATE_PASSWORD) {
				showFragment(ACCOUNT_INFO);
			} else if(getVisibleFramge() == UPDATE_PASSWORD_CONFIRM){
				showFragment(UPDATE_PASSWORD);
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void addFragment(FrgItem frag) {
		FragmentTransaction ft = getFmgr().beginTransaction();
		// An index with no case still commits an empty transaction.
		switch (frag.index) {
		case ACCOUNT_INFO:
			AccountInfoFragment accountInfoFragment = new AccountInfoFragment();
			ft.add(R.id.fragmentRoot, accountInfoFragment, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case UPDATE_PASSWORD:
			UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
			ft.add(R.id.fragmentRoot, updatePasswordFragment, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case UPDATE_PASSWORD_CONFIRM:
			UpdatePasswordConfirmFragment updatePasswordConfirmFragment = new UpdatePasswordConfirmFragment();
			ft.add(R.id.fragmentRoot, updatePasswordConfirmFragment, frag.name);
			ft.addToBackStack(frag.name);
			break;

		default:
			break;
		}
		ft.commit();
	}
	
	/**
	 * Returns the index of the first item, in array order, whose tagged fragment has been added
	 * and is visible, or -1 when none is.
	 */
	public int getVisibleFramge() {
		for (FrgItem s : items) {
			if (getFmgr().findFragmentByTag(s.name) != null
					&& getFmgr().findFragmentByTag(s.name).isVisible()) {
				return s.index;
			}
		}
		return -1;
	}
	
	@Override
	public void getPreFragment() {
		// The base behaviour runs first; then the visible screen is stepped back with the same
		// mapping as the left title text.
		super.getPreFragment();
		for (FrgItem s : items) {
			if (getFmgr().findFragmentByTag(s.name) != null
					&& getFmgr().findFragmentByTag(s.name).isVisible()) {
				if (s.index == ACCOUNT_INFO) {
					finish();
				}else if (s.index == UPDATE_PASSWORD) {
					showFragment(ACCOUNT_INFO);
				}
				else if (s.index == UPDATE_PASSWORD_CONFIRM) {
					showFragment(UPDATE_PASSWORD);
				}
			}

		}
	}

}
