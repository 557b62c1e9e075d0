/*
 * Runs a video call to the car's client number through UCSCall, with ConnectionService handling
 * login. onCreate starts the service and registers br for dial state, answer, call time, network
 * quality, headset and login-response broadcasts. It also sizes the remote view and starts an
 * accelerometer listener. It then either logs in or, if isLogin is already true, broadcasts a
 * successful login response to itself, so both paths dial from the same receiver branch. mHandler
 * refreshes (message 0) or closes (message 1) all cameras one second after the events that post to
 * it.
 */
package com.talrator.tujun2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.action.UIDfineAction;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.service.ConnectionService;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.util.RetCode;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lanlevio.api.CallType;
import com.lanlevio.api.RotateType;
import com.lanlevio.api.UCSCall;
import com.lanlevio.api.UCSCameraType;

@ContentView(R.layout.online_video_activity)
public class OnlineVideoActivity extends BaseActivity {

    @ViewInject(R.id.switchover)
    Button mSwitchBtn;

    @ViewInject(R.id.mian_ti)
    Button mMianTiBtn;

    @ViewInject(R.id.hang_up)
    Button mHangUpBtn;

    @ViewInject(R.id.text)
    TextView text;

    @ViewInject(R.id.remot)
    LinearLayout remot;

    @ViewInject(R.id.location)
    LinearLayout location;

    /**
     * Static, so it outlives this activity instance. Once a login succeeds, later openings skip
     * the ConnectionService login.
     */
    public static boolean isLogin = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //公用Service连接云之讯
        startService(new Intent(this, ConnectionService.class));

            IntentFilter ift = new IntentFilter();
            ift.addAction("com.lanlevio.dial.state");
            ift.addAction("com.lanlevio.answer");
            ift.addAction("com.lanlevio.call_time");
            ift.addAction("com.lanlevio.network.state");
            ift.addAction("com.lanlevio.tcp_login_client_response");
            ift.addAction(Intent.ACTION_HEADSET_PLUG);
            // Registered before the self-sent login response in onCreate, so br receives that
            // broadcast; onDestroy unregisters it.
            registerReceiver(br,ift);

        initView();

        monitorRoation();

        // Called after initView has set the remote container's height, with the remote and local
        // containers the call video is drawn into.
        UCSCall.initCameraConfig(this,remot,location);

        if (!isLogin) {
            showProgressDialog(getString(R.string.connecting));
            ConnectionService.connectionService(null, null, "YOUR_ACCOUNT_SID","YOUR_AUTH_TOKEN",
                    GlobalParams.instance.user.clientNbr,GlobalParams.instance.user.clientPwd);
        }else {
            // A result of 0 matches the success test in br, which reads "result" with a default of
            // 1.
            sendBroadcast(new Intent("com.lanlevio.tcp_login_client_response").putExtra("result", 0));
        }

