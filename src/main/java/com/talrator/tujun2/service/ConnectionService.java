package com.talrator.tujun2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talrator.tujun2.TujunApp;
import com.lanlevio.api.UCSService;

/**
 * Shared service holding the login to the video-call (UCS) service. OnlineVideoActivity starts it
 * and logs in through connectionService(...), which hands the login to the call SDK; the SDK
 * broadcasts the outcome as "com.lanlevio.tcp_login_client_response" with int extras result
 * (0 = logged in) and reason.
 */
public class ConnectionService extends Service {
    private static final String TAG = "ConnectionService";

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
     * Logs in client clientNbr under the account. context may be null: the running service, or
     * else the application, is used. handler is not used; the result comes as the broadcast.
     */
    public static void connectionService(Context context, Handler handler, String accountSid, String authToken,
                                         String clientNbr, String clientPwd) {
        Log.d(TAG, "login client " + clientNbr);
        Context ctx = context != null ? context : sService != null ? sService : TujunApp.instance;
        UCSService.connect(ctx, accountSid, authToken, clientNbr, clientPwd);
    }
}
