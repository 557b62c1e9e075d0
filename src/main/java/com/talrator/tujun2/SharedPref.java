package com.talrator.tujun2;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Global setting parameters are saved to SharedPreferences.
 *
 * Save data in key-value pairs. <br>
 * It is saved in shared_prefs/user_pref.xml.
 *
 * @see android.content.SharedPreferences
 *
 */
public class SharedPref {
	public static SharedPref instance;
	public static SharedPreferences mShpr;
	
	public SharedPref() {
		instance = this;
		mShpr = TujunApp.instance.getSharedPreferences("user_pref", 0);
	}
	
	public boolean isExecute(){
		return mShpr.getBoolean("sp_executed", false);
	}
	
	public void setExecute(boolean bExe){
		Editor editor = mShpr.edit();
		editor.putBoolean("sp_executed", bExe);
		editor.commit();
	}
	
	/*********************************登录用法***************************************************/
	
	
	public void setUserLogin(String userID, String account, String pwd) {
		Editor editor = mShpr.edit();
		editor.putString("user_userid", userID);
		editor.putString("user_account", account);
		editor.putString("user_pwd", pwd);
		editor.commit();
	}
	
	public void setUserPwd(String pwd) {
		Editor editor = mShpr.edit();
		editor.putString("user_pwd", pwd);
		editor.commit();
	}
	
	public String getUserUserID() {
		return mShpr.getString("user_userid", "");
	}
	
	// 是否自动登陆
	public boolean isAutologin() {
		return mShpr.getBoolean("user_auto_login", false);
	}

	// 自动登陆设置
	public void setAutologin(boolean value) {
		mShpr.edit().putBoolean("user_auto_login", value).commit();
	}
	/*********************************登录用法***************************************************/
	// 用户名
	public void setUserName(String name) {
		mShpr.edit().putString("user_name", name).commit();
	}
	// 用户名
	public String getUserName() {
		return mShpr.getString("user_name", "");
	}

	// 账号
	public String getUserAccount() {
		return mShpr.getString("user_account", "");
	}

	// 获取密码
	public String getUserPwd() {
		return mShpr.getString("user_pwd", "");
	}
	
	/*********************************用户默认选择车辆 用法***************************************************/
	
	// 默认车
	public void setCurUserDefCar(String account, String imei) {
		Editor editor = mShpr.edit();
		editor.putString(account, imei);
		editor.commit();
	}
	
	public String getCurUserDefCar(String account) {
		return mShpr.getString(account, "");
	}
	
	/*********************************用户默认选择车辆 用法***************************************************/
	
	///////////////////////setting unlock/////////////////////////
	
	public void setSettingUNLOCK(int val) {
		Editor editor = mShpr.edit();
		editor.putInt("setting_unlock", val);
		editor.commit();
	}
	
	public int getSettingUNLOCK() {
		return mShpr.getInt("setting_unlock", 1);
	}
	
	///////////////////////setting trunk/////////////////////////
	
	public void setSettingTRUNK(int val) {
		Editor editor = mShpr.edit();
		editor.putInt("setting_trunk", val);
		editor.commit();
	}
	
	public int getSettingTRUNK() {
		return mShpr.getInt("setting_trunk", 1);
	}
	
	/////////////////////////BLE////////////////////////////////
	
	public void setBleDefDev(String mac) {
		Editor editor = mShpr.edit();
		editor.putString("ble_def_dev", mac);
		editor.commit();
	}
	
	public String getBleDefDev() {
		return mShpr.getString("ble_def_dev", "");
	}
	
	public void setDefSIM(String sim) {
		Editor editor = mShpr.edit();
		editor.putString("def_sim", sim);
		editor.commit();
	}
	
	public String getDefSIM() {
		return mShpr.getString("def_sim", "");
	}
	
}
