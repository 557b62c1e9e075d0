/*
 * Exercises the car's remote video features through a signed-in account with one car: the video
 * call screen, the live chat screen and the offline case. remoteVideoPage sets the car's status
 * and two cameras on the server record before MainActivity opens. It waits for that car to become
 * the current one, opens menu item 3 and presses its video button, and every test starts from
 * there. Time is advanced with ShadowLooper so call timers read exact seconds, and camera switches
 * are checked both in the sendCommand request and on the car record.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.action.UIDfineAction;
import com.talrator.tujun2.activity.OnlineChatActivity;
import com.talrator.tujun2.activity.OnlineVideoActivity;
import com.talrator.tujun2.service.ConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private static final String IMEI = "356000000000082";
    private Cloud cloud;
    private JsonObject car;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        // isLogin is static and survives between tests, so it is reset before each one; the later
        // check that it becomes true then reflects this test only.
        OnlineVideoActivity.isLogin = false;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Signs in with an online two-camera car and opens its remote video page. */
    private MainActivity remoteVideoPage(int carStatus) throws Exception {
        JsonObject user = cloud.signIn("13800000082", "secret8");
        car = cloud.api.addCar(ApiServer.str(user, "id"), IMEI, "B-80002", "Car eight");
        // Status and camera count go on the server's car record before MainActivity opens, so the
        // app receives them with the car.
        car.addProperty("status", carStatus);
        car.addProperty("camNumber", "2");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // Waits until the app has taken this IMEI as its current car before the menu is touched.
        Cloud.waitFor(() -> GlobalParams.instance.car != null && IMEI.equals(GlobalParams.instance.car.imei));
        ((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        // The page for menu item 3 is found by using its name as the fragment tag; after its
        // btn_vedio is pressed, the looper is idled so the resulting UI settles.
        main.getFmgr().findFragmentByTag(MainActivity.items[3].name).getView().findViewById(R.id.btn_vedio).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void videoCallLogsInDialsTheCarAndItsButtonsAndTimerWork() throws Exception {
        MainActivity main = remoteVideoPage(1);
        main.findViewById(R.id.imgbtn_right_2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineVideoActivity.class.getName(), intent.getComponent().getClassName());

        // setup() drives the screen to resumed, which starts ConnectionService; one idle then
        // delivers the connect_success toast and sets isLogin.
        ActivityController<OnlineVideoActivity> screen = Robolectric.buildActivity(OnlineVideoActivity.class, intent).setup();
        OnlineVideoActivity call = screen.get();
        assertEquals(ConnectionService.class.getName(),
                shadowOf(call).getNextStartedService().getComponent().getClassName());
        ShadowLooper.idleMainLooper();
        assertEquals(call.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(OnlineVideoActivity.isLogin);

        // the car answers after a ring; the timer runs
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, call.findViewById(R.id.remot).getVisibility());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("00:03", ((TextView) call.findViewById(R.id.text)).getText().toString());

        // speaker off and on again
        Button speaker = call.findViewById(R.id.mian_ti);
        // Turning the speaker off shows the mute label, and turning it on again shows hands_free.
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(call.getString(R.string.mute), speaker.getText().toString());
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(call.getString(R.string.hands_free), speaker.getText().toString());

        // camera switch goes to the car as command 3
        call.findViewById(R.id.switchover).performClick();
        // Polls until both the request and the success toast have arrived. Command type 3 with
        // camera 1 also sets liveCamera to 1 on the car record.
        Cloud.waitFor(() -> cloud.api.lastCall("sendCommand") != null && ShadowToast.getTextOfLatestToast()
                .equals(call.getString(R.string.operation_successful)));
        assertEquals("3", cloud.api.lastCall("sendCommand").get("shootType"));
        assertEquals("1", cloud.api.lastCall("sendCommand").get("camera"));
        assertEquals(1, car.get("liveCamera").getAsInt());

        // hang up ends the call and the timer; the screen's tilt listener goes with it
        SensorManager sensors = (SensorManager) call.getSystemService(Context.SENSOR_SERVICE);
        // The screen holds a sensor listener while it is open, and destroy must remove it.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        call.findViewById(R.id.hang_up).performClick();
        assertTrue(call.isFinishing());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Three seconds after hang-up the text still holds the dialState entry keyed by 300248
        // rather than a time, so the timer has stopped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(UIDfineAction.dialState.get(300248), ((TextView) call.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void liveChatConnectsThroughP2pAndRunsTimerMuteSwitchAndHangUp() throws Exception {
        remoteVideoPage(1);
        ActivityController<OnlineChatActivity> screen = Robolectric.buildActivity(OnlineChatActivity.class, new Intent()).setup();
        OnlineChatActivity chat = screen.get();
        TextView text = chat.findViewById(R.id.text);
        // Once connected, the chat timer starts from 00:00 and reads 00:02 after two seconds.
        Cloud.waitFor(() -> "00:00".equals(text.getText().toString()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text.getText().toString());

        Button handsFree = chat.findViewById(R.id.hands_free);
        handsFree.performClick();
        assertEquals(chat.getString(R.string.mute), handsFree.getText().toString());
        handsFree.performClick();
        assertEquals(chat.getString(R.string.hands_free), handsFree.getText().toString());

        // switch goes from the second camera to the first, and goes to the car as command 3
        Field camera = OnlineChatActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertEquals(2, camera.getInt(chat));
        chat.findViewById(R.id.switchover).performClick();
        Cloud.waitFor(() -> cloud.api.lastCall("sendCommand") != null && chat.getString(R.string.operation_successful)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", cloud.api.lastCall("sendCommand").get("shootType"));
        assertEquals("1", cloud.api.lastCall("sendCommand").get("camera"));
        assertEquals(1, car.get("liveCamera").getAsInt());
        assertEquals(1, camera.getInt(chat));

        // hang up ends the chat and its timer
        chat.findViewById(R.id.hang_up).performClick();
        assertTrue(chat.isFinishing());
        screen.pause().stop().destroy();
        // The text is captured after destroy, and three more seconds must leave it unchanged.
        String shown = text.getText().toString();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(shown, text.getText().toString());
    }

    @Test
    public void offlineCarGetsNoVideoCall() throws Exception {
        // Status 0 makes the car offline, so the video button only shows the device_offline toast
        // and starts no activity.
        MainActivity main = remoteVideoPage(0);
        main.findViewById(R.id.imgbtn_right_2).performClick();
        assertEquals(main.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
