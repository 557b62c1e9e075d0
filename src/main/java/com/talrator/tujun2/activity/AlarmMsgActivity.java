/*
 * Shows one alarm screen chosen by the PAGER extra (the OBD, fence or other message list, or alarm
 * settings) and lets the user move from settings to the message types to receive and then to one
 * type's detail. onCreate registers every FrgItem, reads the intent and shows the matching
 * fragment, then finds the title bar. addFragment builds each fragment with its arguments for a
 * given FragID, and the back key walks detail to types to settings, finishing from a list or
 * settings screen. currentFrg is the field the back key consults; in this class it is only set
 * from the PAGER extra.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.talrator.tujun2.fragment.AlarmMsgListFragment;
import com.talrator.tujun2.fragment.AlarmMsgTypeDetailSetting;
import com.talrator.tujun2.fragment.AlarmMsgTypeListFragment;
import com.talrator.tujun2.fragment.AlarmSettingFragment;
import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.TitleBarView;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class AlarmMsgActivity extends TitleBarFragmentActivity {

	public static final String ODB_TYPE_ID = "obd";
	public static final String FENCE_TYPE_ID = "geozone";
	public static final String OTHER_TYPE_ID = "other";

	public static final int ALARM_MSG_LIST_ODB = 1;
	public static final int ALARM_MSG_LIST_FENCE = 2;
	public static final int ALARM_MSG_LIST_OTHER = 3;
	public static final int ALARM_MSG_LIST_SETTING = 4;
	public static final int ALARM_MSG_TYPE_TO_RECEIVE = 5;
	public static final int ALARM_TYPE_DETAIL_SETTING = 6;

	/**
	 * Each index is a FragID and each name is the fragment tag used by addFragment; the
	 * ALARM_MSG_LIST_* values are the PAGER extra values, a separate set.
	 */
	public static FrgItem[] items = { new FrgItem(FragID.FRG_ALARM_ODB_SCREEN, "alarm_odb"), new FrgItem(FragID.FRG_ALARM_WEILAN_SCREEN, "alarm_welan"),
			new FrgItem(FragID.FRG_ALARM_OTHER_SCREEN, "alarm_other"), new FrgItem(FragID.FRG_ALARM_SETTING_SCREEN, "alarm_setting"), new FrgItem(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN, "alarm_msg_type_receive"),
			new FrgItem(FragID.FRG_ALARM_TYPE_DETAIL_SCREEN, "alarm_type_detail") };

	/**
	 * 告警tabs
	 */
	public static final String PAGER = "pager";

	public static final String ALARM_TYPE = "id";

	public static final String USERID = "userId";

	public String alarmType;

	public TitleBarView mTitleBar;

	/**
	 * Starts as a PAGER value copied in getIntentParams, while onKeyDown compares it against both
	 * PAGER and FragID constants.
	 */
	public int currentFrg = -1;

	// odb 围栏 其它 设置
	public int currentPager = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.log("onCreate");
		super.onCreate(savedInstanceState);

		// 告警消息
		setContentView(R.layout.activity_alarm);

		for (FrgItem item : items) {
			addFragData(item.index, item.name);
		}
		
		// Called after the registration loop so every FragID passed to showFragment has already
		// been added with addFragData.
		getIntentParams();
		initView();

	}

	private void getIntentParams() {
		LogUtil.log("getIntentParams");
		Intent intent = getIntent();
		// A missing extra gives -1, which matches no branch below, so no fragment is shown.
		currentPager = intent.getIntExtra(PAGER, -1);
		currentFrg = currentPager;
		// alarmType is read before the showFragment calls because addFragment copies it into the
		// list fragments' arguments.
		alarmType = intent.getStringExtra(ALARM_TYPE);
		if (currentPager == ALARM_MSG_LIST_ODB) {
			showFragment(FragID.FRG_ALARM_ODB_SCREEN);
		} else if (currentPager == ALARM_MSG_LIST_FENCE) {
			showFragment(FragID.FRG_ALARM_WEILAN_SCREEN);
		} else if (currentPager == ALARM_MSG_LIST_OTHER) {
			showFragment(FragID.FRG_ALARM_OTHER_SCREEN);
		} else if (currentPager == ALARM_MSG_LIST_SETTING) {
			showFragment(FragID.FRG_ALARM_SETTING_SCREEN);
		}
	}

	private void initView() {
		mTitleBar = (TitleBarView) findViewById(R.id.titlebar);
	}

	@Override
	protected void addFragment(FrgItem frag) {
		FragmentTransaction ft = getFmgr().beginTransaction();
		Bundle bundle;
		// The three list screens share one fragment class and differ only by the PAGER value in
		// their arguments; settings gets only PAGER and the receive-types screen gets no
		// arguments.
		switch (frag.index) {
		case FragID.FRG_ALARM_ODB_SCREEN:
			AlarmMsgListFragment alarmList = new AlarmMsgListFragment();
			bundle = new Bundle();
			bundle.putInt(PAGER, ALARM_MSG_LIST_ODB);
			bundle.putString(ALARM_TYPE, alarmType);
			alarmList.setArguments(bundle);
			ft.add(R.id.fragmentRoot, alarmList, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ALARM_WEILAN_SCREEN:
			AlarmMsgListFragment alarmList2 = new AlarmMsgListFragment();
			Bundle b = new Bundle();
			b.putInt(PAGER, ALARM_MSG_LIST_FENCE);
			b.putString(ALARM_TYPE, alarmType);
			alarmList2.setArguments(b);
			ft.add(R.id.fragmentRoot, alarmList2, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ALARM_OTHER_SCREEN:
			AlarmMsgListFragment alarmList3 = new AlarmMsgListFragment();
			bundle = new Bundle();
			bundle.putString(ALARM_TYPE, alarmType);
			bundle.putInt(PAGER, ALARM_MSG_LIST_OTHER);
			alarmList3.setArguments(bundle);
			ft.add(R.id.fragmentRoot, alarmList3, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ALARM_SETTING_SCREEN:
			AlarmSettingFragment alarmSetting = new AlarmSettingFragment();
			bundle = new Bundle();
			bundle.putInt(PAGER, ALARM_MSG_LIST_SETTING);
			alarmSetting.setArguments(bundle);
			ft.add(R.id.fragmentRoot, alarmSetting, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN:
			AlarmMsgTypeListFragment alarmReceive = new AlarmMsgTypeListFragment();
			ft.add(R.id.fragmentRoot, alarmReceive, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case FragID.FRG_ALARM_TYPE_DETAIL_SCREEN:
			// The type and name are read when the fragment is created, so detailAlarmType and
			// detailAlarmName must be set before showFragment(FragID.FRG_ALARM_TYPE_DETAIL_SCREEN).
			AlarmMsgTypeDetailSetting detailSetting = new AlarmMsgTypeDetailSetting();
			Bundle bundler = new Bundle();
			bundler.putString("type", detailAlarmType);
			bundler.putString("name", detailAlarmName);
			detailSetting.setArguments(bundler);
			ft.add(R.id.fragmentRoot, detailSetting, frag.name);
			ft.addToBackStack(frag.name);
			break;
		}
		ft.commit();
	}

	public String detailAlarmType;
	public String detailAlarmName;
	
	/**
	 * Left empty without calling super, so the base class's previous-fragment step does nothing in
	 * this activity.
	 */
	@Override
	public void getPreFragment() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key with no matching branch still reaches super.onKeyDown, which also runs after
		// finish or showFragment in the matched cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentFrg == ALARM_MSG_LIST_ODB || currentFrg == ALARM_MSG_LIST_FENCE || currentFrg == ALARM_MSG_LIST_OTHER || currentFrg == FragID.FRG_ALARM_SETTING_SCREEN) {
				finish();
			} else if (currentFrg == FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN) {
				showFragment(FragID.FRG_ALARM_SETTING_SCREEN);
			} else if (currentFrg == FragID.FRG_ALARM_TYPE_DETAIL_SCREEN) {
				showFragment(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
