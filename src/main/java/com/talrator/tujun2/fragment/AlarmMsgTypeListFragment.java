/*
 * Lists the alarm types available to the current user for the default car, inside
 * SettingsActivity. Tapping a type stores its id and name on the activity and switches to the
 * detail screen, which reads them. The list is fetched when the view is created and again each
 * time the fragment is shown. The title bar, shared with the other settings screens, is reset on
 * each show, and back leads to the alarm setting screen.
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
import com.talrator.tujun2.adapter.AlarmTypeListAdapter;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

import java.util.List;

public class AlarmMsgTypeListFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	private View rootView = null;
	/**
	 * Set only when the host is SettingsActivity. It provides the shared title bar, showFragment
	 * and the fields the detail screen reads.
	 */
	SettingsActivity alarmActivity = null;
	private AlarmTypeListAdapter mAdapter = null;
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
		initialTitle();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			initialTitle();
			getAlarmTypeList();
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initialTitle(){
		alarmActivity.currentFrg =FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN;
		alarmActivity.mTitleBar.setVisibility(View.VISIBLE);
		alarmActivity.mTitleBar.setLeftText(R.string.back);
		alarmActivity.mTitleBar.setTitleText(R.string.alarm_type_set_title);
		// The detail screen puts a "complete" save action on the right of the shared title bar.
		// Clearing the text and listener keeps that action from firing on this screen.
		alarmActivity.mTitleBar.setRightText("");
		alarmActivity.mTitleBar.setRightTextClickListener(null);
		alarmActivity.mTitleBar.setLeftTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back goes to the alarm setting screen, not out of the activity.
				alarmActivity.showFragment(FragID.FRG_ALARM_SETTING_SCREEN);
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.alarm_receive_msg_type_setting,container, false);
		return rootView;
	}

	private void initView(View rootView) {
		mAdapter = new AlarmTypeListAdapter(alarmActivity);
		mListview = (ListView) rootView.findViewById(R.id.listview);
		mListview.setOnItemClickListener(this);
		mListview.setAdapter(mAdapter);
		// A dialog opens only for this first load. Reloads from onHiddenChanged run without one,
		// though their callbacks still call closeProgressDialog.
		showProgressDialog(getString(R.string.loading_data));
		getAlarmTypeList();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 获取报警类型列表
	 */
	private void getAlarmTypeList() {
		// The list depends on the logged-in user and the default car IMEI, so it is fetched again
		// on each show to follow changes to either.
		String userId = GlobalParams.instance.user.id;
		String imei = GlobalParams.instance.getDefCarIMEI();
		Request.getAlarmType(alarmActivity, userId, imei, new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.AlarmType>>>() {

			@Override
			public void onSuccess(ATParams.BaseBean<List<ATParams.AlarmType>> bean) {
				
				closeProgressDialog();
				// A non-zero code shows the server message and keeps the list already shown.
				if (bean.code  !=0 ) {
					toast(bean.msg);
					return;
				}
				
				// A reply with a null data field leaves the previous list in place.
				if(bean != null && bean.data != null ){
					
					mAdapter.setList(bean.data);
				}
			}

			@Override
			public void onFailure(int statusCode, String rsp, Throwable throwable) {
				closeProgressDialog();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// id becomes the type sent in the detail screen's requests, and value becomes its title.
		ATParams.AlarmType model = mAdapter.getItem(position);
		String typeId = model.id;
		String value = model.value;
		
		// The detail screen reads both fields for its title and request, so they must be set
		// before showFragment(FragID.FRG_ALARM_TYPE_DETAIL_SCREEN).
		alarmActivity.detailAlarmType = typeId;
		alarmActivity.detailAlarmName = value;
		LogUtil.log("statusCode", "value="+value+ "id="+typeId);
		
		alarmActivity.showFragment(FragID.FRG_ALARM_TYPE_DETAIL_SCREEN);
	}
	
}
