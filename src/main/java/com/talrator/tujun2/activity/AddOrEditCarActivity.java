/*
 * Collects a car's plate number, device name, IMEI and brand and saves them to the server, either
 * as an edit (type 1) or as binding a new device and then saving its details (type 2). The car to
 * show comes in as a serialized extra and fills the form; choosing a brand starts BrandActivity
 * and reads its reply in onActivityResult. submit checks the form, works out which fields changed,
 * and chains the requests through nested response handlers, each of which closes the progress
 * dialog on failure. On success the activity sets result 100 and finishes.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.CheckForm;
import com.google.gson.Gson;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.add_or_edit_activity)
public class AddOrEditCarActivity extends BaseActivity {
	@ViewInject(R.id.brand)
	TextView mBrand;

	@ViewInject(R.id.imei)
	TextView mImei;

	@ViewInject(R.id.name)
	TextView mName;

	@ViewInject(R.id.No)
	TextView mNo;

	@ViewInject(R.id.done_btn)
	Button mDoneBtn;

	String mBrandName;

	ATParams.Car mCar;

	String mBrandId;

	/**
	 * Set from the "type" extra, default 1: 1 saves edits only, 2 first binds the device to the
	 * user and shows the next label on the done button.
	 */
	int type = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 1);
		mCar = (ATParams.Car) getIntent().getSerializableExtra("car");
		
		initView();
	}

	private void initView() {
		
		if (type == 2) {
			mDoneBtn.setText(R.string.next);
		}
		
		if( mCar != null) {
			mBrand.setText(mCar.carModels);
			mImei.setText(mCar.imei);
			mName.setText(mCar.deviceName);
			mNo.setText(mCar.plateNum);
		}
		
		titleBarModle.setLeftText(R.string.back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 100: the request code matches the one passed when starting
		// BrandActivity below, and the brand id kept here is what the edit request sends.
		if (requestCode == 100 && resultCode == 100) {
			mBrandName = data.getStringExtra("name");
			mBrandId = data.getStringExtra("id");
			mBrand.setText(mBrandName);
		}
	}

	@OnClick({ R.id.tv_left, R.id.brand_ll, R.id.done_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			doFinish();
			break;
		case R.id.brand_ll:
			Bundle vB = putTitle(getString(R.string.truck_car_type_title));
			
			vB.putString("imei", mCar.imei);
			
			startActivity(BrandActivity.class, vB, 100);
			break;
		case R.id.done_btn:
			submit();
			break;
		}
	}

	/**
	 * Kept as fields rather than locals because they are assigned in two branches and then read
	 * inside the anonymous response handlers.
	 */
	String vNo;
	String vName;

	private void submit() {
		if (CheckForm.getInstance().isEmptys(mNo, mImei, mName)) {
			// When the combined check fails, the plate and then the name pick the message; if
			// neither of them is reported empty, the method returns without a toast.
			if (CheckForm.getInstance().isEmptys(mNo)) {
				toast(R.string.car_no_is_not_null);
			} else if (CheckForm.getInstance().isEmptys(mName)) {
				toast(R.string.device_name_is_not_null);
			}
			return;
		}
		
		
		if (!CheckForm.getInstance().isGreater(15, mName))
			return;
		
		
		// If either stored value is missing both fields are sent; otherwise each is sent only when
		// changed and is null when unchanged, e.g. plateNum "A1" with "A1" still typed gives vNo
		// null.
		if (mCar.plateNum == null || mCar.deviceName == null) {
			vNo = getText(mNo);
			vName = getText(mName);
		} else {
			vNo = mCar.plateNum.equals(getText(mNo)) ? null : getText(mNo);
			vName = mCar.deviceName.equals(getText(mName)) ? null : getText(mName);
		}
		
		
		showProgressDialog("");

		if (type == 2) {
			// Binds the IMEI to the user with two empty strings; only a code 0 reply goes on to
			// the edit request, and a non-zero code or a failure ends the chain with the dialog
			// closed.
			Request.addDeviceToUser(this, GlobalParams.instance.user.id, "", "", mCar.imei,
					new ObjectHttpResponseHandler<ATParams.BaseBean>() {
						@Override
						public void onSuccess(ATParams.BaseBean bean) {
							if (bean.code == 0) {
								Request.editCarInfo(activity, GlobalParams.instance.user.id, mBrandId, vNo,
										getText(mImei), vName, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
											@Override
											public void onSuccess(ATParams.BaseBean bean) {

												if (bean.code == 0) {

													// This list request is only queued here; the lines
													// after it run at once, so the activity sets car,
													// result and finish before the list reply arrives,
													// and that reply later replaces mAllCarList and sets
													// the default car.
													Request.getCarList(activity, GlobalParams.instance.user.id,
															new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Car>>>() {
																@Override
																public void onSuccess(ATParams.BaseBean<List<ATParams.Car>> bean) {
																	closeProgressDialog();
																	if (bean.code == 0) {
																		GlobalParams.instance.mAllCarList = bean.data != null ? bean.data : new ArrayList<ATParams.Car>();
																		
																		// An empty list sets the default car to an empty
																		// string; otherwise it tries this car's IMEI and
																		// falls back to the first car in the list if
																		// GlobalParams.instance.car is still null
																		// afterwards.
																		if(GlobalParams.instance.mAllCarList.size() == 0) {
																			GlobalParams.instance.setDefCar("");
																		}
																		else {																			
																			GlobalParams.instance.setDefCar(mCar.imei);
																			if(GlobalParams.instance.car == null) {
																				GlobalParams.instance.setDefCar(GlobalParams.instance.mAllCarList.get(0).imei);
																			}
																		}
																		
																	} else {
																		toast(bean.msg);
																	}
																}

																@Override
																public void onFailure(int statusCode, String rsp,
																		Throwable t) {
																	closeProgressDialog();
																}
															});
													
													toast(getString(R.string.save_successful));
													GlobalParams.instance.car = mCar;
													GlobalParams.instance.setDefCar(mCar.imei);
													
													setResult(100);
													doFinish();
												} else {
													closeProgressDialog();
													toast(bean.msg);
												}
											}

											@Override
											public void onFailure(int statusCode, String rsp, Throwable t) {
												closeProgressDialog();
											}
										});
							} else {
								closeProgressDialog();
								toast(bean.msg);
							}
						}

						@Override
						public void onFailure(int statusCode, String rsp, Throwable t) {
							closeProgressDialog();
						}
					});

		} else if (type == 1) {

			// mBrandId stays null (left out) unless a brand was picked through BrandActivity.
			Request.editCarInfo(this, GlobalParams.instance.user.id, mBrandId, vNo, getText(mImei),
					vName, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
						@Override
						public void onSuccess(ATParams.BaseBean bean) {

							// The dialog is closed before the code is checked, so it goes away on
							// both a successful and a rejected edit.
							closeProgressDialog();
							if (bean.code == 0) {
								toast(getString(R.string.edit_successful));
								
								setResult(100);
								doFinish();
							} else {
								toast(bean.msg);
							}
						}

						@Override
						public void onFailure(int statusCode, String rsp, Throwable t) {
							closeProgressDialog();
						}
					});
		}
	}

	abstract class responseHandler<Bean> {
		public abstract void onSuccess(Bean bean);

		public void start() {

			String json = "{\"msg\":\"aa\",\"code\":0,\"data\":" + "[{\"state\":1,\"No\":\"粤B123546\","
					+ "\"brand\":\"宝马X系 2015款 316Li手动型\",\"imei\":\"156489532456748\",\"name\":\"Tracker-11231\"},"
					+ "{\"state\":0,\"No\":\"粤B52562\"," + "\"brand\":\"宝马X系 2015款 316Li手动型\",\"imei\":\"156489532456748\","
					+ "\"name\":\"Tracker-11231\"}]}";

			Type t = getClass().getGenericSuperclass();
			Type[] args = ((ParameterizedType) t).getActualTypeArguments();

			Gson gs = new Gson();
			Object bean = gs.fromJson(json, args[0]);
			onSuccess((Bean) bean);
		}
	}

}
