/*
 * Constant string names for stored user data and Bluetooth settings. USER_PREF groups the user
 * entries, and each SP_ constant names one entry. If a value is changed, data saved under the old
 * string is no longer found through the constant, so the strings must stay stable between
 * releases.
 */
package com.talrator.tujun2.pub;

public class ShareParas {
    public static final String USER_PREF = "user_pref";     //用户信息
    public static final String SP_USER_USERID = "user_userid";      //用户id
    public static final String SP_USER_ACCOUNT = "user_account";    //用户账号
    public static final String SP_USER_PWD = "user_pwd";            //用户密码
    public static final String SP_USER_NAME = "user_name";          //用户显示名字
    public static final String SP_USER_AUTOLOGIN = "user_auto_login";   //是否自动登录

    public static final String SP_BLE_DEF_DEV = "ble_def_dev";              //蓝牙默认设置的设备
    public static final String SP_SETTING_UNLOCK = "setting_unlock";        //蓝牙开门
    public static final String SP_SETTING_TRUNK = "setting_trunk";          //蓝牙开尾箱门
    public static final String SP_DEF_SIM = "def_sim";                      //SIM卡号
    public static final String SP_EXECUTED = "sp_executed";                 //是否第1次进入到应用
}
