/*
 * Shows a paged list of alarm messages from the server in a pull-down list, inside either
 * MainActivity or AlarmMsgActivity, whose title bar it takes over. Loads go through getMsgList,
 * which requests the page in currentPage. The success callback replaces the list for page 1,
 * appends for later pages and then advances currentPage. Refreshing by pull-down, the title bar
 * button, an ALARM_ACTION broadcast, or the static isUnreadAlarm flag when the fragment is shown
 * or resumed always resets to page 1. The adapter calls nextPage to load the following page and
 * calls getView to bind each row.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AlarmMsgActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.RetCode;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;

/**
 * Acts as its own list adapter callback (row binding and paging) and as the pull-down list's
 * refresh listener.
 */
public class AlarmMsgListFragment extends BaseFragment implements BaseListAdapter.IBaseListAdapter<ATParams.AlarmInfo>,PullDownListView.OnRefreshListener {
	private View rootView = null;
	private PullDownListView mAlarmListview = null;
	private BaseListAdapter<ATParams.AlarmInfo> mAdapter = null;
	private MyReceiver receiver = null;
	/**
	 * Sent as the page size string of each request, so a page holds up to 10 alarms.
	 */
	private int pageSize = 10;
	/**
	 * One-based page to request next: page 1 replaces the list and higher pages append to it. It
	 * only moves forward after a successful reply that carries a result.
	 */
	private int currentPage = 1;
	public static final String ALARM_ACTION = "com.talrator.tujun2.jpush.ALARM_ACTION";
	private MainActivity mActivity = null;
	/**
	 * Static, so every instance reads the same value. When true, showing or resuming a visible
	 * fragment triggers a refresh, and a page 1 reply with a result clears it.
	 */
	public static boolean isUnreadAlarm = false;

