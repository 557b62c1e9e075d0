/*
 * Edits the detailed settings of one alarm type inside SettingsActivity. The type's id and name
 * come from detailAlarmType and detailAlarmName, which the alarm type list sets before switching
 * here. Each time the fragment is shown, it empties the list and fetches the type's setting
 * entries for the user and default car. It shows them through AlarmTypeDetailListAdapter only once
 * they arrive. The "complete" title button sends the adapter's getVal() back for that type and, on
 * success, returns to the alarm type list.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.SettingsActivity;
import com.talrator.tujun2.adapter.AlarmTypeDetailListAdapter;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

import java.util.List;

public class AlarmMsgTypeDetailSetting extends BaseFragment implements
		View.OnClickListener,AdapterView.OnItemClickListener {
	private View rootView = null;
	/**
	 * Set only when the host is SettingsActivity. It supplies the title bar, the chosen alarm type
	 * and showFragment.
	 */
	SettingsActivity alarmActivity = null;
	private AlarmTypeDetailListAdapter mAdapter = null;
	private ListView mListview = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof SettingsActivity){
			alarmActivity = (SettingsActivity) activity;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		
		initView(getView());
		initailTitle();
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * 保存设置
	 */
	private void saveSetting(){
		String userId = GlobalParams.instance.user.id;
		String imei = GlobalParams.instance.getDefCarIMEI();
		// val is whatever the adapter's getVal builds from the entries currently in the list.
		String val = mAdapter.getVal();
		
		// The save goes to the same user, default car IMEI and detailAlarmType that the entries
		// were loaded with.
		Request.alertgetSetting(alarmActivity, userId, imei, alarmActivity.detailAlarmType, val, new ObjectHttpResponseHandler<ATParams.BaseBean>() {

			@Override
			public void onSuccess(ATParams.BaseBean bean) {
				
				closeProgressDialog();
				// The progress dialog was opened by the "complete" click. Each outcome closes it,
				// and only code 0 leaves the screen.
				if (bean.code == 0) {
					toast(R.string.save_successful);
					alarmActivity.showFragment(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN);
				} else {
					toast(bean.msg);
				}
			}

			@Override
			public void onFailure(int statusCode, String rsp, Throwable throwable) {
				closeProgressDialog();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.alarm_type_detail_setting,
				container, false);
		return rootView;
	}

	private void initView(View rootView) {
		mAdapter = new AlarmTypeDetailListAdapter(alarmActivity);
		mListview = (ListView) rootView.findViewById(R.id.listview);
		mListview.setAdapter(mAdapter);

		// Starts the first load when the views are created. Later loads start in onHiddenChanged.
		getAlarmTypeDetailList();
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			initailTitle();
			// Hides and empties the list until fresh data arrives, so settings from the previously
			// chosen type are neither shown nor saved under this one. If the reply holds no
			// entries, the list stays hidden and empty.
			if(mListview  != null){
				mListview.setVisibility(View.GONE);
				mAdapter.clearList();
				mAdapter.notifyDataSetChanged();
			}
			getAlarmTypeDetailList();
		}
	}
	
	private void initailTitle(){
		// Records this screen in currentFrg on the host and puts the chosen type's name in the
		// title.
		alarmActivity.currentFrg =FragID.FRG_ALARM_TYPE_DETAIL_SCREEN;
		alarmActivity.mTitleBar.setVisibility(View.VISIBLE);
		alarmActivity.mTitleBar.setLeftText(R.string.back);
		alarmActivity.mTitleBar.setTitleText(alarmActivity.detailAlarmName);
		alarmActivity.mTitleBar.setRightText(R.string.complete);
		// Back returns to the alarm type list within the same activity instead of finishing it.
		alarmActivity.mTitleBar.setLeftTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmActivity.showFragment(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN);
			}
		});
		alarmActivity.mTitleBar.setRightTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty list, for example after a failed or empty load, "complete" does
				// nothing, so no empty setting is sent.
				if(!mAdapter.isListEmpty()){
					showProgressDialog(getString(R.string.saving_data));
					saveSetting();
				}
			}
		});
	}

	/**
	 * 初始化设报警置二级数据
	 */
	private void getAlarmTypeDetailList() {
		// The dialog opens before the network check, so both branches must close it.
		showProgressDialog(getString(R.string.loading_data));
		// With no network, no request is sent and the list keeps its current state.
		if (NetUtil.getNetworkState(alarmActivity) == NetUtil.NETWORK_NONE) {
			closeProgressDialog();
			toast(R.string.network_error);
		} else {

			String userId = GlobalParams.instance.user.id;
			String imei = GlobalParams.instance.getDefCarIMEI();
			Request.getAlertSetting(alarmActivity, userId, imei, alarmActivity.detailAlarmType,new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.AlarmSettingInfo>>>() {
				@Override
				public void onSuccess(ATParams.BaseBean<List<ATParams.AlarmSettingInfo>> bean) {
					
					closeProgressDialog();
					// A non-zero code shows the server message and leaves the list hidden if it
					// was cleared.
					if (bean.code  !=0 ) {
						toast(bean.msg);
						return;
					}
					
					if(bean != null && bean.data != null && !bean.data.isEmpty()){
						
						mAdapter.setList(bean.data);
						mListview.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailure(int statusCode, String rsp,
						Throwable throwable) {
					closeProgressDialog();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only logs the tapped entry's id and value.
		ATParams.AlarmSettingInfo model = mAdapter.getItem(position);
		String settingId = model.id;
		String value = model.value;
		LogUtil.log("statusCode", "value="+value+ "id="+settingId);
	}
}
