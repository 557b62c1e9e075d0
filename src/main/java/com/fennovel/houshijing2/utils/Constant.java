/*
 * Holds app-wide static settings: server hosts, app identifiers, map type, and the tables that
 * build the bottom menu and the fragment list.
 */
package com.fennovel.houshijing2.utils;

import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.houshijing2.R;

public class Constant {
	/**
	 * The host fields are not final, so other code can reassign them at runtime, and readers see
	 * whichever value was set last.
	 */
	public static String API_HOST = "http://www.trackcloud.example/api";
	public static String FLOW_HOST = "http://mall.vendor.example";
	public static String MALL_HOST = "https://mall.shop.example";

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_TYPE = "anbeis";
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * MAP_TYPE is also mutable, unlike the final app identifiers above it.
	 */
	public static String MAP_TYPE = "baidu";
	
	//底部Menu
	public static int[] images = { 
			R.drawable.menu_home,// 首页     
			R.drawable.menu_flow,//标准的值是R.drawable.menu_flow , //流量值获取 
			R.drawable.menu_message,// 消息     
			R.drawable.menu_remote,//远程监控      
			R.drawable.menu_remote_navigation,//远程导航  
			R.drawable.synchronization,// 同步设置   
			R.drawable.menu_pay,// 购买    
			R.drawable.menu_setting// 设置 
	};
	/**
	 * This runs parallel to images: entry i names the menu item whose icon is images[i]. Both hold
	 * eight entries, so a new menu item must be added to both arrays at the same position.
	 */
	public static int[] menuNames = { 
		R.string.indexpage ,
		R.string.flow_ctrl, 
		R.string.msg_center
		,R.string.remote_monitoring
		,R.string.remote_navigation
		,R.string.remote_sync, 
		R.string.mall,
		R.string.setting
		};
	
	/**
	 * This pairs each FragID with a string key. It has nine entries, one more than the menu
	 * arrays, so its indexes do not line up with images or menuNames.
	 */
	public static FrgItem[] items = {
		new FrgItem(FragID.FRG_MAIN_SCREEN,"main_screen"),
		new FrgItem(FragID.FRG_ALARM_WEILAN_SET,"weilan_set"),
		
		new FrgItem(FragID.FRG_ALARM_SCREEN,"alarm_screen"),
		new FrgItem(FragID.FRG_REMOTE_CONTROL,"remote_monitoring"),
		new FrgItem(FragID.FRG_REMOTE_NAVIGATION,"remote_navigation"),
		new FrgItem(FragID.FRG_REMOTE_SYNC,"remote_sync"),
		
		new FrgItem(FragID.FRG_JIMI_MALL,"jimi_mall"),
		new FrgItem(FragID.FRG_MAIN_SETTING,"main_setting"),
		new FrgItem(FragID.FRG_MAIN_ABOUT,"main_about"),
	};
	
	

}