        if (NetUtil.getNetworkState(this) != NetUtil.NETWORK_WIFI) {
            toast(R.string.no_wifi);
        }
    }

    private void initView() {

        if (GlobalParams.instance.car.camNumber == null ||
                GlobalParams.instance.car.camNumber.equals("null") ||
                GlobalParams.instance.car.camNumber.length() == 0 ||
                Integer.parseInt(GlobalParams.instance.car.camNumber) < 2) {
            mSwitchBtn.setEnabled(false);
        }

        RelativeLayout.LayoutParams vLayoutParams = (RelativeLayout.LayoutParams) remot.getLayoutParams();
        // The height is a 16:9 box from the screen width using integer division; a width of 1080
        // gives 1080*9/16 = 607.
        vLayoutParams.height = TujunApp.screenWidth * 9 / 16;
        remot.setLayoutParams(vLayoutParams);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏处理
            LogUtil.log("landscape");
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏处理
            LogUtil.log("info", "portrait");
        }
    }

    public void onBack(View vView) {
        doFinish();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to the screen queues a refresh of all cameras one second later.
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued with a one-second delay, so closing all cameras runs after onDestroy has
        // returned.
        mHandler.sendEmptyMessageDelayed(1, 1000);
        UCSCall.stopRinging();
        UCSCall.stopCallRinging();
        UCSCall.hangUp("");
        unregisterReceiver(br);
        // mSensorManager and lsn are set by monitorRoation during onCreate.
        mSensorManager.unregisterListener(lsn);

    }

    String data;

    @OnClick({R.id.switchover, R.id.hang_up, R.id.mian_ti})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switchover:
                camera = camera == 1 ? 2 : 1;
                sendCommand();

                break;
            case R.id.hang_up:
                doFinish();
                break;
            case R.id.mian_ti:

                // The speaker state is read from UCSCall itself rather than from a field, so the
                // button follows the real audio route.
                if (UCSCall.isSpeakerphoneOn()) {
                    UCSCall.setSpeakerphone(false);
                    mMianTiBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mute, 0, 0);
                    mMianTiBtn.setText(R.string.mute);
                } else {
                    UCSCall.setSpeakerphone(true);
                    mMianTiBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mian_ti, 0, 0);
                    mMianTiBtn.setText(R.string.hands_free);
                }
                break;
            default:
                break;
        }
    }

    int camera = 2;

    /**
     * Same switching rule as the button: code 0 keeps the flipped camera, and any failure or
     * non-zero code flips it back.
     */
    private void sendCommand() {
        showProgressDialog(getString(R.string.sending_request));
        data = null;
        Request.sendCommand(activity, GlobalParams.instance.car.imei, GlobalParams.instance.user.id,
                camera, 3, "", new ObjectHttpResponseHandler<ATParams.BaseBean<String>>() {
                    @Override
                    public void onFailure(int statusCode, String rsp, Throwable throwable) {
                        camera = camera == 1 ? 2 : 1;
                        closeProgressDialog();
                    }

                    @Override
                    public void onSuccess(ATParams.BaseBean<String> bean) {
                        closeProgressDialog();
                        if (bean.code == 0) {
                            data = bean.data;
                            toast(bean.msg);
                        } else {
                            camera = camera == 1 ? 2 : 1;
                            // bean.data carries a numeric return code here, and parseInt turns it
                            // into the key RetCode looks up.
                            bean.msg = RetCode.getCodeMsg(TujunApp.instance, Integer.parseInt(bean.data));
                            toast(bean.msg);
                        }

                    }
                });
    }

    private SensorManager mSensorManager;
    private Sensor sensor;
    private SensorEventListener lsn;

    private void monitorRoation() {
        //获取SensorManager实例
        mSensorManager = (SensorManager) getSystemService(this.SENSOR_SERVICE);
        //设置传感器监视类别
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //创建事件监视器
        lsn = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent e) {
                // DATA_X, DATA_Y and DATA_Z index the acceleration axes in m/s²; 5 is about half
                // of gravity, so each branch needs the device clearly tilted that way.
                float x = e.values[SensorManager.DATA_X];
                float y = e.values[SensorManager.DATA_Y];
                float z = e.values[SensorManager.DATA_Z];

                // The title shows the readings truncated to whole numbers.
                setTitle("x=" + (int) x + ",y=" + (int) y + ",z=" + (int) z);

                RelativeLayout.LayoutParams vLayoutParams = (RelativeLayout.LayoutParams) remot.getLayoutParams();
                // 根据重力方向判断屏幕朝向
                if (y > 5) {
                    UCSCall.videoSetSendReciveRotation(0, 0);

                    vLayoutParams.height = TujunApp.screenWidth * 9 / 16;
                    remot.setLayoutParams(vLayoutParams);
                } else if (x > 5) {//向左旋转手机
                    UCSCall.videoSetSendReciveRotation(90, 90);

                    vLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    vLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    remot.setLayoutParams(vLayoutParams);
                } else if (x < -5) {//向右旋转手机
                    UCSCall.videoSetSendReciveRotation(270, 270);

                    vLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    vLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    remot.setLayoutParams(vLayoutParams);
                } else if (y < -5) {//倒转手机180度

                    UCSCall.videoSetSendReciveRotation(180, 180);

                    vLayoutParams.height = TujunApp.screenWidth * 9 / 16;
                    remot.setLayoutParams(vLayoutParams);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        //注册事件监视器
        mSensorManager.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME);

    }


    //云之讯usc
    //视频通话监听广播
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lanlevio.dial.state")) {
                int state = intent.getIntExtra("state", 0);
                // This state code triggers a local camera refresh. The on-screen text is set only
                // for states listed as keys in UIDfineAction.dialState.
                if (state == 300247) {
                    UCSCall.refreshCamera(UCSCameraType.LOCALCAMERA);
                }
                if (UIDfineAction.dialState.keySet().contains(state)) {
                    text.setText(UIDfineAction.dialState.get(state));
                }

                // For these four state codes, ringing stops and the activity finishes after a
                // one-second delay.
                if (state == 300213 || state == 300225 || state == 300226 || state == 300248) {
                    UCSCall.stopCallRinging();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();

                        }
                    }, 1000);
                }
                // Every dial-state broadcast, including the ones that finish the screen, schedules
                // a refresh of all cameras one second later.
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (intent.getAction().equals("com.lanlevio.answer")) {
                // Once answered, the speaker is turned on, both ringing sounds stop, and both
                // video containers become visible before the delayed refresh.
                UCSCall.setSpeakerphone(true);
                UCSCall.stopCallRinging();
                UCSCall.stopRinging();
                remot.setVisibility(View.VISIBLE);
                location.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (intent.getAction().equals("com.lanlevio.call_time")) {
                String timer = intent.getStringExtra("timer");
                text.setText(timer);
            } else if (intent.getAction().equals("com.lanlevio.network.state")) {
                int intExtra = intent.getIntExtra("state", 0);
                // Quality values 0, 1 and 2 map to text; any other value leaves the current text
                // as it is.
                switch (intExtra) {
                    case 0:
                        text.setText(R.string.network_in_general);
                        break;
                    case 1:
                        text.setText(R.string.network_good);
                        break;
                    case 2:
                        text.setText(R.string.network_poor_quality);
                        break;
                    default:
                        break;
                }

            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

            } else if (intent.getAction().equals("com.lanlevio.tcp_login_client_response")) {  //TCP登录反馈
                closeProgressDialog();
                // The default of 1 makes a response without a "result" extra count as a failure.
                if (intent.getIntExtra("result", 1) == 0) {
                    isLogin = true;
                    toast(getString(R.string.connect_success));
                    // After a successful login, the local camera device is switched and closed,
                    // then a VIDEO call is dialled to the car's client number.
                    UCSCall.switchCameraDevice(0, RotateType.DEFAULT);
                    UCSCall.closeCamera(UCSCameraType.LOCALCAMERA);
                    log("Call:" + GlobalParams.instance.car.clientNbr);
                    UCSCall.dial(OnlineVideoActivity.this, CallType.VIDEO, GlobalParams.instance.car.clientNbr);
                } else {
                    // A failed login shows its reason code, with 1 if none is given, and closes
                    // the screen.
                    toast(getString(R.string.connect_fail) + "：" + intent.getIntExtra("reason", 1));
                    doFinish();
                }
            }
        }
    };

    /**
     * Created on the UI thread. Message 0 refreshes and message 1 closes all cameras; any other
     * message is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    UCSCall.refreshCamera(UCSCameraType.ALL);
                    break;
                case 1:
                    UCSCall.closeCamera(UCSCameraType.ALL);
                    break;
            }
        }
    };
}
