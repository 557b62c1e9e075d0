/*
 * Lets the user pick a nearby place on a map and send it to the default car as a navigation
 * target. onCreate sets up the list and map; when the map is ready, the current location (cached
 * in TujunApp.latLng or freshly located) centers the camera and starts a nearby-POI search.
 * Results fill the list with "current location" at row 0 and, after a pick from
 * SertchNearestActivity, that place at row 1. mPosition marks the highlighted row, whose ok button
 * sends its converted coordinates through Request.sendNavigation, at most once per INTERVAL_TIME
 * after a successful send.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.modle.Gps;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.PositionUtil;
import com.talrator.tujun2.util.RetCode;
import com.talrator.tujun2.view.PullDownListView;
import com.fennovel.anbeisi.R;
import com.fennovel.map.LocationResult;
import com.fennovel.map.Map;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.fennovel.map.listener.OnLocationListener;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnSearchResultListener;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

@ContentView(R.layout.activity_remote_navigation)
public class RemoteNavigationActivity extends BaseActivity implements
		OnMapReadyCallback, BaseListAdapter.IBaseListAdapter<LocationResult>,
		View.OnClickListener {

	@ViewInject(R.id.list)
	private PullDownListView mListView;
	@ViewInject(R.id.search_btn)
	private Button mSearchBtn;
	private BaseListAdapter<LocationResult> mAdapter;
	@ViewInject(R.id.result_list)
	private View mResultLL;
	private Map mMap;
	@ViewInject(R.id.location_iv)
	private ImageView mLocationIv;
	/**
	 * Adapter index of the highlighted row, compared with getView's position; list clicks report
	 * one more than this index, hence position - 1 in onItemClick.
	 */
	int mPosition;
	/**
	 * Place picked in the search screen, kept until the next searchPoi result merges it in;
	 * cleared when a new search starts.
	 */
	LocationResult mLocation;
	/**
	 * Minimum gap in milliseconds between successful sends.
	 */
	private final long INTERVAL_TIME = 5000;
	/**
	 * Set only when the server answers code 0; it starts at 0, so the first send is always
	 * allowed.
	 */
	private long sendTime;
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		mMap = new Map();
		mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
		mMap.setOnMapReadyCallback(this);

	}

	/**
	 * 初始化
	 */
	private void initView() {
		// Pads the bottom by the drawable's own height, which lifts the drawn icon by that height
		// inside its view.
		mLocationIv.setPadding(0, 0, 0, mLocationIv.getDrawable()
				.getIntrinsicHeight());

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition takes the raw list position, while mPosition stores the
				// adapter index.
				LocationResult location = (LocationResult) parent.getItemAtPosition(position);
				mMap.animateCamera(new MyCameraUpdate().newLatLng(location.latLng));
				mPosition = position - 1;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	@OnClick({ R.id.back, R.id.search_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			doFinish();
			break;
		case R.id.search_btn:
			mLocation = null;
			// Request code 100 matches the check in onActivityResult.
			startActivity(SertchNearestActivity.class, 100);
			break;
		// R.id.ok is not in @OnClick; these clicks come from the row buttons that getView wires to
		// this listener.
		case R.id.ok:
			// Example: sendTime 10,000 and now 13,000 gives 3,000, not over 5,000, so only the
			// "often" toast shows.
			if (System.currentTimeMillis() - sendTime > INTERVAL_TIME) {
				sendNavigation();
			}else {
				toast(R.string.often);
			}
			break;
		default:
			break;
		}
	}

	private void sendNavigation() {
		showProgressDialog(getString(R.string.operation_sending));
		String imei = GlobalParams.instance.getDefCarIMEI();
		String userId = GlobalParams.instance.user.id;
		// Sends the highlighted row, not the last tapped item.
		LocationResult location = (LocationResult) mAdapter.getItem(mPosition);
		// Converts the BD-09 point to GCJ-02, then passes longitude before latitude as floats.
		Gps gps = PositionUtil.bd09_To_Gcj02(location.latLng.latitude, location.latLng.longitude);
		Request.sendNavigation(RemoteNavigationActivity.this, imei, userId,
				(float)gps.getWgLon(), (float)gps.getWgLat(),
				new ObjectHttpResponseHandler<ATParams.BaseBean<String>>() {
					@Override
					public void onSuccess(ATParams.BaseBean<String> bean) {
						closeProgressDialog();
						if (bean.code == 0) {
							sendTime = System.currentTimeMillis();
							toast(R.string.command_has_sended);
						} else {
							// On failure data holds a numeric return code, which RetCode maps to a
							// message shown instead of bean.msg.
							bean.msg = RetCode.getCodeMsg(TujunApp.instance, Integer.parseInt(bean.data));
							toast(bean.msg);
						}

					}

					@Override
					public void onFailure(int statusCode, String rsp,
							Throwable error) {
						closeProgressDialog();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The search screen answers with result code 100 and extras keywords, lat, lng and
		// address; missing coordinates fall back to 0.
		if (requestCode == 100 && resultCode == 100) {
			mLocation = new LocationResult();
			String keywords = data.getStringExtra("keywords");
			mSearchBtn.setText(keywords);
			MyLatLng myLatLng = new MyLatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
			mLocation.latLng = myLatLng;
			mLocation.address = data.getStringExtra("address");
			mLocation.keywords = keywords;
			// Searches around the picked point; the result callback inserts mLocation as row 1.
			searchPoi(myLatLng);
		}
	}
	/**
	 * 搜索附近点
	 * @param myLatLng
     */
	private void searchPoi(MyLatLng myLatLng) {
		showProgressDialog(getString(R.string.searching));
		mMap.searchPoi(myLatLng, new OnSearchResultListener() {
			@Override
			public void onSearchResult(final List<LocationResult> result) {
				// Posts the update onto the handler's thread (the one that created the activity)
				// before touching dialogs and the list.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressDialog();
						if (result == null || result.size() == 0) {
							toast(R.string.search_empty);
						} else {
							if (mLocation != null) {
								LocationResult location = new LocationResult();
								try {
									// Copies into a new object so the list row stays valid after
									// mLocation is cleared.
									AppUtil.copyProperties(mLocation, location);
								} catch (Exception e) {
									e.printStackTrace();
								}
								result.add(0, location);
								// Row 1 because current location is inserted at 0 next. Example:
								// [A, B] becomes [picked, A, B], then [current, picked, A, B],
								// highlighting the picked place.
								mPosition = 1;
								mMap.animateCamera(new MyCameraUpdate().newLatLng(mLocation.latLng));
								mLocation = null;
							}
							// Row 0 is always the current location; with no picked place mPosition
							// keeps its earlier value, 0 at first.
							LocationResult location = new LocationResult();
							location.keywords = getString(R.string.current_location);
							location.address = TujunApp.latLng.address;
							location.latLng = TujunApp.latLng;
							result.add(0, location);
							// Created on the first result and reused; later searches replace its
							// data through setInitData.
							if (mAdapter == null) {
								mAdapter = new BaseListAdapter<LocationResult>(
										getContext(),
										RemoteNavigationActivity.this, 100000,
										R.layout.poi_item, R.layout.list_loading);
								mListView.setAdapter(mAdapter);
							}
							try {
								mAdapter.setInitData(result);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void nextPage(int start, int size) {

	}

	@Override
	public void onMapReady() {
		// A location cached in TujunApp is reused; otherwise one is requested and cached for
		// later.
		if (TujunApp.latLng != null) {
			location();
		} else {
			showProgressDialog(getString(R.string.obtaining_location));
			new MyLocation(this, new OnLocationListener() {
				@Override
				public void onLocationResult(MyLatLng myLatLng, String address) {
					closeProgressDialog();
					TujunApp.latLng = myLatLng;
					TujunApp.latLng.address = address;
					location();
				}
			}).onLocation();
		}
	}

	private void location() {
		// Zooms two levels below the map's maximum, then lists places around that point.
		mMap.moveCamera(new MyCameraUpdate().newLatLngZoom(TujunApp.latLng, mMap.getMaxZoomLevel() - 2));
		searchPoi(TujunApp.latLng);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			LocationResult value) {
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.ok = (Button) convertView.findViewById(R.id.ok);
			convertView.setTag(viewHolder);
		}
		viewHolder.name.setText(value.keywords);
		// An address containing the text "null" is hidden, though its text is still set below.
		if (value.address.indexOf("null") == -1) {
			viewHolder.address.setVisibility(View.VISIBLE);
		} else {
			viewHolder.address.setVisibility(View.GONE);
		}
		viewHolder.address.setText(value.address);
		// Only the highlighted row gets the colored background and a visible ok button.
		if (position == mPosition) {
			convertView.setBackgroundResource(R.color.btn_p);
			viewHolder.ok.setVisibility(View.VISIBLE);
		} else {
			convertView.setBackgroundResource(R.color.white);
			viewHolder.ok.setVisibility(View.GONE);
		}
		viewHolder.ok.setOnClickListener(this);
		return convertView;
	}

	class ViewHolder {
		public TextView name;
		public TextView address;
		public Button ok;
	}
	@Override
	public void onPause() {
		// Each lifecycle step is forwarded to the map before the base class runs.
		mMap.onPause();
		super.onPause();
	}
	@Override
	public void onResume() {
		mMap.onResume();
		super.onResume();
	}
	@Override
	public void onDestroy() {
		mMap.onDestroy();
		super.onDestroy();
	}
}
