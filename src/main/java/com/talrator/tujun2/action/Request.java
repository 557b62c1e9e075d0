/*
 * Builds and sends the app's server requests. Each static method fills an ordered list of
 * key/value pairs that starts with ver=1, adds a "method" name and its own fields, and passes the
 * list with the caller's typed handler to HttpUtils as a GET or POST. The parsed reply comes back
 * only through that handler. Account and registration calls name the "/reg" path, while most
 * device, alarm, geozone, track and media calls use the HttpUtils overload that takes no path.
 * getGoogleLocation and getFlowQuery differ from this pattern, and the class keeps no fields, so
 * calls share no state.
 */
package com.talrator.tujun2.action;

import android.content.Context;

import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.modle.FirmwareDownloadItem;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.HttpUtils;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.util.TimeZoneUtil;
import com.talrator.tujun2.util.TwoValues;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Request {

    /**
     * Adds the protocol version pair ver=1. Every method that calls it does so before adding
     * anything else, so "ver" is always the first key sent. To send a different version in all of
     * those requests, change it here.
     */
    private static void appendBaseParams(List<TwoValues<String, String>> params) {
        params.add(new TwoValues<String, String>("ver", "1"));
    }

    /**
     * Logs in against "/reg" with method=login. Besides the credentials it reports the app type, a
     * two-value language code and a time-zone string, so the handler's LoginRspData is filled from
     * the server's reply.
     */
    public static void login(Context ctx, String userAccount, String password,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "login"));
        params.add(new TwoValues<String, String>("account", userAccount));
        params.add(new TwoValues<String, String>("password", password));
        // Sends "zh" or "en" only, as chosen by getLanguage from the context's current locale.
        params.add(new TwoValues<String, String>("language", getLanguage(ctx)));
        params.add(new TwoValues<String, String>("appType", Constant.APP_TYPE));
        // Sends the value from getTimeZone, which passes the device's current zone through
        // TimeZoneUtil.cmp, not the raw zone string.
        params.add(new TwoValues<String, String>("timeZones", getTimeZone()));

        // Sent by POST, like setPassword and resetPassWord, the other calls that carry a password.
        HttpUtils.httpPost(ctx, fun, params, handler);
    }
    
    /**
     * Asks "/reg" about an email address with method registerEmailValid, sending it as a GET under
     * the "email" key. The reply is an untyped BaseBean.
     */
    public static void registerEmailValid(Context ctx, String userAccount,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "registerEmailValid"));
        params.add(new TwoValues<String, String>("email", userAccount));
        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    
    /**
     * Both the method name and the field key are read from string resources through
     * TujunApp.instance rather than ctx, so editing those resources changes the request itself.
     * Unlike getVerifyCode it also sends appType.
     */
    public static void getRegisterVerify(Context ctx,  String phoneNum,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", TujunApp.instance
                .getString(R.string.register_valid)));
        params.add(new TwoValues<String, String>(TujunApp.instance
                .getString(R.string.register_categery), phoneNum));
        params.add(new TwoValues<String, String>("appType", Constant.APP_TYPE));

        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    /**
     * Same "registerValid" method as a literal, with the number under the fixed key "phone" and no
     * appType. It goes to "/reg" by GET.
     */
    public static void getVerifyCode(Context ctx,  String phoneNum,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "registerValid"));
        params.add(new TwoValues<String, String>("phone", phoneNum));

        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    /**
     * Requests an email code from "/reg" with method sendEmailVaidCode and the address under
     * "email", by GET.
     */
    public static void sendEmailVaidCode(Context ctx, String email, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "sendEmailVaidCode"));
        params.add(new TwoValues<String, String>("email", email));
        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    /**
     * Uses the same register_categery resource key as getRegisterVerify for the phone number or
     * email. The method name also comes from a resource, and appType is sent.
     */
    public static void sendEmailOrPhoneVaidCode(Context ctx, String phoneno_email,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", TujunApp.instance
                .getString(R.string.sendEmailOrPhoneVaidCode)));
        params.add(new TwoValues<String, String>(TujunApp.instance
                .getString(R.string.register_categery), phoneno_email));

        params.add(new TwoValues<String, String>("appType", Constant.APP_TYPE));

        HttpUtils.httpGet(ctx, fun, params, handler);
    }

    /**
     * The account value is sent under the key "phone", with method sendSmsVaidCode, by GET to
     * "/reg".
     */
    public static void sendSmsVaidCode(Context ctx, String account,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "sendSmsVaidCode"));
        params.add(new TwoValues<String, String>("phone", account));
        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    /**
     * Starts the forgotten-password flow with method forgetValid. The account again goes under
     * "phone".
     */
    public static void forgetValid(Context ctx, String account,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "forgetValid"));
        params.add(new TwoValues<String, String>("phone", account));
        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    /**
     * Sends the typed code under "validCode" with method registerReview, so the server can check
     * it against the number under "phone".
     */
    public static void checkVerifyCode(Context ctx, String phoneNum,String verify,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "registerReview"));
        params.add(new TwoValues<String, String>("phone", phoneNum));
        params.add(new TwoValues<String, String>("validCode", verify));
        HttpUtils.httpGet(ctx, fun, params, handler);
    }
    
    /**
     * Despite its name this sends method registerPhone, pairing the number with a password by POST
     * to "/reg".
     */
    public static void setPassword(Context ctx, String phoneNum, String passWord,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        String fun = "/reg";
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "registerPhone"));
        params.add(new TwoValues<String, String>("phone", phoneNum));
        params.add(new TwoValues<String, String>("password", passWord));
        HttpUtils.httpPost(ctx, fun, params, handler);
    }
    
    /**
     * Sends method editUser by POST through the no-path HttpUtils overload. No userId is included,
     * only name, address and email.
     */
    public static void setUserInfo(Context ctx, String name, String address, String email,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "editUser"));
        params.add(new TwoValues<String, String>("name", name));
        params.add(new TwoValues<String, String>("address", address));
        params.add(new TwoValues<String, String>("email", email));
        HttpUtils.httpPost(ctx, params, handler);
    }
    
    /**
     * Resets a password on "/reg" with method resetPassword. It carries the number, the new
     * password and the verification code together in one POST.
     */
    public static void resetPassWord(Context ctx, String phoneNum, String password,
            String verifyCode, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        String fun = "/reg";
        params.add(new TwoValues<String, String>("method", "resetPassword"));
        params.add(new TwoValues<String, String>("phone", phoneNum));
        params.add(new TwoValues<String, String>("password", password));
        params.add(new TwoValues<String, String>("validCode", verifyCode));
        HttpUtils.httpPost(ctx, fun, params, handler);
    }

    /**
     * Sends method validateDevice by POST with the userId and the imei of the device being
     * checked.
     */
    public static void validateDevice(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "validateDevice"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Binds a device to a user. carType is sent as "carModels" and carPlate as "plateNum", the
     * same keys that editCarInfo uses.
     */
    public static void addDeviceToUser(Context ctx, String userId, String carType, String carPlate,
            String imei, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "addDeviceToUser"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("carModels", carType));
        params.add(new TwoValues<String, String>("plateNum", carPlate));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Fetches the user's cars with method getCarList. The handler expects the data as a list of
     * ATParams.Car.
     */
    public static void getCarList(Context ctx, String userId,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Car>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getCarList"));
        params.add(new TwoValues<String, String>("userId", userId));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Partial update with method setCarEdit. Only userId and imei are always sent; each other
     * field is left out when null, so the caller can change one field without resending the rest.
     */
    public static void editCarInfo(Context ctx, String userId, String carType, String carPlate,
            String imei, String deviceName, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "setCarEdit"));
        params.add(new TwoValues<String, String>("userId", userId));
        // A null carType leaves the "carModels" key out entirely rather than sending an empty
        // value. carPlate and deviceName are handled the same way.
        if (carType != null) {
            params.add(new TwoValues<String, String>("carModels", carType));
        }
        if (carPlate != null) {
            params.add(new TwoValues<String, String>("plateNum", carPlate));
        }

        // imei is added with no null check, because it identifies which car to edit.
        params.add(new TwoValues<String, String>("imei", imei));

        if (deviceName != null) {
            params.add(new TwoValues<String, String>("deviceName", deviceName));
        }
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Removes a car with method deleteCar, sending both the userId and the imei.
     */
    public static void deleteCar(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "deleteCar"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Sends method unbindDevice with only the imei; no userId is included.
     */
    public static void unbindDevice(Context ctx, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "unbindDevice"));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Fetches details for one device with method getDeviceDetail. The reply is parsed into
     * ATParams.CarInfo.
     */
    public static void getDeviceDetail(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.CarInfo>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getDeviceDetail"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Looks up car brands by GET. fid is optional: when null only "type" is sent, for example
     * fid=null with type="1" yields ver, method, type.
     */
    public static void getCarBrand(Context ctx, String fid, String type,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.CarBrand>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getCarBrand"));
        if (fid != null) {
            params.add(new TwoValues<String, String>("fid", fid));
        }
        params.add(new TwoValues<String, String>("type", type));
        // This is the only device-side lookup here sent by GET through the no-path overload.
        HttpUtils.httpGet(ctx, params, handler);
    }

    /**
     * The server method name is getCarDeviceState. The reply is parsed into ATParams.CarState.
     */
    public static void getCarState(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.CarState>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getCarDeviceState"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Sends a command with method sendDictate. order goes under "type" and para under "val", and
     * the handler receives an Integer result.
     */
    public static void sendCarOrder(Context ctx, String userId, String imei, String order,
            String para, ObjectHttpResponseHandler<ATParams.BaseBean<Integer>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "sendDictate"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("type", order));
        params.add(new TwoValues<String, String>("val", para));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Sends method commandChannel, which forwards a raw command string under the key "commd" with
     * only the imei.
     */
    public static void sendCarPass(Context ctx, String imei, String command,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "commandChannel"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("commd", command));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Sets the car model by sending carMode under "val" with method setCarModel. The reply data is
     * a String.
     */
    public static void setCarModel(Context ctx, String userId, String imei,
            String carMode, ObjectHttpResponseHandler<ATParams.BaseBean<String>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "setCarModel"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("val", carMode));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Reads the user's configuration with method getConfigure. Its reply type, Configure, is what
     * the two editConfigure variants below update.
     */
    public static void getConfigure(Context ctx, String userId,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Configure>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getConfigure"));
        params.add(new TwoValues<String, String>("userId", userId));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Shares the server method "editConfigure" with editSecurityConfigure but sends the
     * notification fields instead of trunk and fortified.
     */
    public static void editConfigure(Context ctx, String userId, String id, String newMsg,
            String shock, String voice, String startTime, String endTime, String dayNight,
            ObjectHttpResponseHandler<ATParams.BaseBean<Integer>> handler) {
        // Parameters map to server keys as follows: newMsg to "message", voice to "sound" and
        // dayNight to "dayall". id identifies the configuration record being edited.
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "editConfigure"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("id", id));
        params.add(new TwoValues<String, String>("message", newMsg));
        params.add(new TwoValues<String, String>("shock", shock));
        params.add(new TwoValues<String, String>("sound", voice));
        params.add(new TwoValues<String, String>("startTime", startTime));
        params.add(new TwoValues<String, String>("endTime", endTime));
        params.add(new TwoValues<String, String>("dayall", dayNight));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Same "editConfigure" method as above, carrying only trunk and fortified along with the ids.
     */
    public static void editSecurityConfigure(Context ctx, String userId, String dataId, String trunk,
            String anbeisFortified, ObjectHttpResponseHandler<ATParams.BaseBean<Integer>> handler) {
        // dataId is sent as "id" and anbeisFortified as "fortified". Keys that editConfigure sends
        // are simply absent from this request.
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "editConfigure"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("id", dataId));
        params.add(new TwoValues<String, String>("trunk", trunk));
        params.add(new TwoValues<String, String>("fortified", anbeisFortified));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * The server method is getOneLevelType. It returns a list of ATParams.AlarmType for the
     * device.
     */
    public static void getAlarmType(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.AlarmType>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getOneLevelType"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Pages through alert records with method getAlertInfo. pageNo and pageSize arrive as strings
     * and are sent unchanged, and alarmType narrows the list under "type".
     */
    public static void getAlarmMsgList(Context ctx, String alarmType, String userId, String imei,
            String pageNo, String pageSize,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.AlarmMsg<ATParams.AlarmInfo>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getAlertInfo"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("pageNo", pageNo));
        params.add(new TwoValues<String, String>("pageSize", pageSize));
        params.add(new TwoValues<String, String>("type", alarmType));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Same "getAlertInfo" request without the "type" key.
     */
    public static void getAlarmAndSimMsgList(Context ctx, String userId, String imei,
            String pageNo, String pageSize,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.AlarmMsg<ATParams.AlarmInfo>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getAlertInfo"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("pageNo", pageNo));
        params.add(new TwoValues<String, String>("pageSize", pageSize));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * The server method is getChild. type is sent under "alarmType" and yields a list of
     * AlarmSettingInfo.
     */
    public static void getAlertSetting(Context ctx, String userId, String imei, String type,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.AlarmSettingInfo>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getChild"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("alarmType", type));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Only two results are possible. A locale whose language code ends in "zh", such as zh_CN,
     * gives "zh"; every other locale, for example fr_FR, falls back to "en".
     */
    private static String getLanguage(Context ctx) {
        String language = "en";
        Locale locale = ctx.getResources().getConfiguration().locale;
        if (locale.getLanguage().endsWith("zh")) {
            language = "zh";
        }
        return language;
    }
    
    /**
     * Returns TimeZoneUtil.cmp applied to the current zone. The raw zone is
     * logged first so that the value actually sent can be compared against it.
     */
    private static String getTimeZone() {
        String timeZone = TimeZoneUtil.getCurrentTimeZone();
        LogUtil.log("timeZone=" + timeZone);
        return TimeZoneUtil.cmp(timeZone);
    }


    /**
     * Sends method alertgetSetting with a setting "type" and its new "val" for one device.
     */
    public static void alertgetSetting(Context ctx, String userId, String imei, String type,
            String val, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "alertgetSetting"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("type", type));
        params.add(new TwoValues<String, String>("val", val));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Integer overload: isOn is turned into text by string concatenation, so 1 is sent as "1" and
     * 0 as "0". The String overload further down sends the same method with the caller's text as
     * given.
     */
    public static void enabledGeozone(Context ctx, String imei, int isOn,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "enabledGeozone"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("enable", "" + isOn));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Saves a geozone with method geozoneSave. The map type, radius, geometry and zone type are
     * all passed as caller-formatted strings with no checks here.
     */
    public static void saveGeoZone(Context ctx, String userId, String imei, String mapType, String radius,
            String geom, String type, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "geozoneSave"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("mapType", mapType));
        params.add(new TwoValues<String, String>("radius", radius));
        params.add(new TwoValues<String, String>("geom", geom));
        params.add(new TwoValues<String, String>("type", type));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Reads a device's saved geozone with method getGeozoneInfo into a GEOBean.
     */
    public static void getGeoZoneInfo(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.GEOBean>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getGeozoneInfo"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * The current position comes back in the same ATParams.Car shape that getCarList returns.
     */
    public static void getLocation(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Car>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getLocation"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Pages through messages with method getMessageInfo. imei is added before userId here, the
     * reverse of most other calls.
     */
    public static void getMessageInfo(Context ctx, String userId, String imei,
            String pageNo, String pageSize,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.MsgInfo<ATParams.MsgRes>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getMessageInfo"));

        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("pageNo", pageNo));
        params.add(new TwoValues<String, String>("pageSize", pageSize));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Asks for the unread message count with method getMsgUnReadCount. It arrives as an Integer.
     */
    public static void getMsgUnReadCount(Context ctx, String userId, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<Integer>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getMsgUnReadCount"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * String overload of enabledGeozone. enable is sent without conversion, so the caller must
     * already pass the form the server expects.
     */
    public static void enabledGeozone(Context ctx, String imei, String enable,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "enabledGeozone"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("enable", enable));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Reads the geozone alarm state for one imei with method getGeozoneAlarmStatus. The reply is
     * an Integer.
     */
    public static void getGeozoneAlarmStatus(Context ctx, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<Integer>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getGeozoneAlarmStatus"));
        params.add(new TwoValues<String, String>("imei", imei));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Requests the trip segments for one day. day is passed through as given.
     */
    public static void segmentByDay(Context ctx, String imei, String day,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Segments>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "segmentByDay"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("day", day));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Same Segments reply as segmentByDay, but bounded by startTime and endTime.
     */
    public static void segmentByTime(Context ctx, String imei, String startTime, String endTime,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Segments>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "segmentByTime"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("startTime", startTime));
        params.add(new TwoValues<String, String>("endTime", endTime));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Returns raw track points between the two times as a list of ATParams.Track, rather than
     * grouped segments.
     */
    public static void trackByTime(Context ctx, String imei, String startTime, String endTime,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Track>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "trackByTime"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("startTime", startTime));
        params.add(new TwoValues<String, String>("endTime", endTime));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Skips the parameter list entirely and gives HttpUtils the caller's full URL as the path with
     * null parameters. The handler receives the body as a String.
     */
    public static void getGoogleLocation(Context ctx, String url,
            ObjectHttpResponseHandler<String> handler) {
        HttpUtils.httpGet(ctx, url, null, handler);
    }

    /**
     * Requests a capture from the device with method sendCommand. type goes out as "camera" and
     * mode as "shootType", and time is passed as "shootTime".
     */
    public static void sendCommand(Context ctx, String imei, String userId, int type, int mode,
            String time,
            ObjectHttpResponseHandler<ATParams.BaseBean<String>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "sendCommand"));
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("imei", imei));
        // The ints are turned into text by concatenation, so camera 2 becomes "2".
        params.add(new TwoValues<String, String>("camera", "" + type));
        params.add(new TwoValues<String, String>("shootType", "" + mode));
        params.add(new TwoValues<String, String>("shootTime", time));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Fetches the outcome of an earlier request, named by id, with method getResult.
     */
    public static void getResult(Context ctx, String imei, String id,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.ResultBean>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getResult"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("id", id));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Pages through stored media with method getFileList. Unlike most paged calls here it takes
     * ints, which are converted to strings below.
     */
    public static void getFileList(Context ctx, String imei, String userId,
            int shootType, int pageNo, int pageSize,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.MsgInfo<ATParams.MediaBean>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "getFileList"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("userId", userId));
        // shootType 1, pageNo 1 and pageSize 20 become "1", "1" and "20".
        params.add(new TwoValues<String, String>("shootType", shootType + ""));
        params.add(new TwoValues<String, String>("pageNo", pageNo + ""));
        params.add(new TwoValues<String, String>("pageSize", pageSize + ""));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Sends a navigation target with method sendNavigation. The coordinates are given as floats.
     */
    public static void sendNavigation(Context ctx, String imei, String userId, float lng, float lat,
            ObjectHttpResponseHandler<ATParams.BaseBean<String>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "sendNavigation"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("userId", userId));
        // Float concatenation uses Java's float-to-text form, so a value of 113.25f is sent as
        // "113.25".
        params.add(new TwoValues<String, String>("lng", lng + ""));
        params.add(new TwoValues<String, String>("lat", lat + ""));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * 分页获取里程数据
     */
    public static void segmentPage(Context ctx, String imei, String pageNo, String pageSize,
            ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Segments>> handler) {
        // Pages through segments with method segmentPage, using the same Segments reply as
        // segmentByDay.
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method",
                "segmentPage"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("pageNo", pageNo));
        params.add(new TwoValues<String, String>("pageSize", pageSize));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Deletes media files with method deleteFiles. ids must not be null, because its length is
     * read.
     */
    public static void deleteFiles(Context ctx, String userId, String imei, String ids,
            String shootType, String camera, ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("userId", userId));
        params.add(new TwoValues<String, String>("method", "deleteFiles"));
        // An empty ids string leaves the "ids" key out, so the server then sees only imei,
        // shootType and camera.
        if (ids.length() > 0) {
            params.add(new TwoValues<String, String>("ids", ids));
        }
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("shootType", shootType));
        params.add(new TwoValues<String, String>("camera", camera));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * The server method is setImeiSime. It pairs the imei with a sim number.
     */
    public static void bundleDeviceSim(Context ctx, String imei, String sim,
            ObjectHttpResponseHandler<ATParams.BaseBean> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "setImeiSime"));
        params.add(new TwoValues<String, String>("imei", imei));
        params.add(new TwoValues<String, String>("sim", sim));
        HttpUtils.httpPost(ctx, params, handler);
    }

    /**
     * Queries data usage for a SIM. Unlike the other calls it goes straight to Constant.FLOW_HOST
     * with its own client, and the handler is called directly when there is no network.
     */
    public static void getFlowQuery(Context ctx, String IccId,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.FlowInfo>>> handler) {
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        // With no network the handler's onFailure is called at once, on the caller's thread, with
        // status -1, no headers and the check_no_network text, and no request is sent.
        if (NetUtil.getNetworkState(ctx) == NetUtil.NETWORK_NONE) {
            handler.onFailure(-1, null, ctx.getString(R.string.check_no_network),
                    new RuntimeException(""));
        } else {
            try {
                // Data-flow query goes to a separate server, not through HttpUtils
                AsyncHttpClient mClient = new AsyncHttpClient();
                // A new client with a cookie store from ctx is created on each call.
                // PersistentCookieStore reloads cookies saved for this app, so earlier cookies are
                // still sent.
                PersistentCookieStore cookieStore = new PersistentCookieStore(ctx);
                mClient.setCookieStore(cookieStore);

                // The SIM number is joined straight onto the query string as simNo, and the
                // request body is null.
                String path = Constant.FLOW_HOST + "/app/queryImeiFlow2?simNo=" + IccId;
                LogUtil.log(path);
                // Allows 20000 ms, that is 20 seconds, before the request times out.
                mClient.setTimeout(20000);
                mClient.post(ctx, path, null, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches firmware version entries for a device with method getDeviceInfoVersion, parsing them
     * as FirmwareDownloadItem.
     */
    public static void getFirwareList(Context context, String imei,
            ObjectHttpResponseHandler<ATParams.BaseBean<List<FirmwareDownloadItem>>> responseHandler) {
        
        List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
        appendBaseParams(params);
        params.add(new TwoValues<String, String>("method", "getDeviceInfoVersion"));
        // The key is the plural "imeis", though a single imei string is passed in.
        params.add(new TwoValues<String, String>("imeis", imei));
        HttpUtils.httpPost(context, params, responseHandler);
    }
}
