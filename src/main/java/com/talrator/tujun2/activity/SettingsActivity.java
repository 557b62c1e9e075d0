/*
 * Hosts the settings screens in one activity: onCreate registers the four screen entries in items,
 * then reads the launching intent to pick the first screen, and addFragment builds the matching
 * fragment and its arguments when a screen is added. The back key is routed by currentFrg: on the
 * alarm settings or security screen it closes the activity, and on the message-type list or detail
 * screen it steps back one level.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.talrator.tujun2.fragment.AlarmMsgTypeDetailSetting;
import com.talrator.tujun2.fragment.AlarmMsgTypeListFragment;
import com.talrator.tujun2.fragment.AlarmSettingFragment;
import com.talrator.tujun2.fragment.SecuritySettingFragment;
import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.TitleBarView;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class SettingsActivity extends TitleBarFragmentActivity {

    /**
     * 键值对 ,用于标记并获取上一个页面的值
     */
    public final static String PAGER = "pager";
    /**
     * 报警时间列表
     */
    public final static int ALARM_MSG_LIST_SETTING = 4;
    /**
     * 安全设置
     */
    public final static int SECURITY_SETTING = 7;

    public static final String ALARM_TYPE = "id";
    
    public static final int ALARM_MSG_TYPE_TO_RECEIVE = 5;

    public static final int ALARM_TYPE_DETAIL_SETTING = 6;

    // 页面索引: 22 安全设置, 17 报警设置, 18 报警消息类型列表, 19 报警详细设置
    public static FrgItem[] items = new FrgItem[] {
            new FrgItem(FragID.FRG_SECURITY_SCREEN, "security_setting"),
            new FrgItem(FragID.FRG_ALARM_SETTING_SCREEN, "alarm_setting"),
            new FrgItem(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN, "alarm_msg_type_receive"),
            new FrgItem(FragID.FRG_ALARM_TYPE_DETAIL_SCREEN, "alarm_type_detail") };
    
    public TitleBarView mTitleBar;

    /**
     * Index of the screen on display, compared with FragID values in onKeyDown to decide where
     * back goes; it starts at -1.
     */
    public int currentFrg = -1;

    /**
     * Entry code from the intent's PAGER extra, -1 when the extra is absent; only 4 and 7 pick a
     * first screen.
     */
    public int currentPager = -1;

    public String alarmType;
    /**
     * Type and name handed to the detail screen; they are read only when that screen's fragment is
     * built, so they must be set before it is added.
     */
    public String detailAlarmType;
    public String detailAlarmName;

    public static final String USERID = "userId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // Registers every screen before getIntentParams runs, because that method may already show
        // one of them.
        for (FrgItem item : items) {
            addFragData(item.index, item.name);
        }
        getIntentParams();
        initView();
    }

    private void getIntentParams() {
        LogUtil.log("getIntentParams");
        Intent intent = getIntent();
        // Example: PAGER = 7 (SECURITY_SETTING) shows the security screen; a missing extra gives
        // -1, neither branch runs, and no screen is chosen here.
        currentPager = intent.getIntExtra(PAGER, -1);
        alarmType = intent.getStringExtra(ALARM_TYPE);
        if (currentPager == ALARM_MSG_LIST_SETTING) {
            showFragment(FragID.FRG_ALARM_SETTING_SCREEN);
        } else if (currentPager == SECURITY_SETTING) {
            showFragment(FragID.FRG_SECURITY_SCREEN);
        }
    }

    private void initView() {
        mTitleBar = (TitleBarView) findViewById(R.id.titlebar);
    }
    
    @Override
    protected void addFragment(final FrgItem frg) {
        // Each case adds its fragment into fragmentRoot on top of what is already there, with both
        // the tag and the back-stack entry named after the item; the single transaction is
        // committed at the end, even for an unknown index, which commits an empty transaction.
        FragmentTransaction ft = getFmgr().beginTransaction();
        switch (frg.index) {

        // 安全设置
        case FragID.FRG_SECURITY_SCREEN:
            SecuritySettingFragment security = new SecuritySettingFragment();
            Bundle bundle = new Bundle();
            // Passed so the fragment can tell which entry opened it.
            bundle.putInt(PAGER, SECURITY_SETTING);
            security.setArguments(bundle);
            ft.add(R.id.fragmentRoot, security, frg.name);
            ft.addToBackStack(frg.name);
            break;

        // 报警设置
        case FragID.FRG_ALARM_SETTING_SCREEN:
            AlarmSettingFragment alarmSetting = new AlarmSettingFragment();
         // 传入键值对作为标记进行灵活处理
            Bundle args = new Bundle();
            args.putInt(PAGER, ALARM_MSG_LIST_SETTING);
            alarmSetting.setArguments(args);
            ft.add(R.id.fragmentRoot, alarmSetting, frg.name);
            ft.addToBackStack(frg.name);
            break;
         // 报警消息类型列表
        case FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN:
            // This screen is given no arguments, unlike the other three.
            AlarmMsgTypeListFragment alarmReceive = new AlarmMsgTypeListFragment();
            ft.add(R.id.fragmentRoot, alarmReceive, frg.name);
            ft.addToBackStack(frg.name);
            break;
            
         // 报警详细设置
        case FragID.FRG_ALARM_TYPE_DETAIL_SCREEN:
        	// Arguments carry the current detailAlarmType and detailAlarmName; if those fields are
        	// still null, the fragment receives null values.
        	AlarmMsgTypeDetailSetting detailSetting = new AlarmMsgTypeDetailSetting();
            Bundle bundler = new Bundle();
            bundler.putString("type", detailAlarmType);
            bundler.putString("name", detailAlarmName);
            detailSetting.setArguments(bundler);
            ft.add(R.id.fragmentRoot, detailSetting, frg.name);
            ft.addToBackStack(frg.name);
            break;

        default:
            break;
        }
        ft.commit();
    }

    @Override
    public void getPreFragment() {
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Keys other than back skip all branches and go straight to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(currentFrg == FragID.FRG_ALARM_SETTING_SCREEN) {
                finish();
            } else if (currentFrg == FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN) {
            	//返回到设置报警项
            	showFragment(FragID.FRG_ALARM_SETTING_SCREEN);
            } else if (currentFrg == FragID.FRG_ALARM_TYPE_DETAIL_SCREEN) {
            	//返回到报警消息类型列表
            	showFragment(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN);
            } else if (currentFrg == FragID.FRG_SECURITY_SCREEN) {
                finish();
            }
        }
        // The default handling runs for every key, including back after finish or showFragment
        // above.
        return super.onKeyDown(keyCode,event);
    }
}
