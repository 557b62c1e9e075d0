/*
 * Shows one car's details, taken from the Car passed in the intent extra "car". onCreate reads
 * that extra and then fills the text views once in initView. getDate fetches device details from
 * the server for the globally selected car's imei and overwrites only the imei and plate number. A
 * click on tv_left finishes the screen.
 */
package com.talrator.tujun2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.ATParams.Car;
import com.talrator.tujun2.action.ATParams.CarInfo;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.car_details_activity)
public class CarDetailsActivity extends BaseActivity
{
	@ViewInject(R.id.No)
	TextView mNo;
	
	@ViewInject(R.id.name)
	TextView mName;
	
	@ViewInject(R.id.imei)
	TextView mImei;
	
	@ViewInject(R.id.state)
	TextView mState;
	
	@ViewInject(R.id.acc)
	TextView mACC;
	
	@ViewInject(R.id.time)
	TextView mTime;
	
	@ViewInject(R.id.address)
	TextView mAddress;
	
	/**
	 * Comes from the "car" intent extra and is null when that extra is absent; in that case
	 * initView fills none of the text views.
	 */
	Car mCar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must run before initView, which reads mCar to fill the views.
		mCar = (Car)getIntent().getSerializableExtra("car");
		initView();
	}
	
	/**
	 * The request uses the signed-in user's id and GlobalParams.instance.car.imei, not mCar. A
	 * code of 0 with non-null data replaces only the imei and plate number; any other code shows
	 * the server's message.
	 */
	private void getDate()
	{
		showProgressDialog(getString(R.string.operation_loading));
		Request.getDeviceDetail(this, GlobalParams.instance.user.id, GlobalParams.instance.car.imei, new ObjectHttpResponseHandler<BaseBean<CarInfo>>()
		{
			
			@Override
			public void onSuccess(BaseBean<CarInfo> vBean)
			{
				// The progress dialog is closed on both the success and the failure path, so it
				// never stays on screen after the request ends.
				closeProgressDialog();
				if (vBean.code != 0)
				{
					toast(vBean.msg);
				}
				else
				{
					CarInfo vCarInfo = vBean.data;
					if(vCarInfo != null)
					{
						mImei.setText(vCarInfo.imei);
						mNo.setText(vCarInfo.plateNum);
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, String msg, Throwable throwable)
			{
				closeProgressDialog();
			}
		});
		
	}
	
	private void initView()
	{
		if (mCar != null)
		{
			mImei.setText(mCar.imei);
			// A null or empty device name falls back to showing the imei in the name field.
			if (mCar.deviceName == null || mCar.deviceName.length() < 0 || "".equals(mCar.deviceName))
			{
				mName.setText(mCar.imei);
				
			}else{
				mName.setText(mCar.deviceName);
			}
			mNo.setText(mCar.plateNum);
			// A status of 0 shows offline and any other value shows online; acc follows the same
			// rule, with 0 meaning power off.
			mState.setText(mCar.status == 0 ? getString(R.string.status_offline) : getString(R.string.status_online));
			mACC.setText(mCar.acc == 0 ? getString(R.string.status_power_off) : getString(R.string.status_power_on));
			mTime.setText(mCar.time);
			mAddress.setText(mCar.addres);
		}
		titleBarModle.setLeftText(R.string.back);
	}
	
	@OnClick({R.id.tv_left,2131558544})
	public void onClick(View v)
	{
		// Only tv_left does anything here; the other bound id falls through the switch with no
		// action.
		switch(v.getId())
		{
		case R.id.tv_left:
			doFinish();
			break;
		}
	}
	
	
}
