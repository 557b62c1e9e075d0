/*
 * Hosts the login, registration and device-adding screens as fragments in a single activity.
 * onCreate registers each entry of items and picks the first screen from the intent extras and
 * stored settings: the add-device screen when IN_TAG is IN_ADDCAR, the guide screen, a direct jump
 * to MainActivity for auto-login, or the login fragment. addFragment creates the fragment for an
 * index and adds it to fragmentRoot under its tag. getPreFragment uses the same tags to find the
 * visible fragment and choose where Back goes.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.fragment.CarEditFragment;
import com.talrator.tujun2.fragment.LoginFragment;
import com.talrator.tujun2.fragment.RegisterActiveDeviceFragment;
import com.talrator.tujun2.fragment.RegisterAddDeviceFragment;
import com.talrator.tujun2.fragment.RegisterCountFragment;
import com.talrator.tujun2.fragment.RegisterInputIMEIFragment;
import com.talrator.tujun2.fragment.RegisterPasswordFragment;
import com.talrator.tujun2.fragment.RegisterScanFragment;
import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.view.TitleBarView;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class LoginActivity extends TitleBarFragmentActivity {

	/**
	 * Static so other classes can reach the title bar; initView hides it.
	 */
	public static TitleBarView mTitleBarView;
	public static final String ADD_TAG = "add_tag";

	/**
	 * Set only on the add-car path: "sim" or "imei".
	 */
	public String mAddType = "";

	public static final String IN_TAG = "in_tag";

	/**
	 * Values of the IN_TAG extra. mInTag keeps the one in effect so getPreFragment can decide
	 * where Back goes from the add-device screen.
	 */
	public static final int IN_DEF = 0x00;
	public static final int IN_ADDCAR = 0x01;
	public int mInTag = 0;

	/**
	 * Taken from the "imei" extra; it is null when the intent has none.
	 */
	public String mImei="";

	/**
	 * Pairs each FragID with a name. The name is the fragment tag and back-stack entry in
	 * addFragment, and getPreFragment finds fragments by it.
	 */
	public static FrgItem[] items = {
			new FrgItem(FragID.FRG_LOGIN, "login"),
			new FrgItem(FragID.FRG_REGISTER, "register"),
			new FrgItem(FragID.FRG_SET_PASSWORD, "set_password"),
			new FrgItem(FragID.FRG_ADD_DEVICE, "add_device"),
			new FrgItem(FragID.FRG_SCAN_SCAN, "scan_scan"),
			new FrgItem(FragID.FRG_INPUT_IMEI, "input_imei"),
			new FrgItem(FragID.FRG_ACTIVE_DEVICE, "activie_device"),
			new FrgItem(FragID.FRG_CAR_EDIT,"car_edit") };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImei = getIntent().getStringExtra("imei");
		for (FrgItem f : items) {
			addFragData(f.index, f.name);
		}

		initView();
		Bundle vB = getIntent().getExtras();
		// getInt returns 0 for a missing key, which equals IN_DEF, so an intent without IN_TAG
		// takes the default path.
		if (vB != null && vB.getInt(LoginActivity.IN_TAG) == LoginActivity.IN_ADDCAR) {
			mInTag = vB.getInt(LoginActivity.IN_TAG);
			// The match ignores case: "SIM" or "sim" selects sim, while a missing value or any
			// other text selects imei.
			if (vB.getString(LoginActivity.ADD_TAG) != null
					&& vB.getString(LoginActivity.ADD_TAG).equalsIgnoreCase(
							"sim")) {
				mAddType = "sim";
			} else {
				mAddType = "imei";
			}
			showFragment(FragID.FRG_ADD_DEVICE);
		} else {
			// The guide is shown instead of login only when SharedPref says it has not been
			// executed and the language is "zh". This activity then finishes.
			if (!SharedPref.instance.isExecute()
					&& AppUtil.getLanguage().equalsIgnoreCase("zh")) {
				Intent intent = new Intent();
				intent.setClass(this, GuideActivity.class);
				startActivity(intent);
				finish();
			} else {
				mInTag = IN_DEF;
				LoginFragment.isAutoLogin = SharedPref.instance.isAutologin();
				if (LoginFragment.isAutoLogin) {
					String account = SharedPref.instance.getUserAccount();
					String pass = SharedPref.instance.getUserPwd();
					// Auto-login goes straight to MainActivity only if both the stored account and
					// password are non-null and non-empty; return skips showing the login
					// fragment. Otherwise the login fragment is shown as usual.
					if (!(account == null || account.equals("")) && !(pass == null || pass.equals(""))) {
						// 跳转
						Intent intent = new Intent();
						intent.setClass(this, MainActivity.class);
						startActivity(intent);
						finish();
						return;
					}
				}
				showFragment(FragID.FRG_LOGIN);
			}
		}
	}

	private void initView() {
		mTitleBarView = (TitleBarView) findViewById(R.id.titlebar);
		mTitleBarView.setVisibility(View.GONE);
	}

	@Override
	protected void addFragment(FrgItem frag) {
		// Each call creates a new fragment instance, adds it to fragmentRoot with frag.name as tag
		// and pushes it onto the back stack under that name. An unknown index commits an empty
		// transaction.
		FragmentTransaction ft = getFmgr().beginTransaction();
		switch (frag.index) {
		case FragID.FRG_LOGIN:
			LoginFragment login = new LoginFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, login, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_REGISTER:
			RegisterCountFragment register = new RegisterCountFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, register,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_SET_PASSWORD:
			RegisterPasswordFragment passwordFragment = new RegisterPasswordFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, passwordFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ADD_DEVICE:
			RegisterAddDeviceFragment addFragment = new RegisterAddDeviceFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, addFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_SCAN_SCAN:
			RegisterScanFragment scanFragment = new RegisterScanFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, scanFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_INPUT_IMEI:
			RegisterInputIMEIFragment imeiFragment = new RegisterInputIMEIFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, imeiFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ACTIVE_DEVICE:
			RegisterActiveDeviceFragment activeFragment = new RegisterActiveDeviceFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, activeFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_CAR_EDIT:
			CarEditFragment editFragment = new CarEditFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, editFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		}
		ft.commit();
	}

	@Override
	public void getPreFragment() {
		super.getPreFragment();
		for (FrgItem s : items) {
			if (getFmgr().findFragmentByTag(s.name) != null
					&& getFmgr().findFragmentByTag(s.name).isVisible()) {
				if (s.index == FragID.FRG_LOGIN) {
					finish();
				} else if (s.index == FragID.FRG_REGISTER) {
					showFragment(FragID.FRG_LOGIN);
				} else if (s.index == FragID.FRG_SET_PASSWORD) {
					showFragment(FragID.FRG_REGISTER);
				} else if (s.index == FragID.FRG_ADD_DEVICE) {
					if (mInTag == LoginActivity.IN_DEF) {
						showFragment(FragID.FRG_LOGIN);
					} else if (mInTag == LoginActivity.IN_ADDCAR) {
						finish();
					}
				}
				// A separate if rather than another else-if. Each item has one index, so at most
				// one branch matches.
				if (s.index == FragID.FRG_INPUT_IMEI) {
					showFragment(FragID.FRG_ADD_DEVICE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
