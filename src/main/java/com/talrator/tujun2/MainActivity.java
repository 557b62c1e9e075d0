/*
 * Runs the app's main screen: a drag-open side menu whose rows open content fragments or separate
 * activities, plus the login and vehicle setup that those pages depend on. onCreate registers the
 * fragment table, builds the views, shows the start page picked by the intent's type extra, then
 * reuses the logged-in user, logs in again from saved credentials, or sends the user to the login
 * screen. A successful login leads to getCarList, which fills the shared car list, resolves the
 * default car, refreshes the start page and sets push tags. Back presses close the menu, unwind
 * the back stack toward the main page, and finish only after a second press.
 */
package com.talrator.tujun2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AccountActivity;
import com.talrator.tujun2.activity.FlowQueryActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.activity.RechargeActivity;
import com.talrator.tujun2.activity.RemoteNavigationActivity;
import com.talrator.tujun2.adapter.LeftMenuAdapter;
import com.talrator.tujun2.fragment.AboutFragment;
import com.talrator.tujun2.fragment.AlarmMsgFragment;
import com.talrator.tujun2.fragment.AlarmMsgListFragment;
import com.talrator.tujun2.fragment.FenceAlerFragment;
import com.talrator.tujun2.fragment.FtpSelectDirFragment;
import com.talrator.tujun2.fragment.LoginFragment;
import com.talrator.tujun2.fragment.PhotosFragment;
import com.talrator.tujun2.fragment.RecordMapFragment;
import com.talrator.tujun2.fragment.RemoteControlFragment;
import com.talrator.tujun2.fragment.RemoteVideoFragment;
import com.talrator.tujun2.fragment.SettingFragment;
import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.pub.FragID;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.DragLayout;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends TitleBarFragmentActivity implements
View.OnClickListener,TagAliasCallback {

	/**
	 * Fragment table shared by menu and back handling: a menu row's position indexes this array,
	 * and items[0].name is the tag onBackPressed looks up as the root page.
	 */
	public static FrgItem[] items = Constant.items;

	public DragLayout dl;

	public LeftMenuAdapter mAdapter;

	public TitleBarView mTitleBar;

	private TextView tv_setting;
	private ListView menuListView;
	private TextView tvName;

	/**
	 * Receives the alarm broadcast registered in onCreate; onDestroy unregisters it.
	 */
	private MyReceiver receiver = null;

	/**
	 * Page requested by the launching intent: 0 shows the main page, 1 the message center;
	 * onNewIntent also handles 2 for remote sync.
	 */
	private int type;
	/**
	 * True during the two-second window after the first exit press; a second press inside it
	 * finishes the activity.
	 */
	private boolean bQuit = false;
	AlarmMsgListFragment mAlarm = new AlarmMsgListFragment();
	public boolean isAutoLogin = false;
	/**
	 * Set to true when the remote-sync menu row is tapped.
	 */
	public boolean isClickMenu = false;
	public boolean firstSucc = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The default of 0 means a plain launch without the extra shows the main page.
		type = getIntent().getIntExtra("type", 0);

		// The update check runs only when the login screen flagged an automatic login.
		if (LoginFragment.isAutoLogin) {// 自动登陆
			UmengUpdateAgent.setUpdateCheckConfig(false);
			UpdateConfig.setDebug(false);
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
		}
		// Marks the app as running; onDestroy sets it back to false.
		TujunApp.instance.setRuning(true);

		// Registers each table entry by index and fragment class name before any page is shown;
		// SettingFragment is added only for the baidu map build.
		for (FrgItem item : items) {
			addFragData(item.index, item.name);
		}
		if (Constant.MAP_TYPE.equalsIgnoreCase("baidu")) {
			addFragData(FragID.FRG_MAIN_SETTING, SettingFragment.class.getName());
		}

		// initView creates the name label that setName later writes, and registerReceiver starts
		// listening for alarm broadcasts.
		initDragLayout();
		initView();
		registerReceiver();
		switch (type) {
		case 0:
			showFragment(FragID.FRG_MAIN_SCREEN);
			break;
		case 1:// 消息中心
			showFragment(FragID.FRG_ALARM_SCREEN);
			break;

		default:
			break;
		}

		// With no user in memory, auto-login needs the saved flag plus a non-empty account and
		// password; if any is missing the user goes to the login screen, where toLoginActivity
		// clears the flag.
		if (GlobalParams.instance.user == null) {
			if (SharedPref.instance.isAutologin()) {
				boolean autoLogin = true;
				String account = SharedPref.instance.getUserAccount();
				String pass = SharedPref.instance.getUserPwd();
				if (account == null || account.equals("")) {
					autoLogin = false;
				}

				if (pass == null || pass.equals("")) {
					autoLogin = false;
				}

				if (autoLogin) {
					login(account, pass);
				} else {
					toLoginActivity(); // 去登陆界面
				}

			} else {
				toLoginActivity(); // 去登陆界面
			}
		} else {
			// A user is already in memory, so only the car list is reloaded.
			GlobalParams.instance.isShowWindow = true;
			getCarList();// 获取车列表
		}

	}

	/**
	 * Handles a launch delivered to this existing activity. For the message center it closes the
	 * menu, then calls onBackPressed until the top back-stack entry is named in getList() or the
	 * stack is empty, and shows the alarm list. Example: entries X, P, Q with only X listed pops
	 * Q, then P, and stops at X.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		log("onNewIntent");
		type = intent.getIntExtra("type", 0);
		switch (type) {
		case 1:// 消息中心
			dl.close();

			boolean isEnd=false;
			while(getFmgr().getBackStackEntryCount() > 0 && !isEnd) {
				String name = getFmgr().getBackStackEntryAt(getFmgr().getBackStackEntryCount()-1).getName();
				for (FrgItem s : getList()) {
					if (s.name.equals(name)) {
						isEnd=true;
						break;
					}
				}
				if (!isEnd) {
					onBackPressed();
				}
			}
			showFragment(FragID.FRG_ALARM_SCREEN);

			break;
		case 2:
			showFragment(FragID.FRG_REMOTE_SYNC);
			break;
		default:
			break;
		}

	}

	/**
	 * Leaves out the super call, so the fragment manager's state is not written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存状态
	}

	/**
	 * Called after the car list and default car are set: calls onHiddenChanged(false) on the page
	 * chosen by type so it reloads with the new data. Type 1 also raises the alarm list's unread
	 * flag first. The page must already be added under its table name.
	 */
	private void loadingFragment() {
		for (FrgItem vFrgItem : items) {
			if (type == 0 && vFrgItem.index == FragID.FRG_MAIN_SCREEN) {
				Fragment vf = getFmgr().findFragmentByTag(vFrgItem.name);
				vf.onHiddenChanged(false);
				break;
			} else if (type == 1 && vFrgItem.index == FragID.FRG_ALARM_SCREEN) {
				// 点击消息中心
				AlarmMsgListFragment.isUnreadAlarm = true;
				Fragment vf = getFmgr().findFragmentByTag(vFrgItem.name);
				vf.onHiddenChanged(false);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a non-cancelable progress dialog and posts the credentials. On code 0 with data it
	 * stores the user globally, saves id, account and password with auto-login on, then loads cars
	 * and sets the name. Any other code toasts the server message and, like a network failure,
	 * leads to the login screen.
	 */
	private void login(final String account, final String pass) {

		showProgressDialog(getString(R.string.logining), false);

		Request.login(this, account, pass,
				new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>>() {

					@Override
					public void onSuccess(
							ATParams.BaseBean<ATParams.LoginRspData> vAtRsp2) {
						closeProgressDialog();

						if (vAtRsp2.code == 0 && vAtRsp2.data != null) {
							GlobalParams.instance.user = vAtRsp2.data;
							GlobalParams.instance.isShowWindow = true;

							SharedPref.instance.setAutologin(true);
							SharedPref.instance.setUserLogin(
									GlobalParams.instance.user.id, account,
									pass);
							toast(getString(R.string.login_successful));
							getCarList();// 获取车列表

							setName();
						} else {
							toast(vAtRsp2.msg);
							toLoginActivity();// 去登陆界面

						}
					}

					@Override
					public void onFailure(int statusCode, String rsp,
							Throwable e) {
						closeProgressDialog();
						toLoginActivity();// 去登陆界面

					}
				});

	}

	/**
	 * Needs GlobalParams.instance.user to be set. On code 0 a null list becomes an empty one so
	 * later size checks work, the default car is resolved, and with no default car the login
	 * activity opens with in_tag 1 for result 100; otherwise the start page reloads. Push tags are
	 * set in both cases; a failure only closes the dialog.
	 */
	private void getCarList() {

		showProgressDialog(getString(R.string.init_data));
		Request.getCarList(this, GlobalParams.instance.user.id,
				new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Car>>>() {

					@Override
					public void onSuccess(
							ATParams.BaseBean<List<ATParams.Car>> vAtRsp2) {
						closeProgressDialog();

						if (vAtRsp2.code == 0) {
							GlobalParams.instance.mAllCarList = vAtRsp2.data != null ? vAtRsp2.data : new ArrayList<ATParams.Car>();
							checkDefCar();

							if ("".equals(GlobalParams.instance.getDefCarIMEI())) {
								Intent vIntent = new Intent(MainActivity.this,
										LoginActivity.class);
								vIntent.putExtra("in_tag", 1);
								startActivityForResult(vIntent, 100);
							} else {
								loadingFragment();// 加载根小面
							}
							setJPushParams();
						} else {
							toast(vAtRsp2.msg);

						}

					}

					@Override
					public void onFailure(int statusCode, String rsp,
							Throwable e) {
						closeProgressDialog();
					}
				});

	}
	
	/**
	 * Turns the car IMEIs into push tags in list order; the linked set keeps that order and drops
	 * duplicates. Push is resumed if it was stopped, then the tags are sent, with the outcome
	 * delivered to gotResult.
	 */
	private void setJPushParams(){
		Set<String> tagSet = new LinkedHashSet<String>();
		if (GlobalParams.instance.mAllCarList == null || GlobalParams.instance.mAllCarList.isEmpty()) {
			LogUtil.log("car list is null");
			return;
		}
        int size = GlobalParams.instance.mAllCarList.size();
        int TAGS_LENGTH_MAX = 1000;// 标签总长度上限
        int tagslength = 0;
       
        for (int i=0; i<size; i++) {
        	String imei = GlobalParams.instance.mAllCarList.get(i).imei;
        	// Length is added before the check, so the IMEI that crosses 1000 and every one after
        	// it are dropped. With 15-character IMEIs, 66 fit (990) and the 67th would reach 1005.
        	tagslength = tagslength + imei.length();
        	if (tagslength > TAGS_LENGTH_MAX) {// 过长则丢弃
        		break;
        	}
            tagSet.add(imei);
        }
        if (JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.resumePush(getApplicationContext());
        }
        JPushInterface.setTags(getApplicationContext(), tagSet, this);
	}

	/**
	 * Check whether default vehicle is still included in car list.<br>
	 * If not, reset the default car to the first car's IMEI.
	 */
	private void checkDefCar() {
		// An empty string here is what getCarList and hasImei read as no default car. Example:
		// saved default A with list [B, C] is not found, so B becomes the default.
		if (GlobalParams.instance.mAllCarList.size() == 0) {
			GlobalParams.instance.setDefCar("");
		} else {
			// The saved default is kept per account, keyed by the account string.
			GlobalParams.instance.setDefCar(SharedPref.instance
					.getCurUserDefCar(SharedPref.instance.getUserAccount()));// 取默认车IMEI

			if (GlobalParams.instance.getDefCarIMEI().equals("")) // 默认车IMEI为空
			{
				GlobalParams.instance.setDefCar(GlobalParams.instance.mAllCarList.get(0).imei);// IMEI赋值
			} else {

				boolean bHave = false;
				for (int i = 0; i < GlobalParams.instance.mAllCarList.size(); i++) // 在车列表中寻找默认车IMEI，如果找到，跳出，
				{
					if (GlobalParams.instance.mAllCarList.get(i).imei
							.equals(GlobalParams.instance.getDefCarIMEI())) {
						bHave = true;
						break;
					}
				}

				if (!bHave) // 未找到默认IMEI
				{
					GlobalParams.instance.setDefCar(GlobalParams.instance.mAllCarList
							.get(0).imei);
				}
			}
		}
	}

	/**
	 * Jump to login activity.<br>
	 * Cancel auto login simultaneously.
	 */
	private void toLoginActivity() {
		// Clearing auto-login first keeps the next onCreate of this activity from logging in again
		// with the same credentials.
		SharedPref.instance.setAutologin(false);
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, LoginActivity.class);
		startActivity(intent); // 去登陆界面
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Menu rows and the name label are refreshed each time the activity returns to the front.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		setName();
	}

	/**
	 * Leaves the label unchanged while no user or name is known.
	 */
	private void setName() {
		if (GlobalParams.instance.user != null
				&& GlobalParams.instance.user.name != null) {
			tvName.setText(GlobalParams.instance.user.name);
		}
	}

	/**
	 * 初始化dragLayout
	 */
	private void initDragLayout() {
		dl = (DragLayout) findViewById(R.id.dl);
		// Opening the menu redraws its rows so the red-dot flags held in AlarmMsgFragment are
		// current.
		dl.setDragListener(new DragLayout.DragListener() {

			@Override
			public void onOpen() {
				mAdapter.notifyDataSetChanged(); // 更新数据
			}

			@Override
			public void onDrag(float percent) {
			}

			@Override
			public void onClose() {
			}

		});
	}

	private void initView() {
		mTitleBar = (TitleBarView) findViewById(R.id.titlebar);

		receiver = new MyReceiver();
		menuListView = (ListView) findViewById(R.id.lv_menu_list);
		mAdapter = new LeftMenuAdapter(this);
		menuListView.setAdapter(mAdapter);
		menuListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Every row needs a default car; without one the login activity opens with
						// in_tag 1 for result 100 and the tap goes no further.
						if (!hasImei(position, items.length)) {
							return;
						}

						hideMsgCenterRedPoint(position);

						if(items[position].index == FragID.FRG_REMOTE_SYNC){//远程同步
							isClickMenu=true;
						}
						// In the baidu build row 1 is a flow query rather than a fragment: with no
						// saved SIM the login activity opens with add_tag sim, otherwise
						// FlowQueryActivity opens for the default car. Other builds fall through
						// to the normal handling below.
						switch (position) {
						case 1:
							if (Constant.MAP_TYPE.equalsIgnoreCase("baidu")) {
								if (SharedPref.instance.getDefSIM() == null
										|| SharedPref.instance.getDefSIM()
												.equalsIgnoreCase("")) {
									Intent vIntent = new Intent(
											MainActivity.this,
											LoginActivity.class);
									vIntent.putExtra("in_tag", 1);
									vIntent.putExtra("imei",
											GlobalParams.instance
													.getDefCarIMEI());
									vIntent.putExtra("add_tag", "sim");// simcard
									startActivityForResult(vIntent, 100);
									return;
								} else {
									Bundle vBundle = putTitle(getString(R.string.flow_ctrl));
									vBundle.putString("imei",
											GlobalParams.instance
													.getDefCarIMEI());
									startActivity(FlowQueryActivity.class,
											vBundle);
									return;
								}

							}
							break;
						}

						// Remote navigation and recharge open activities; every other row shows
						// its fragment and adds a back-stack entry named after it, which
						// onBackPressed and onNewIntent later match by name.
						if(items[position].index == FragID.FRG_REMOTE_NAVIGATION){//远程导航
							startActivity(RemoteNavigationActivity.class);
						}
						else if(items[position].index == FragID.FRG_JIMI_MALL){//自动充值
							startActivity(RechargeActivity.class);
							
						}else{
							FrgItem frgItem = items[position];
							showFragment(frgItem.index);
							FragmentTransaction ft = getFmgr().beginTransaction();
							ft.addToBackStack(frgItem.name);
							ft.commit();
							dl.close(true);// 关闭隐藏的
						}

					}

				});
		mTitleBar.setLeftBtnImage(R.drawable.new_main_setting);

		mTitleBar.setLeftBtnClickListener(this);
		mTitleBar.setTitleText(getResources().getString(R.string.indexpage));

		ImageView headImageView = (ImageView) findViewById(R.id.head_image);
		headImageView.setOnClickListener(this);

		tvName = (TextView) findViewById(R.id.tv_name);
		setName();

	}

	/**
	 * The head image closes the menu and opens the account screen; the title bar's left button
	 * redraws the menu rows and opens the menu.
	 */
	@Override
	public void onClick(View v) {
		// 开启一个事务
		FragmentTransaction ft = getFmgr().beginTransaction();

		switch (v.getId()) {
		case R.id.head_image:// 头像
			dl.close(true);// 关闭隐藏的
			Intent intent = new Intent(MainActivity.this, AccountActivity.class);
			startActivity(intent);
			break;
		case R.id.imgbtn_left:// 左边按钮
			mAdapter.notifyDataSetChanged(); // 更新
			dl.open(true);
			break;

		default:
			break;
		}

	}

	/**
	 * Creates the fragment for an index, gives a title bundle to the pages that take one, and adds
	 * it to fragmentRoot tagged with the item's name, the tag every lookup in this class searches
	 * by. An index with no case commits an empty transaction.
	 */
	@Override
	protected void addFragment(FrgItem frag) {
		FragmentTransaction ft = getFmgr().beginTransaction();

		switch (frag.index) {
		case FragID.FRG_MAIN_SCREEN:// 仪表盘（地图）

			RecordMapFragment main = new RecordMapFragment();
			ft.add(R.id.fragmentRoot, main, frag.name);
			break;
		case FragID.FRG_REMOTE_VIDEO:// 远程视频

			RemoteVideoFragment remoteVideo = new RemoteVideoFragment();
			remoteVideo.setArguments(remoteVideo
					.putTitle(getString(R.string.remote_video)));
			ft.add(R.id.fragmentRoot, remoteVideo, frag.name);
			break;
		case FragID.FRG_MAIN_ABOUT:// 关于我们

			AboutFragment about = new AboutFragment();
			ft.add(R.id.fragmentRoot, about, frag.name);
			break;
		case FragID.FRG_REMOTE_PHOTOGRAPH:// 图片中心
			PhotosFragment photos = new PhotosFragment();
			ft.add(R.id.fragmentRoot, photos, frag.name);
			break;

		case FragID.FRG_ALARM_WEILAN_SET: // 电子围栏
			FenceAlerFragment fence = new FenceAlerFragment();
			fence.setArguments(fence.putTitle(getString(R.string.fence_alarm)));
			ft.add(R.id.fragmentRoot, fence, frag.name);
			break;

		case FragID.FRG_MAIN_SETTING:// setting

			SettingFragment setting = new SettingFragment();
			ft.add(R.id.fragmentRoot, setting, frag.name);
			break;
		case FragID.FRG_REMOTE_SYNC:// Ftp下载
			FtpSelectDirFragment ftpSelectDir = new FtpSelectDirFragment();
			ftpSelectDir.setArguments(ftpSelectDir
					.putTitle(getString(R.string.remote_sync)));
			ft.add(R.id.fragmentRoot, ftpSelectDir, frag.name);
			break;
		case FragID.FRG_ALARM_SCREEN:// 消息中心
			AlarmMsgListFragment alarmList = new AlarmMsgListFragment();
			Bundle b = putTitle(getString(R.string.msg_center));
			b.putInt("pager", 2);// 切换页
			b.putString("id", "geozone");
			alarmList.setArguments(b);

			ft.add(R.id.fragmentRoot, alarmList, frag.name);
			break;
		case FragID.FRG_REMOTE_CONTROL:// 远程 控制

			RemoteControlFragment remote = new RemoteControlFragment();
			ft.add(R.id.fragmentRoot, remote, frag.name);
			break;

		default:

			break;
		}
		ft.commit();
	}

	/**
	 * Returns false and starts the login activity with in_tag 1 for result 100 when there is no
	 * default car; the two arguments are not read.
	 */
	private boolean hasImei(int position, int length) {
		boolean suc = true;
		if ("".equals(GlobalParams.instance.getDefCarIMEI())) {
			Intent vIntent = new Intent(MainActivity.this, LoginActivity.class);
			vIntent.putExtra("in_tag", 1);
			startActivityForResult(vIntent, 100);
			suc = false;
		}
		return suc;
	}

	/**
	 * Menu position 4 clears the message-center red-dot flag and redraws the menu.
	 */
	private void hideMsgCenterRedPoint(int position) {
		if (position == 4) {
			AlarmMsgFragment.typeMsgCenter = false;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the three alarm-type red-dot flags, then redraws the menu so the dots disappear.
	 */
	public void hideAlarmMsgRedPoint() {
		AlarmMsgFragment.typeObd = false;
		AlarmMsgFragment.typeFence = false;
		AlarmMsgFragment.typeOther = false;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void getPreFragment() {
		super.getPreFragment();
	}

	/**
	 * The first press shows a tip and arms bQuit; a Runnable posted on the main thread disarms it
	 * after 2000 ms. A second press within that window finishes the activity.
	 */
	private void exitapp() {
		if (!bQuit) {
			bQuit = true;
			toast(R.string.exit_tips);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					bQuit = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}

	/**
	 * Order matters: an open menu only closes; a root page that is missing or visible sends the
	 * press to the exit check; otherwise the back stack is unwound. A top entry named in getList()
	 * shows the main page without popping; any other is popped and the new top page gets
	 * onHiddenChanged(false) so it refreshes. With an empty stack the main page is shown.
	 */
	@Override
	public void onBackPressed() {
		if (dl.getStatus() == DragLayout.Status.Open) {
			dl.close(true);
		} else if (getFmgr().findFragmentByTag(items[0].name) == null) {
			exitapp();
			return;
		} else if (!getFmgr().findFragmentByTag(items[0].name)
			.isVisible()) 
		{
			if (getFmgr().getBackStackEntryCount() != 0) {
				String name = getFmgr()
						.getBackStackEntryAt(getFmgr().getBackStackEntryCount() - 1)
						.getName();

				for (FrgItem s : getList()) {
					if (s.name.equals(name)) {
						showFragment(FragID.FRG_MAIN_SCREEN);
						return;
					}
				}
				getFmgr().popBackStackImmediate();
				if (getFmgr().getBackStackEntryCount() == 0) {
					// The popped page was the only entry: the screen it was opened from shows again.
					for (FrgItem s : getList()) {
						Fragment shown = getFmgr().findFragmentByTag(s.name);
						if (shown != null && shown.isVisible()) {
							shown.onHiddenChanged(false);
						}
					}
					return;
				}
				// The entry now on top names the page that becomes visible again, so it is told it
				// is shown.
				Fragment vf = getFmgr().findFragmentByTag(
						getFmgr()
								.getBackStackEntryAt(
										getFmgr().getBackStackEntryCount() - 1)
								.getName());
				vf.onHiddenChanged(false);
			} else {
				showFragment(FragID.FRG_MAIN_SCREEN);
			}
		} else {
			exitapp();
		}
	}

	@Override
	public void onDestroy() {
		// Clears the running flag, stops the alarm receiver and cancels all of this app's
		// notifications before the base teardown.
		TujunApp.instance.setRuning(false);
		unregisterReceiver();
		clearNotify();
		super.onDestroy();
	}

	private void clearNotify() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		nm.cancelAll();
	}

	/**
	 * Only the alarm action is listened for.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.talrator.tujun2.jpush.ALARM_ACTION");
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);

	}

	private void unregisterReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any alarm broadcast redraws the menu so its red dots follow the current flags.
			if (intent.getAction().equals("com.talrator.tujun2.jpush.ALARM_ACTION")) {

				String statue = intent.getStringExtra("type");
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Receives the outcome of the setTags call made in setJPushParams.
	 */
	@Override
	public void gotResult(int code, String arg1, Set<String> arg2) {
		
		//处理JPush消息tag设置回调
		
	}

}