	NotificationManager mNotificationManager;
	/**
	 * 是否为MainActivity显示，true : 为MainActivity , false:为AlarmMsgActivity
	 */
	public boolean isMainActivity;
	private TextView tv_none_msg;
	TitleBarView mTitleBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a MainActivity host sets isMainActivity, which keeps the back text off the title
		// bar. Either host supplies the title bar this fragment configures.
		if(activity  instanceof MainActivity){
			 mActivity = ((MainActivity) activity);
			 mTitleBar = ((MainActivity) activity).mTitleBar;
			 isMainActivity = true;
		}else if(activity instanceof AlarmMsgActivity){
			mTitleBar = ((AlarmMsgActivity) activity).mTitleBar;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView() is only set once onCreateView has run, so initView can find its widgets here.
		// initialTitlte sets mNotificationManager, which the load's success callback uses.
		initView(getView());
		registerReceiver();
		initialTitlte();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 初始化标题栏
	 */
	private void initialTitlte() {
		// Kept so a successful load can cancel the alarm notification.
		mNotificationManager = (NotificationManager) getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		mTitleBar.setVisibility(View.VISIBLE);
		mTitleBar.setRightBtnImage(R.drawable.refresh);
		if(!isMainActivity ){
			mTitleBar.setLeftText(R.string.back);
		}
		// The left text finishes the whole host activity rather than popping this fragment.
		mTitleBar.setLeftTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mTitleBar.setRightBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefresh();
				
			}
		});
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The title bar belongs to the host and may have been changed while this fragment was
		// hidden, so it is set up again each time the fragment is shown.
		if(!hidden){
			initialTitlte();
			if (isUnreadAlarm) {
				onRefresh();
			}
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The isVisible check keeps a hidden instance from reloading on resume. onHiddenChanged
		// handles the moment it is shown.
		if(isUnreadAlarm  && isVisible()){
			onRefresh();	
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.alarm_msg_list, container, false);
		return rootView;
	}
	
	/**
	 * 初始化控件
	 * @param rootView
	 */
	private void initView(View rootView) {
		mAlarmListview = (PullDownListView) rootView.findViewById(R.id.alarm_listview);
		tv_none_msg  = (TextView) rootView.findViewById(R.id.tv_none_msg);
		
		// Passes this fragment as the callback for getView and nextPage.
		mAdapter = new BaseListAdapter<ATParams.AlarmInfo>(getActivity(), this, 10, R.layout.alarm_msg_list_item,R.layout.list_loading);
		mAlarmListview.setAdapter(mAdapter);
		mAlarmListview.setonRefreshListener(this);
		
		// currentPage is still 1 here, so the first load replaces the list and shows the progress
		// dialog.
		getMsgList();
	}

	 
	
	/**
	 * 获取消息列表
	 */
	private void getMsgList() {
		// With no logged-in user, no request is sent and no dialog is shown.
		if(GlobalParams.instance.user  != null){
			// Only page 1 blocks the screen with a dialog. Later pages load without one.
			if(currentPage  == 1){
				showProgressDialog(R.string.loading_data, true);
			}
			// Chooses the alarm type filter from the map type: "baidu" sends an empty type, and
			// any other map type sends "geozone".
			if(Constant.MAP_TYPE.equalsIgnoreCase("baidu")){
				getAlarmMsgList("");
			}else{
				getAlarmMsgList("geozone");
			}
		}
	}
	
	private void getAlarmMsgList(String alarmType){
		// The reply goes by the page it asked for, as a refresh may cross a load still on its way.
		final int page = currentPage;
		// Page and size go as strings, for example "1" and "10" on a refresh.
		Request.getAlarmMsgList(getActivity(),alarmType,GlobalParams.instance.user.id, "", currentPage+"", pageSize+"", new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.AlarmMsg<ATParams.AlarmInfo>>>() {
			
			@Override
			public void onSuccess(ATParams.BaseBean<ATParams.AlarmMsg<ATParams.AlarmInfo>> bean) {
				// Cancels the notification posted under the app_name resource id of the map
				// module's R.
				mNotificationManager.cancel(com.fennovel.map.R.string.app_name);
				closeProgressDialog();
				// A non-zero code closes the refresh header and returns, leaving currentPage
				// unchanged.
				if(bean.code  !=0 ){
					toast(RetCode.getCodeMsg(getActivity(), bean.code));
					mAlarmListview.onRefreshComplete();
					return;
				}
				
				mAlarmListview.onRefreshComplete();
				if(bean != null && bean.data != null && bean.data.result != null ){
					
					tv_none_msg.setVisibility(View.GONE);
					
					// Branches on the captured page, not on currentPage, so a reply is placed by
					// the page it asked for.
					if(page  == 1){
						isUnreadAlarm =  false;
						// If setInitData throws, the stack trace is printed and the empty-message
						// check below still runs.
						try {
							mAdapter.setInitData(bean.data.result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(mAdapter.isEmpty()){
							tv_none_msg.setVisibility(View.VISIBLE);
						}else{
							tv_none_msg.setVisibility(View.GONE);
						}
					
					}else{
						mAdapter.addData(bean.data.result);
					}
					// For example, a page 2 reply sets currentPage to 3, so the next nextPage call
					// asks for page 3.
					currentPage = page + 1;
				}
			}

			@Override
			public void onFailure(int statusCode, String rsp, Throwable throwable) {
				closeProgressDialog();
				// The refresh header is only closed if the list still shows it as loading.
				if(mAlarmListview != null && mAlarmListview.isLoading()){
					mAlarmListview.onRefreshComplete();
				}
				// A failed load keeps whatever rows are already shown and shows the empty text
				// only if there are none.
				if(mAdapter.isEmpty()){
					tv_none_msg.setVisibility(View.VISIBLE);
				}else{
					tv_none_msg.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Scrolls to the top only when there are rows to scroll.
		if(mAdapter.getCount() >0 ){
			mAlarmListview.setSelection(0);
		}
		currentPage = 1;
		// Passes the reset page number to the adapter before the load starts.
		mAdapter.setStartPosition(currentPage);
		getMsgList();
	}
	

	/**
	 * Registered on the host activity in onActivityCreated and removed in onDestroy.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ALARM_ACTION);
		receiver = new MyReceiver();
		getActivity().registerReceiver(receiver, filter);
	}

	private void unregisterReceiver() {
		// receiver is null if onActivityCreated never ran, so there is nothing to unregister.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}
	
	@Override
	public void nextPage(int size , int pageSize) {
		getMsgList();
	}

	 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent,ATParams.AlarmInfo value) {
		// The holder is built once per row view and stored as its tag, so later binds skip the
		// findViewById lookups.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.sos_info_item_left_img);
			holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
			holder.sosTime = (TextView) convertView.findViewById(R.id.sos_time);
			convertView.setTag(holder);
		}
		// Reads the row model from the adapter by position instead of using the value argument.
		ATParams.AlarmInfo model = (ATParams.AlarmInfo) mAdapter.getItem(position);
		
		String type = model.alarmType;
		
		// Picks the icon from alarmType. Several types share an icon, and any type not listed gets
		// alarm_other_icon.
		if("geozone".equals(type)){ 					//围栏报警
			holder.img.setImageResource(R.drawable.alarm_weilan_icon);											 
		}else if("cardflowsell".equals(type)){		//充值报警
			holder.img.setImageResource(R.drawable.msg_center);
		}else if("cardflowshort".equals(type)){	//流量不足
			holder.img.setImageResource(R.drawable.alarm_obd_icon);
		}else if("hditshake".equals(type)){		//震动报警
			holder.img.setImageResource(R.drawable.alarm_other_icon);
		}else if("obd".equals(type)){				//OBD报警
			holder.img.setImageResource(R.drawable.alarm_obd_icon);
		}else if("overSpeed".equals(type)){		//超速报警
			holder.img.setImageResource(R.drawable.alarm_other_icon);
		}else if("other".equals(type)){			//其他报警
			holder.img.setImageResource(R.drawable.alarm_obd_icon);
		}else {													//未知报警
			holder.img.setImageResource(R.drawable.alarm_other_icon);
		}
		holder.sosTime.setText(model.pushTime);
 
		// Rebuilds and stores model.content from the alarm_content format on each bind. It uses
		// the device name, or the IMEI when the name is empty, followed by the status name and the
		// push time.
		model.content = getString(R.string.alarm_content, model.devName.length()>0?model.devName:model.imei , model.statusName,model.pushTime);
	
		holder.msgContent.setText(model.content);
		return convertView;
	}

	static class ViewHolder {
		/**
		 * 图标
		 */
		ImageView img;
		/** 内容 */
		TextView msgContent;
		TextView sosTime;
	}
	
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast that arrives while the fragment is hidden, invisible or paused is
			// dropped, not queued. isUnreadAlarm is what makes a later show or resume refresh
			// instead.
			if(intent.getAction().equals(ALARM_ACTION) && isVisible() && !isHidden() && isResumed()){
				onRefresh();
			}
		}
	}

}
