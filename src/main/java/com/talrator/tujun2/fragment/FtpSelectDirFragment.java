/*
 * Connects the phone to the car device's Wi-Fi access point, checks that the device's FTP server
 * accepts a login, and then lets the user open image or video lists or the firmware upgrade
 * screen. Each time the fragment is shown, connectWifi runs. It either asks the shared sync object
 * to join the access point, or it sends a remote "WIFI,ON" command and retries every three seconds
 * through mHandler for up to one minute. When the sync object reports the UDP reply, notify stores
 * the FTP address and ports, and isConnect tries a login on a worker thread. The worker posts the
 * result back to mHandler. isConnectSuc gates the media, upgrade and reconnect actions and is
 * reset whenever the fragment is hidden.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.AutoSyncFile;
import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.FirmwareUpgradeActivity;
import com.talrator.tujun2.ap.WifiUtils;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.ftp.FTPManager2;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.RetCode;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import it.sauronsoftware.ftp4j.FTPClient;

import java.util.Calendar;

public class FtpSelectDirFragment extends BaseFragment implements View.OnClickListener,AutoSyncFile.IAutoSyncFileCallback {
	/**
	 * Broadcast action that registReceiver subscribes to and MyReceiver matches against.
	 */
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	/**
	 * Set in onAttach only when the host is a MainActivity; the fragment manager, left button, and
	 * receiver registration all go through it.
	 */
	MainActivity mainActivity = null;

	@ViewInject(R.id.btn_image)
	Button mBtImage;
	@ViewInject(R.id.btn_vedio)
	Button mBtVedio;
	@ViewInject(R.id.btn_music)
	Button mBtMusic;
	@ViewInject(R.id.btn_updata)
	Button mUpdata;
	@ViewInject(R.id.connect_state_iv)
	ImageView mConnectStateIv;
	@ViewInject(R.id.connect_state_tv)
	TextView mConnectStateTv;

	/**
	 * True once the remote "WIFI,ON" command has been accepted, so later retries in connectWifi go
	 * straight to the delayed retry instead of sending the command again.
	 */
	private boolean isOpenWifi = false;
	/**
	 * Written by the isConnect worker thread and read on the main thread; true only after the last
	 * FTP login check succeeded.
	 */
	private boolean isConnectSuc;
	MyReceiver myReceiver;

	private FTPManager2 mFtpManager = FTPManager2.getInstance();

	/**
	 * Message codes for mHandler: TIME_OUT gives up on connectAp, CONNECT_REQULST carries the FTP
	 * check result, and CONNECTWIFI_AGIN drives the retry loop.
	 */
	private final int TIME_OUT = 1;
	private final int CONNECT_REQULST = 2;
	private final int CONNECTWIFI_AGIN = 3;
	private Thread mThread;

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the fragment, and
	 * every UI change below runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_OUT:
				// Posted 60 s after connectAp; when the FTP check has not succeeded by then, the
				// sync is cancelled and the user is told it timed out.
				if (!isConnectSuc) {
					closeProgressDialog();
					GlobalParams.instance.mSync.cancel();
					toast(R.string.ftp_conn_timeout_tips);
				}
				break;
			case CONNECT_REQULST:
				closeProgressDialog();
				// arg1 is 1 when isConnect logged in and 0 when it did not.
				if (msg.arg1 > 0) {
					mConnectStateIv.setImageResource(R.drawable.wifi_icon);
					mConnectStateTv.setText(R.string.is_connected);
				} else {
					mConnectStateIv.setImageResource(R.drawable.connect_broken);
					mConnectStateTv.setText(R.string.not_connected);
					toast(R.string.connect_fail);
				}
				break;
			case CONNECTWIFI_AGIN:
				Calendar c = Calendar.getInstance();
				mNowTimes = c.getTimeInMillis();
				// mBeforeTimes is set when a connect attempt starts, so the window is 60 000 ms.
				// For example, 45 000 ms elapsed retries connectWifi, and 61 000 ms stops with an
				// error toast.
				if (mNowTimes - mBeforeTimes <= 1 * 60 * 1000) {
					connectWifi();
				} else {
					closeProgressDialog();
					toast(getString(R.string.dialog_open_wifi_erro));
				}
				break;
			}
		};
	};
	/**
	 * Current and starting timestamps of the one-minute Wi-Fi retry window.
	 */
	private long mNowTimes;
	private long mBeforeTimes;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainActivity) {
			mainActivity = (MainActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 打开wifi
		WifiUtils.getInstance(getActivity()).OpenWifi();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ftp_select_dir_fragment, null);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		GlobalParams.instance.mSync.setCallback(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {// 显示时调用
			titleBarModle.setRightText(null);
			titleBarModle.setLeftBtnImage(R.drawable.new_main_setting);
			titleBarModle.setLeftBtnClickListener(this);
			// Hiding always clears isConnectSuc, so a re-show starts a new connection with a fresh
			// window; otherwise only the FTP login is checked again.
			if (!isConnectSuc) {
				Calendar c = Calendar.getInstance();
				mBeforeTimes = c.getTimeInMillis();
				connectWifi();
			} else {
				isConnect();
			}
		} else {
			// On hide, all connection state is torn down: the receiver is unregistered, both flags
			// and the status view are reset, and the pending timeout is dropped.
			if (GlobalParams.instance.mSync.checkWifiApEnable()) {
				GlobalParams.instance.mSync.cancel();
			}
			if (myReceiver != null) {
				mainActivity.unregisterReceiver(myReceiver);
				myReceiver = null;
			}
			isConnectSuc = false;
			isOpenWifi = false;
			mConnectStateIv.setImageResource(R.drawable.connect_broken);
			mConnectStateTv.setText(R.string.not_connected);
			WifiUtils.getInstance(getActivity()).startScan();
			mHandler.removeMessages(TIME_OUT);
		}
	}

	/**
	 * Opens and scans Wi-Fi before each attempt, so the sync object sees a current scan result.
	 */
	private void connectWifi() {
		WifiUtils.getInstance(getActivity()).OpenWifi();
		WifiUtils.getInstance(getActivity()).startScan();
		// When the sync object accepts starting for the default car IMEI, it joins the access
		// point with a 60 s timeout; otherwise the car is first asked remotely to turn its Wi-Fi
		// on.
		if (GlobalParams.instance.mSync.startSyncForAp(GlobalParams.instance
				.getDefCarIMEI())) {
			showProgressDialog(getString(R.string.connecting));
			GlobalParams.instance.mSync
					.connectAp(GlobalParams.instance.getDefCarIMEI());
			sendMessageDelayed(mHandler, TIME_OUT, 1000 * 60);
		} else {
			if (!isOpenWifi) {
				showProgressDialog(R.string.dialog_open_wifi, true);
				Request.sendCarPass(getActivity(),
						GlobalParams.instance.car.imei, "WIFI,ON",
						new ObjectHttpResponseHandler<ATParams.BaseBean>() {
							@Override
							public void onSuccess(ATParams.BaseBean baseBean) {
								// Code 0 means the command was accepted; otherwise data holds an
								// error code string that RetCode turns into the text shown.
								if (baseBean.code == 0) {
									isOpenWifi = true;
									connectWifiAgin();
								} else {
									isOpenWifi = false;
									closeProgressDialog();
									baseBean.msg = RetCode
											.getCodeMsg(
													TujunApp.instance,
													Integer.parseInt((String) baseBean.data));
									toast(baseBean.msg);
								}
							}

							@Override
							public void onFailure(int statusCode, String rsp,
									Throwable throwable) {
								isOpenWifi = false;
								closeProgressDialog();
								toast(R.string.dialog_open_wifi_erro);
							}
						});

			} else {
				connectWifiAgin();
			}
		}

	}

	/**
	 * Sleeps 3 s on a new thread, then posts CONNECTWIFI_AGIN only if the fragment is still added
	 * and visible; hiding the fragment therefore ends the retry loop.
	 */
	private void connectWifiAgin() {
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					if (isAdded() && !isHidden()) {// 当前是显示着的
						Message message = new Message();
						message.what = CONNECTWIFI_AGIN;
						mHandler.sendMessage(message);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops any sync still running when the fragment is destroyed, with the pending timeout,
		// the retry and the connectivity receiver, which would otherwise outlive it.
		GlobalParams.instance.mSync.cancel();
		mHandler.removeCallbacksAndMessages(null);
		if (myReceiver != null) {
			mainActivity.unregisterReceiver(myReceiver);
			myReceiver = null;
		}
		closeProgressDialog();
	}

	private void initView() {
		// Runs the same show path as a later unhide, which starts the first connection attempt.
		onHiddenChanged(false);
		// Hides the upgrade button when Constant.MAP_TYPE equals "google", ignoring case.
		if (Constant.MAP_TYPE.equalsIgnoreCase("google")) {
			mUpdata.setVisibility(View.GONE);
		}
	}

	@OnClick({ R.id.btn_image, R.id.btn_vedio, R.id.btn_music, R.id.btn_updata,
			R.id.connect_state_rl, R.id.connect_state_tv, R.id.imgbtn_left })
	@Override
	public void onClick(View v) {
		// A transaction is begun for every click, but only the image and video branches commit it.
		FragmentTransaction ft = mainActivity.getFmgr().beginTransaction();
		switch (v.getId()) {
		case R.id.btn_image:	// 查看图片
			if (!isConnectSuc) {
				toast(R.string.not_connected);
				break;
			}
			MediaSyncFragment vMediaSyncFragment = new MediaSyncFragment();
			// The fragment's own arguments Bundle is passed on rather than copied, so its "type"
			// entry (1 image, 2 video) is overwritten on each click.
			Bundle vBundle = getArguments();
			vBundle.putInt("type", 1);
			vMediaSyncFragment.setArguments(vBundle);
			// The tag and the back stack entry name are the same string, class name plus type, so
			// back stack names can be used to find the fragment.
			ft.add(R.id.fragmentRoot, vMediaSyncFragment,
					vMediaSyncFragment.getClass().getName() + "1");
			ft.addToBackStack(vMediaSyncFragment.getClass().getName() + "1");
			ft.commit();
			break;
		case R.id.btn_vedio:	// 查看视频
			if (!isConnectSuc) {
				toast(R.string.not_connected);
				break;
			}
			MediaSyncFragment vMediaSyncFragment2 = new MediaSyncFragment();
			Bundle vBundle2 = getArguments();
			vBundle2.putInt("type", 2);
			vMediaSyncFragment2.setArguments(vBundle2);
			ft.add(R.id.fragmentRoot, vMediaSyncFragment2,
					vMediaSyncFragment2.getClass().getName() + "2");
			ft.addToBackStack(vMediaSyncFragment2.getClass().getName() + "2");
			ft.commit();
			break;
		case R.id.btn_music:
			break;
		case R.id.btn_updata:	// 固件升级
			if (!isConnectSuc) {
				toast(R.string.not_connected);
				break;
			}

			// Firmware upgrade additionally needs GlobalParams.has_support_fir_port.
			if (!GlobalParams.instance.has_support_fir_port) {
				toast(R.string.not_support);
				break;
			}

			Class<FirmwareUpgradeActivity> c = FirmwareUpgradeActivity.class;

			Bundle vB = putTitle(getString(R.string.system_update));
			startActivity(c, vB);

			break;
		case R.id.connect_state_rl:	// WIFI连接状态
			// Tapping the status area retries only while disconnected and restarts the one-minute
			// window.
			if (!isConnectSuc) {
				showProgressDialog(getString(R.string.connecting));
				Calendar c2 = Calendar.getInstance();
				mBeforeTimes = c2.getTimeInMillis();
				connectWifi();
			}
			break;
		case R.id.imgbtn_left:
			mainActivity.dl.open(true);
			break;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void notify(Message msg) {
		if (isDetached()) {
			return;
		}
		switch (msg.what) {
		case AutoSyncFile.AUTO_SYNC_ERROR: {
			String tips = (String) msg.obj;
			if (null != tips) {
				toast(app.getString(R.string.syn_file_error) + tips);
				log("tips =" + tips);
			}
		}
			break;
		// The ports arrive as strings and must parse as integers; they are stored in static
		// FTPManager2 fields before isConnect uses them.
		case AutoSyncFile.UDP_COMM_READ: {
			Bundle bu = (Bundle) msg.obj;
			FTPManager2.SERVER = bu.getString("ip");
			FTPManager2.PORT = Integer.parseInt(bu.getString("port"));
			FTPManager2.RTSP_PORT = Integer
					.parseInt(bu.getString("rtsp_port"));
			FTPManager2.FIRPORT = Integer.parseInt(bu.getString("fir_port"));
			log("UDP success");
			isConnect();
			// The connectivity receiver is registered only after this message, and unregistered
			// when the fragment is hidden or destroyed.
			registReceiver();
		}
			break;
		}
	}

	private void registReceiver() {
		// Returning early keeps repeated UDP replies from registering a second receiver.
		if (myReceiver != null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		filter.setPriority(1000);
		myReceiver = new MyReceiver();
		mainActivity.registerReceiver(myReceiver, filter);
	}

	/**
	 * 连接ftp
	 */
	private void isConnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Logs in and immediately logs out, so this is only a reachability check; the
				// result reaches the UI through CONNECT_REQULST.
				FTPClient vFTPClient = mFtpManager.getFtpClient();
				Message vMsg = new Message();
				vMsg.what = CONNECT_REQULST;
				if (loginFTP(vFTPClient)) {
					vMsg.arg1 = 1;
					isConnectSuc = true;
					logOutFTP(vFTPClient);
				} else {
					vMsg.arg1 = 0;
					isConnectSuc = false;
				}
				mHandler.sendMessage(vMsg);
			}
		}).start();
	}

	/**
	 * Connects, then logs in; on either failure it logs out before returning false.
	 */
	private boolean loginFTP(FTPClient client) {
		if (!FTPManager2.connectFtp(client)) {
			logOutFTP(client);
			return false;
		}
		if (!mFtpManager.loginFtp(client)) {
			logOutFTP(client);
			return false;
		}
		return true;
	}

	private void logOutFTP(FTPClient client) {
		// Logout errors are printed and swallowed, so a failed logout never changes the result.
		try {
			mFtpManager.logout(client);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			log("PfDataTransReceiver receive action " + action);
			if (TextUtils.equals(action, CONNECTIVITY_CHANGE_ACTION)) {
				// On a connectivity change, the FTP check is repeated only while connected; a
				// failure sets isConnectSuc false and shows the broken state.
				if (isConnectSuc) {
					log("网络变化了");
					isConnect();
				}
			}
		}

	}
}
