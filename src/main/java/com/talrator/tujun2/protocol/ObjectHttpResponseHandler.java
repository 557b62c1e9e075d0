/*
 * Turns responses from the async HTTP client into typed beans or failure callbacks, with toasts on
 * failure. Each success callback reads the subclass's generic argument by reflection, parses the
 * body with Gson into that type, fills the bean's msg from its code, and calls the one-argument
 * onSuccess. Every failure path ends in the three-argument onFailure after a toast. A body whose
 * code is 405 instead clears auto-login, opens the login screen and ends the process.
 */
package com.talrator.tujun2.protocol;

import android.content.Intent;
import android.widget.Toast;

import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.RetCode;
import com.talrator.tujun2.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fennovel.anbeisi.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对成功的返回结果，自动使用GSON转换成相应的bean。如果要自己处理返回信息的类型，则需要继承此类，并将转换类型改为String
 *
 * @param <BEAN>
 */
public abstract class ObjectHttpResponseHandler<BEAN> extends JsonHttpResponseHandler {

    //请求发回来的数据与实际网络通信成功，但是返回不是正确数据的结果
    public abstract void onFailure(int code, String msg, Throwable throwable);

    //转换完成后的结果
    public abstract void onSuccess(BEAN bean);

    //返回的字符串是正确数据，但是json解析异常
    public final static int JSON_ERROR_CODE = 101;
    //自定义捕捉异常：表示某些自定义操作代码是需要捕捉异常的，防止异常的发生，而具体异常捕捉到后的操作在代码中给出。
    public final static int EXCEPTION_CODE = 102;

    /**
     * Array bodies are only logged, and neither onSuccess(BEAN) nor onFailure is called for them.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        super.onSuccess(statusCode, headers, response);
        if (response != null) {
            LogUtil.log(response.toString());
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        // The generic superclass must be ObjectHttpResponseHandler with a concrete argument, so
        // handlers are direct subclasses such as new ObjectHttpResponseHandler<X>(){}. This runs
        // outside the try, so a failed cast does not become a failure callback.
        Type type = getClass().getGenericSuperclass();
        Type[] trueType = ((ParameterizedType) type).getActualTypeArguments();
        if (response != null) {
            LogUtil.log(response.toString());
        }
        try {
            // Class.toString for String gives exactly this text, so a String-typed handler gets
            // the raw JSON text and skips the 405 check.
            if (trueType[0].toString().equals("class java.lang.String")) {
                //不进行json解析，直接返回整个json字符串
                onSuccess((BEAN) response.toString());
            } else if (new JSONObject(response.toString()).optInt("code") == 405) {
                //防止session过期的措施
                Toast.makeText(TujunApp.instance, R.string.session_overdue, Toast.LENGTH_LONG).show();

                // Auto-login is cleared before the login screen opens. FLAG_ACTIVITY_NEW_TASK is
                // needed because the activity is started from the application context.
                SharedPref.instance.setAutologin(false);
                Intent intent = new Intent(TujunApp.instance, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                TujunApp.instance.startActivity(intent);
                System.exit(0);
            } else {
                // The parsed object is held as BaseBean, so BEAN must extend it, or the cast fails
                // and is reported as EXCEPTION_CODE. msg is then replaced by the text RetCode
                // gives for the bean's code.
                ATParams.BaseBean base = new Gson().fromJson(response.toString(), trueType[0]);
                base.msg = RetCode.getCodeMsg(TujunApp.instance, base.code);
                onSuccess((BEAN) base);
            }
        } catch (JsonParseException e) {
            // This goes through the four-argument onFailure below. Because 101 is not -1, the
            // toast and the final onFailure carry the generic send-failure text, not "json error".
            onFailure(JSON_ERROR_CODE, headers, "json error", null);
            e.printStackTrace();
        } catch (Exception e) {
            onFailure(EXCEPTION_CODE, headers, e.getMessage(), null);
            e.printStackTrace();
        }
    }

    /**
     * A plain-text body is parsed the same way, but with no String shortcut and no 405 check.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        super.onSuccess(statusCode, headers, responseString);
        Type type = getClass().getGenericSuperclass();
        Type[] trueType = ((ParameterizedType) type).getActualTypeArguments();

        LogUtil.log(responseString);
        try {
            Gson gson = new Gson();
            ATParams.BaseBean base = gson.fromJson(responseString, trueType[0]);
            base.msg = RetCode.getCodeMsg(TujunApp.instance, base.code);
            onSuccess((BEAN) base);
        } catch (JsonParseException e) {
            onFailure(JSON_ERROR_CODE, headers, "json error", null);
            e.printStackTrace();
        } catch (Exception e) {
            onFailure(EXCEPTION_CODE, headers, e.getMessage(), null);
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        String emsg = "";
        // emsg is still empty when it is logged, so status 500 with body "err" logs "500err".
        LogUtil.log(emsg + statusCode + responseString);
        // Only status -1 shows the body itself. Every other code shows and forwards the generic
        // send-failure text.
        if (statusCode == -1) {
            emsg = responseString;
            ToastUtil.showToast(TujunApp.instance, responseString);
        } else {
            emsg = TujunApp.instance.getString(R.string.send_failure_and_error_code);
            ToastUtil.showToast(TujunApp.instance, emsg);
        }
        onFailure(statusCode, emsg, throwable);
    }

    /**
     * The JSON error body is only logged. The toast and the forwarded message are always the
     * generic text, with the original status code.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        if (errorResponse != null) {
            LogUtil.log(errorResponse.toString());
        }

        String emsg = TujunApp.instance.getString(R.string.send_failure_and_error_code);
        LogUtil.log(emsg + statusCode);
        ToastUtil.showToast(TujunApp.instance, emsg);
        onFailure(statusCode, emsg, throwable);
    }

    /**
     * Handled the same way as the array variant above, but for object error bodies.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        if (errorResponse != null) {
            LogUtil.log(errorResponse.toString());
        }

        String emsg = TujunApp.instance.getString(R.string.send_failure_and_error_code);
        LogUtil.log(emsg + statusCode);
        ToastUtil.showToast(TujunApp.instance, emsg);
        onFailure(statusCode, emsg, throwable);
    }
}
