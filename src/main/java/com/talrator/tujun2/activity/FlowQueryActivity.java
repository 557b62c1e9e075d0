/*
 * Shows the data-plan usage of the default SIM stored in SharedPref as a list and loads it from
 * the server again every time the activity starts. initView sets up the title bar and the adapter
 * once. onStart calls initData, which checks the network, requests the plans and gives a
 * successful result to the adapter, whose rows getView binds. The right title button opens
 * LoginActivity to add a SIM for the IMEI passed in.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.view.PullDownListView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * 流量查询
 */
@ContentView(R.layout.activity_flow_query)
public class FlowQueryActivity extends BaseActivity implements
		View.OnClickListener,
		BaseListAdapter.IBaseListAdapter<ATParams.FlowInfo> {
	private BaseListAdapter<ATParams.FlowInfo> mAdapter = null;
	@ViewInject(R.id.plan_list)
	PullDownListView mFlowPlan;
	@ViewInject(R.id.no_Data)
	TextView mNoData;
	@ViewInject(R.id.sim_no)
	TextView mSimNo;
	private String mSim = "";
	/**
	 * IMEI from the launching intent, passed on to LoginActivity when adding a SIM.
	 */
	private String mImei="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImei =getIntent().getStringExtra("imei");
		initView();
	}

	private void initView() {
		titleBarModle.setLeftText(R.string.back);
		titleBarModle.setRightText(R.string.add_sim);
		titleBarModle.setLeftTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBarModle.setRightTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent vIntent = new Intent(FlowQueryActivity.this,LoginActivity.class);
				vIntent.putExtra(LoginActivity.IN_TAG, LoginActivity.IN_ADDCAR);
				vIntent.putExtra("imei", mImei);
				vIntent.putExtra(LoginActivity.ADD_TAG, "sim");
				// Because onStart reloads the data, returning from this screen refreshes the list
				// with whatever default SIM is stored by then.
				startActivityForResult(vIntent, 100);
			}
		});
		mAdapter = new BaseListAdapter<ATParams.FlowInfo>(getContext(), this, 10,
				R.layout.flow_query_item1, R.layout.list_loading);
		mFlowPlan.setAdapter(mAdapter);
	}

	private void initData() {
		mSim = SharedPref.instance.getDefSIM();
		mSimNo.setText(String.format(getResources().getString(R.string.sim_no), mSim));
		// The request is skipped only when both checks report no network.
		if (!NetUtil.isNetworkAvailable(this)
				&& NetUtil.getNetworkState(this) == NetUtil.NETWORK_NONE) {
			// 无网络
			toast(getString(R.string.check_no_network));
		} else {
			showProgressDialog(getResources().getString(R.string.loading_data));
			Request.getFlowQuery(this,mSim,
					new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.FlowInfo>>>() {
						@Override
						public void onSuccess(ATParams.BaseBean<List<ATParams.FlowInfo>> bean) {
							closeProgressDialog();
							// Only code 0 updates the list; the no-data text is hidden only for a
							// non-empty plan list.
							if (bean.code == 0) {
								if (bean.data.size() != 0) {
									mNoData.setVisibility(View.GONE);
								}
								try {
									mAdapter.setInitData(bean.data);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mFlowPlan.onRefreshComplete();
						}
						@Override
						public void onFailure(int statusCode, String rsp,
								Throwable throwable) {
							closeProgressDialog();
							// Completes the pull-to-refresh only when one is running.
							if (mFlowPlan != null && mFlowPlan.isLoading()) {
								mFlowPlan.onRefreshComplete();
							}
					}
			});
		}
	}

	@Override
	@OnClick({R.id.recharge, R.id.order})
	public void onClick(View v) {
		switch (v.getId()) {
			// The order button has no action; recharge opens RechargeActivity.
			case R.id.order:
				break;
			case R.id.recharge:
				startActivity(RechargeActivity.class);
				break;
		}
	}

	@Override
	public void onStart() {
		// Loading here, before super.onStart, fetches the list each time the screen becomes
		// visible, not only at creation.
		initData();
		super.onStart();
	}

	@Override
	public void nextPage(int start, int size) {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			ATParams.FlowInfo value) {
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			// xUtils fills the holder's @ViewInject fields from the row view once; later binds
			// reuse the holder from the tag.
			ViewUtils.inject(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ATParams.FlowInfo vFlowInfo = (ATParams.FlowInfo) mAdapter.getItem(position);
		viewHolder.mData.setText(vFlowInfo.packageTitle);
		// The bar's max is the plan's total flow and its progress the remaining flow, so the
		// filled part shows what is left.
		viewHolder.mProgressBar.setMax(vFlowInfo.packageFlow);
		viewHolder.mProgressBar.setProgress(vFlowInfo.packageRemFlow);
		// The remaining-flow hint text is changed only for packageType 1.
		if (vFlowInfo.packageType == 1){
			viewHolder.mOverplusHint.setText(R.string.month_overplus);
		}

		viewHolder.mOverplus.setText(vFlowInfo.packageRemFlow+"");
		viewHolder.mUsed.setText(vFlowInfo.packageUseFlowStr);
		viewHolder.mAll.setText(vFlowInfo.packageFlowStr);
		viewHolder.mLimitTime.setText(vFlowInfo.expiryDateStr);
		return convertView;
	}

	static class ViewHolder {
		@ViewInject(R.id.flow_size)
		TextView mData;
		@ViewInject(R.id.flow_overplus_hint)
		TextView mOverplusHint;
		@ViewInject(R.id.flow_overplus)
		TextView mOverplus;
		@ViewInject(R.id.flow_used)
		TextView mUsed;
		@ViewInject(R.id.flow_all)
		TextView mAll;
		@ViewInject(R.id.end_time)
		TextView mLimitTime;
		@ViewInject(R.id.progress_flow)
		ProgressBar mProgressBar;
	}
}
