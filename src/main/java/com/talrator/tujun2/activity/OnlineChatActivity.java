/*
 * Runs a live audio and video session with one camera device through the IOTC Camera class.
 * onCreate initialises the library, connects and starts the channel, and attaches the Monitor
 * view. A background thread then waits for the channel before it starts showing and listening and
 * starts a once-per-second call timer on mHandler. The buttons toggle listening, hang up, or ask
 * the server to switch the car's camera. onDestroy raises isDestroy, which the waiting thread
 * reads, and then tears the session down.
 */
package com.talrator.tujun2.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.util.RetCode;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;

@ContentView(R.layout.online_chat_activity)
public class OnlineChatActivity extends BaseActivity implements IRegisterIOTCListener {

	private Camera mCamera;
	private int mSelectedChannel = 0;
	String username = "admin";
	String password = "YOUR_DEVICE_PASSWORD";

	boolean isHandsFree = false;
	boolean isConnected = false;
	boolean isConnectStateChange = false;
	/**
	 * Volatile because onDestroy writes it on the UI thread while the polling thread in
	 * doVedioConnect reads it.
	 */
	volatile boolean isDestroy = false;

	@ViewInject(R.id.switchover)
	Button mSwitchBtn;

	@ViewInject(R.id.hands_free)
	Button mHandsfreeBtn;

	@ViewInject(R.id.hang_up)
	Button mHangUpBtn;

	@ViewInject(R.id.text)
	TextView mText;

	@ViewInject(R.id.monitor)
	Monitor mMonitor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Camera.init comes before any Camera is built, and the Camera.uninit call in onDestroy
		// balances it.
		Camera.init(getContext(), 1);

		mCamera = new Camera();
		mCamera.registerIOTCListener(this);

		mCamera.connect("YOUR_DEVICE_UID");
		mCamera.start(mSelectedChannel, username, password);


