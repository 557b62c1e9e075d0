/*
 * Wraps one private SharedPreferences file holding login credentials, the auto-login flag, a
 * default car per account, the unlock and trunk settings, the default BLE device and the default
 * SIM. The constructor publishes itself as the static instance and opens the file through
 * TujunApp.instance, so it has to run after the app object exists and before any caller reads
 * SharedPref.instance. Every setter writes with a synchronous commit; getters fall back to an
 * empty string, false, or 1 for the two int settings.
 */
package com.talrator.tujun2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.talrator.tujun2.pub.ShareParas;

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
	/**
	 * Static handle set by the constructor; null until an object is made, and each later
	 * construction replaces it.
	 */
	public static SharedPref instance;
	public static SharedPreferences mShpr;
	
	public SharedPref() {
		instance = this;
		mShpr = TujunApp.instance.getSharedPreferences(ShareParas.USER_PREF, Context.MODE_PRIVATE);
	}
	
	public boolean isExecute(){
		return mShpr.getBoolean(ShareParas.SP_EXECUTED, false);
	}
	
	public void setExecute(boolean bExe){
		Editor editor = mShpr.edit();
		editor.putBoolean(ShareParas.SP_EXECUTED, bExe);
		editor.commit();
	}
	
	/*********************************登录用法***************************************************/
	
	
	public void setUserLogin(String userID, String account, String pwd) {
		// User id, account and password are written in one commit, so they are saved together.
		Editor editor = mShpr.edit();
		editor.putString(ShareParas.SP_USER_USERID, userID);
		editor.putString(ShareParas.SP_USER_ACCOUNT, account);
		editor.putString(ShareParas.SP_USER_PWD, pwd);
		editor.commit();
	}
	
	public void setUserPwd(String pwd) {
		Editor editor = mShpr.edit();
		editor.putString(ShareParas.SP_USER_PWD, pwd);
		editor.commit();
	}
	
	public String getUserUserID() {
		return mShpr.getString(ShareParas.SP_USER_USERID, "");
	}
	
	// 是否自动登陆
	public boolean isAutologin() {
		return mShpr.getBoolean(ShareParas.SP_USER_AUTOLOGIN, false);
	}

	// 自动登陆设置
	public void setAutologin(boolean value) {
		// MainActivity turns this on after a successful login and off when it sends the user to
		// the login screen.
		mShpr.edit().putBoolean(ShareParas.SP_USER_AUTOLOGIN, value).commit();
	}
	/*********************************登录用法***************************************************/
	// 用户名
	public void setUserName(String name) {
		mShpr.edit().putString(ShareParas.SP_USER_NAME, name).commit();
	}
	// 用户名
	public String getUserName() {
		return mShpr.getString(ShareParas.SP_USER_NAME, "");
	}

	// 账号
	public String getUserAccount() {
		return mShpr.getString(ShareParas.SP_USER_ACCOUNT, "");
	}

	// 获取密码
	public String getUserPwd() {
		return mShpr.getString(ShareParas.SP_USER_PWD, "");
	}
	
	/*********************************用户默认选择车辆 用法***************************************************/
	
	// 默认车
	public void setCurUserDefCar(String account, String imei) {
		// The account string itself is the key, so each account keeps its own default car IMEI.
		Editor editor = mShpr.edit();
		editor.putString(account, imei);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when the account has no saved car, which checkDefCar treats as no
	 * default.
	 */
	public String getCurUserDefCar(String account) {
		return mShpr.getString(account, "");
	}
	
	/*********************************用户默认选择车辆 用法***************************************************/
	
	///////////////////////setting unlock/////////////////////////
	
	public void setSettingUNLOCK(int val) {
		Editor editor = mShpr.edit();
		editor.putInt(ShareParas.SP_SETTING_UNLOCK, val);
		editor.commit();
	}
	
	public int getSettingUNLOCK() {
		// Returns 1 until a value is saved; the trunk setting below works the same way.
		return mShpr.getInt(ShareParas.SP_SETTING_UNLOCK, 1);
	}
	
	///////////////////////setting trunk/////////////////////////
	
	public void setSettingTRUNK(int val) {
		Editor editor = mShpr.edit();
		editor.putInt(ShareParas.SP_SETTING_TRUNK, val);
		editor.commit();
	}
	
	public int getSettingTRUNK() {
		return mShpr.getInt(ShareParas.SP_SETTING_TRUNK, 1);
	}
	
	/////////////////////////BLE////////////////////////////////
	
	public void setBleDefDev(String mac) {
		Editor editor = mShpr.edit();
		editor.putString(ShareParas.SP_BLE_DEF_DEV, mac);
		editor.commit();
	}
	
	public String getBleDefDev() {
		return mShpr.getString(ShareParas.SP_BLE_DEF_DEV, "");
	}
	
	public void setDefSIM(String sim) {
		Editor editor = mShpr.edit();
		editor.putString(ShareParas.SP_DEF_SIM, sim);
		editor.commit();
	}
	
	public String getDefSIM() {
		// Empty when no SIM is saved; MainActivity treats empty or null as missing and asks for
		// one.
		return mShpr.getString(ShareParas.SP_DEF_SIM, "");
	}
	
}
