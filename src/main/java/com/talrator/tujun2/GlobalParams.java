/*
 * Holds app-wide session state: the user, the car list, the selected car and its state, and the
 * AutoSyncFile instance. setDefCar stores the chosen IMEI in SharedPref and resolves the car by
 * scanning mAllCarList, so the list must be filled before the car can be found.
 */
package com.talrator.tujun2;

import android.content.Context;

import com.talrator.tujun2.action.ATParams;

import java.util.ArrayList;
import java.util.List;

public class GlobalParams {
    public List<ATParams.Car> mAllCarList = new ArrayList<>();
    private String mDefIMEI = "";
    public ATParams.LoginRspData user;  // 当前用户信息
    public ATParams.Car car;            // 当前车辆信息
    public ATParams.CarState carState;  // 当前车辆状态
    // 当前服务端返回码
    public String mRespCode = "";
    public boolean isShowWindow = false;    // 是否显示窗口
    public boolean has_support_rtsp_port = false;
    public boolean has_support_fir_port = false;

    public AutoSyncFile mSync = null;

    /**
     * Set by the constructor, so the most recently constructed GlobalParams is the one reachable
     * here.
     */
    public static GlobalParams instance = null;

    public GlobalParams(Context context){
        instance = this;

        mSync = new AutoSyncFile(context);
    }

    // 设置默认车辆
    public void setDefCar(String imei){
        mDefIMEI = imei;
        // The default car is saved per account, keyed by the current user account from SharedPref.
        SharedPref.instance.setCurUserDefCar(SharedPref.instance.getUserAccount(),imei);
        // Returns null when mAllCarList has no matching IMEI. In that case the SIM is left
        // unchanged.
        car = getDefCar();
        if(car != null) {
            SharedPref.instance.setDefSIM(car.sim);
        }
    }

    public String getDefCarIMEI(){
        return mDefIMEI;
    }

    // 获取默认车辆
    public ATParams.Car getDefCar(){
        // A linear scan that returns the first car whose IMEI matches. An empty list or no match
        // gives null.
        for (int i = 0; i < mAllCarList.size(); i++) {
            if(mAllCarList.get(i).imei.equals(mDefIMEI)){
                return mAllCarList.get(i);
            }
        }
        return null;
    }

    // 根据imei获取车辆
    public ATParams.Car getCarforimei(String imei){
        for (int i = 0; i < mAllCarList.size(); i++) {
            if(mAllCarList.get(i).imei.equals(imei)){
                return mAllCarList.get(i);
            }
        }
        return null;
    }

}