		initView();
		// initView runs first, so the Monitor is attached to mCamera before the polling thread can
		// reach startShow.
		doVedioConnect();
	}

	private void doVedioConnect() {
		new Thread() {

			@Override
			public void run() {
				super.run();
				if (mCamera != null) {

					// Polls the channel every 50 ms on this background thread until it connects or
					// the screen is destroyed. startShow and startListening run only once the
					// channel reports connected.
					while (!isDestroy && !mCamera.isChannelConnected(mSelectedChannel)) {
						// 等待连接
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The loop also ends when isDestroy is set, so this check is repeated; without
					// it, startShow could run on a session that onDestroy already stopped.
					if (!isDestroy && mCamera.isChannelConnected(mSelectedChannel)) {
						mCamera.startShow(mSelectedChannel, true, true);
						mCamera.startListening(mSelectedChannel);
						// Message 0 starts the self-repeating timer in mHandler; isHandsFree is
						// set true to match the startListening call just made.
						mHandler.sendEmptyMessage(0);
						isHandsFree = true;
						isConnected = true;
						log("startShow");
					}
				}
			};
		}.start();

		if (NetUtil.getNetworkState(this) != NetUtil.NETWORK_WIFI) {
			toast(R.string.no_wifi);
		}
	}

	private void initView() {
		// The tests run in this order so parseInt only sees a non-null, non-empty value other than
		// "null"; for example, "1" disables switching and "2" leaves it enabled.
		if (GlobalParams.instance.car.camNumber == null ||
				GlobalParams.instance.car.camNumber.equals("null") ||
				GlobalParams.instance.car.camNumber.length() == 0 ||
				Integer.parseInt(GlobalParams.instance.car.camNumber) < 2) {
			mSwitchBtn.setEnabled(false);
		}
        mMonitor.setMaxZoom(3);
        mMonitor.setEnabled(false);
		if (mCamera != null) {
			mMonitor.mEnableDither = mCamera.mEnableDither;
			mMonitor.attachCamera(mCamera, mSelectedChannel);
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏处理
			LogUtil.log("landscape");
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏处理
			LogUtil.log("info", "portrait");
		}
	}

	public void onBack(View vView) {
		doFinish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroy = true;
		// Removing message 0 stops the timer from re-posting itself after the screen is gone.
		mHandler.removeMessages(0);
		// Teardown runs in reverse of setup: stream and audio first, then the channel, then the
		// connection and the listener.
		if (mCamera != null) {
			mCamera.stopShow(mSelectedChannel);
			mCamera.stopListening(mSelectedChannel);
			mCamera.stopSpeaking(mSelectedChannel);
			mCamera.stop(mSelectedChannel);
			mCamera.disconnect();
			mCamera.unregisterIOTCListener(this);
		}
		Camera.uninit();
	}

	/**
	 * Elapsed call time in milliseconds, shown before each increment; the third tick displays 2000
	 * ms.
	 */
	private long mSeconds = 0;
	private long mLastNum = 0;
	boolean isNotFirst = false;
	String data;
	/**
	 * Built on the UI thread with no looper argument, so a message sent from the polling thread
	 * still updates mText on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 每秒刷新通话时长
				mText.setText(DateUtils.longToMinStrAndSecond(mSeconds));
				mSeconds += 1000;
				mHandler.sendEmptyMessageDelayed(0, 1000);

				break;
			default:
				break;
			}
		};
	};

	@OnClick({ R.id.switchover, R.id.hang_up,R.id.hands_free})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switchover:
			// The camera is flipped before the request is sent, and sendCommand's callbacks flip
			// it back if the server rejects it.
			camera = camera == 1 ? 2 : 1;
			sendCommand();
			break;
		case R.id.hang_up:
			doFinish();
			break;
		case R.id.hands_free:
			// isHandsFree tracks whether startListening is active and chooses both the audio call
			// and the button icon and label.
			if (isHandsFree) {
				isHandsFree = false;
				mCamera.stopListening(mSelectedChannel);
				
				mHandsfreeBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.mute,0, 0);
				mHandsfreeBtn.setText(R.string.mute);
			
			} else {
				mCamera.startListening(mSelectedChannel);
				
				mHandsfreeBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.mian_ti,0, 0);
				mHandsfreeBtn.setText(R.string.hands_free);
				isHandsFree = true;
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Starts at 2, so the first switch press requests camera 1.
	 */
	int camera = 2;
	private void sendCommand() {
			showProgressDialog(getString(R.string.sending_request));
			data = null;
			// Any failure, or a reply whose code is non-zero, restores the previous camera value.
			// Only code 0 keeps the new value and stores bean.data.
			Request.sendCommand(activity, GlobalParams.instance.car.imei, GlobalParams.instance.user.id, camera, 3, "", new ObjectHttpResponseHandler<ATParams.BaseBean<String>>() {
				@Override
				public void onFailure(int statusCode, String rsp, Throwable throwable) {
					camera = camera == 1 ? 2 : 1;
					closeProgressDialog();
				}

				@Override
				public void onSuccess(ATParams.BaseBean<String> bean) {
					closeProgressDialog();
					if (bean.code == 0) {
						data = bean.data;
						toast(bean.msg);
					}else {
						camera = camera == 1 ? 2 : 1;
						// On rejection, bean.data holds a numeric return code, and RetCode turns
						// it into the message shown.
						bean.msg = RetCode.getCodeMsg(TujunApp.instance, Integer.parseInt(bean.data));
						toast(bean.msg);
					}
						
				}
			});

	}
	@Override
	public void receiveFrameData(Camera pCamera, int channel, Bitmap bitmap) {

	}

	@Override
	public void receiveFrameInfo(Camera pCamera, int channel, long bitRate,
			int frameRate, int i2, int i3, int i4) {
		log(
				"receiveFrame----------Info i = " + channel + "\t i1 = " + frameRate
						+ "\ti2 = " + i2 + "\t i3 = " + i3);
		// The first callback only seeds mLastNum. After that, a frame rate going from 0 to 15 sets
		// isConnectStateChange true, and going from 15 to 0 sets it false.
		if (isNotFirst) {
			if (mLastNum > 0 && frameRate == 0) {
				isConnectStateChange = false;
			} else if (mLastNum == 0 && frameRate > 0) {
				isConnectStateChange = true;
			}
		}
		mLastNum = frameRate;
		isNotFirst = true;
	}

	@Override
	public void receiveSessionInfo(Camera pCamera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera pCamera, int channel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera pCamera, int channel, int avIOCtrlMsgType,
			byte[] data) {

	}

}
