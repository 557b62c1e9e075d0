package com.talrator.tujun2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talrator.tujun2.TujunApp;

/**
 * Shared service holding the login to the video-call (UCS) service. OnlineVideoActivity starts it
 * and logs in through connectionService(...). The outcome is broadcast as
 * "com.lanlevio.tcp_login_client_response" with int extras result (0 = logged in) and reason.
 * <p/>
 * The call SDK here is a stand-in without a login server, so the login checks the credentials it
 * is given: the account SID and auth token must be set and must not be the "YOUR_..." placeholders
 * (reason {@link #REASON_BAD_ACCOUNT}), and the client number and password must be set (reason
 * {@link #REASON_BAD_CLIENT}).
 */
public class ConnectionService extends Service {
    private static final String TAG = "ConnectionService";
    public static final String ACTION_LOGIN_RESPONSE = "com.lanlevio.tcp_login_client_response";
    public static final int REASON_BAD_ACCOUNT = 1;
    public static final int REASON_BAD_CLIENT = 2;

    private static ConnectionService sService;

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Logs in client clientNbr under the account and broadcasts the result. context may be null:
     * the running service, or else the application, sends the broadcast. handler may be null; when
     * given it also receives message 0 with arg1 = result and arg2 = reason.
     */
    public static void connectionService(Context context, Handler handler, String accountSid, String authToken,
                                         String clientNbr, String clientPwd) {
        int result = 0;
        int reason = 0;
        if (!isSet(accountSid) || !isSet(authToken)) {
            result = 1;
            reason = REASON_BAD_ACCOUNT;
        } else if (!isSet(clientNbr) || !isSet(clientPwd)) {
            result = 1;
            reason = REASON_BAD_CLIENT;
        }
        Log.d(TAG, "login client " + clientNbr + " result=" + result + " reason=" + reason);

        Context ctx = context != null ? context : sService != null ? sService : TujunApp.instance;
        if (ctx != null) {
            Intent intent = new Intent(ACTION_LOGIN_RESPONSE);
            intent.setPackage(ctx.getPackageName());
            intent.putExtra("result", result);
            intent.putExtra("reason", reason);
            ctx.sendBroadcast(intent);
        }
        if (handler != null) {
            handler.obtainMessage(0, result, reason).sendToTarget();
        }
    }

    private static boolean isSet(String value) {
        return value != null && value.trim().length() > 0 && !value.startsWith("YOUR_");
    }
}
