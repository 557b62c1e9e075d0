/*
 * Covers adding a car's device through LoginActivity from each entry: a scanned QR code, an IMEI
 * typed from the app or after registration, and a SIM bound to an existing car. It also covers the
 * refusals on each path. setUp registers the device NEW_DEVICE with the server before every test.
 * Helpers chain the screens. LoginActivity starts the scanner or AddOrEditCarActivity for a
 * result, and the test opens that activity, acts as the user and feeds its result back through
 * receiveResult. Assertions check pages, toasts, the server's owners, cars and call log, and the
 * saved default car and SIM.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;

import cn.jpush.android.api.JPushInterface;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrator.tujun2.activity.AddOrEditCarActivity;
import com.talrator.tujun2.activity.FlowQueryActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.util.RetCode;
import com.talrator.tujun2.zxing.CameraManager;
import com.talrator.tujun2.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * Fifteen digits only, registered with the server in setUp.
     */
    private static final String NEW_DEVICE = "356000000000041";

    private Cloud cloud;
    private JsonObject user;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        cloud.api.addDevice(NEW_DEVICE);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** A signed-in user without a car opens the app: MainActivity asks for a car with in_tag 1. */
    private LoginActivity addCarFromTheApp() throws Exception {
        user = cloud.signIn("13900000041", "secret41");
        main = Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(1, ask.intent.getIntExtra(LoginActivity.IN_TAG, -1));
        return Cloud.open(LoginActivity.class, ask.intent);
    }

    private static void typeImei(LoginActivity login, String text) {
        // Runs pending fragment transactions first so the IMEI field of the page just shown
        // exists.
        login.getFmgr().executePendingTransactions();
        ((EditText) login.findViewById(R.id.edit_input_imei)).setText(text);
        login.findViewById(R.id.btn_next).performClick();
    }

    /** Names the car on AddOrEditCarActivity (type 2) and hands its result back to the page that started it. */
    private void nameTheCar(LoginActivity login, String name, String plate) throws Exception {
        Cloud.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent edit = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(2, edit.getIntExtra("type", 0));
        AddOrEditCarActivity car = Cloud.open(AddOrEditCarActivity.class, edit);
        ((EditText) car.findViewById(R.id.name)).setText(name);
        ((EditText) car.findViewById(R.id.No)).setText(plate);
        car.findViewById(R.id.done_btn).performClick();
        Cloud.waitFor(car::isFinishing);
        // The result is delivered by hand, with the car screen's result code and no data, because
        // Robolectric does not route it back itself.
        shadowOf(login).receiveResult(edit, shadowOf(car).getResultCode(), null);
        // The page tag is spelled activie_device, exactly as registered.
        Cloud.waitFor(() -> login.getFmgr().findFragmentByTag("activie_device") != null
                && name.equals(text(login, R.id.tv_active_name)));
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private String ownerOf(String imei) {
        return cloud.api.owners.get(imei);
    }

    /** An NV21 preview frame whose luminance plane holds the text as a QR code. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is encoded at the full preview size, so it spans the whole frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 is a full-size luminance plane followed by a chroma plane half its size,
        // width*height*3/2 bytes in all; for example, 640x480 gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become luminance 0 and light ones 255.
                frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Chroma is filled with the neutral 128; the decoder reads only the luminance plane.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** Opens the scanner the page started, shows the camera a QR code and hands its answer back. */
    private void scan(LoginActivity login, String text) throws Exception {
        login.findViewById(R.id.btn_adddevice).performClick();
        // Tapping the add-device button starts the scanner for a result.
        Intent scanIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        CaptureActivity capture = Cloud.open(CaptureActivity.class, scanIntent);
        // Robolectric's surface holder never reports its surface: report it as the system does,
        // so CaptureActivity opens the (shadow) camera, whose next preview frame holds the code.
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // Iterates over a copy so that surfaceCreated cannot change the list being looped over.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(preview.getHolder());
        }
        Camera camera = CameraManager.get().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's preview size, the same size CaptureActivity reads
        // when it decodes.
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
        // Decoding runs inside the callback, so the scanner has already set its result and
        // finished by this point.
        assertTrue(capture.isFinishing());
        login.getFmgr().executePendingTransactions();
        shadowOf(login).receiveResult(scanIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void scannedQrCodeAddsTheCarAndTheAfterPageShowsIt() throws Exception {
        LoginActivity login = addCarFromTheApp();
        scan(login, NEW_DEVICE);
        nameTheCar(login, "Blue van", "B-41041");

        assertEquals(NEW_DEVICE, text(login, R.id.tv_active_imei));
        assertEquals("B-41041", text(login, R.id.tv_active_no));
        // The page's first line is the IMEI row.
        ViewGroup page = (ViewGroup) login.getFmgr().findFragmentByTag("activie_device").getView();
        assertNotNull(page.getChildAt(0).findViewById(R.id.tv_active_imei));
        assertEquals(ApiServer.str(user, "id"), ownerOf(NEW_DEVICE));
        JsonObject car = cloud.api.cars.get(NEW_DEVICE);
        assertEquals("Blue van", ApiServer.str(car, "deviceName"));
        // The newly added car becomes the default car.
        assertEquals(NEW_DEVICE, GlobalParams.instance.getDefCarIMEI());
    }

    @Test
    public void typedImeiFromTheAppIsCheckedDirectlyAndReturnsToTheAskingScreen() throws Exception {
        LoginActivity login = addCarFromTheApp();
        login.findViewById(R.id.tv_input_imei).performClick();
        typeImei(login, NEW_DEVICE);
        nameTheCar(login, "Red car", "B-41042");

        // Only one login appears in the log, and validateDevice carries the signed-in user's id.
        assertEquals(1, cloud.api.log.stream().filter(c -> "login".equals(c.get("method"))).count());
        assertEquals(ApiServer.str(user, "id"), cloud.api.lastCall("validateDevice").get("userId"));
        assertEquals(ApiServer.str(user, "id"), ownerOf(NEW_DEVICE));

        login.findViewById(R.id.btn_active_done).performClick();
        assertTrue(login.isFinishing());
        // Done finishes the page and returns result code 100 to MainActivity's request.
        assertEquals(100, shadowOf(login).getResultCode());
    }

    @Test
    public void registrationLogsInWithTheNewAccountThenLeadsIntoMain() throws Exception {
        cloud.api.addUser("13900000043", "secret43", "");
        LoginActivity login = Cloud.open(LoginActivity.class, new Intent());
        // As the password step leaves it: the new account under regph/regpwd, then page 5.
        login.setExtraData("regph", "13900000043");
        login.setExtraData("regpwd", "secret43");
        login.showFragment(5);
        login.getFmgr().executePendingTransactions();
        login.findViewById(R.id.tv_input_imei).performClick();
        typeImei(login, NEW_DEVICE);
        nameTheCar(login, "Grey car", "B-41043");

        // The first logged call is a login with the new account.
        Map<String, String> first = cloud.api.log.get(0);
        assertEquals("login", first.get("method"));
        assertEquals("13900000043", first.get("account"));
        String newUserId = ApiServer.str(cloud.api.findUser("13900000043"), "id");
        assertEquals(newUserId, ownerOf(NEW_DEVICE));

        login.findViewById(R.id.btn_active_done).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Clears the JPush tags so the wait below is satisfied only by tags set after Main opens.
        JPushInterface.setTags(login, null, null);
        while (shadowOf(login).getNextStartedActivity() != null) {
            // Forgets the screens started so far: none may follow from MainActivity.
        }
        MainActivity main = Cloud.open(MainActivity.class, next);
        Cloud.waitFor(() -> JPushInterface.getTags().contains(NEW_DEVICE));
        // With a car present, Main starts no other screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(NEW_DEVICE, GlobalParams.instance.getDefCarIMEI());
        // The default car is saved per account, keyed by the phone number.
        assertEquals(NEW_DEVICE, SharedPref.instance.getCurUserDefCar("13900000043"));
    }

    @Test
    public void boundSimIsKeptOnTheCarAndTheFlowRowOpensFlowQuery() throws Exception {
        user = cloud.signIn("13900000044", "secret44");
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000044", "B-41044", "Car 44");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> "356000000000044".equals(GlobalParams.instance.getDefCarIMEI()));
        // Menu row 1 is the flow row. With no SIM saved, it asks LoginActivity for one and marks
        // the request with ADD_TAG sim.
        clickFlowRow(main);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("sim", ask.intent.getStringExtra(LoginActivity.ADD_TAG));

        LoginActivity login = Cloud.open(LoginActivity.class, ask.intent);
        login.findViewById(R.id.tv_input_imei).performClick();
        // A 20-digit SIM is accepted here; simRefusals shows a 21-digit one being refused.
        typeImei(login, "89860012345678901234");
        Cloud.waitFor(login::isFinishing);
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals(login.getString(R.string.sim_bundle_success), ShadowToast.getTextOfLatestToast());
        assertEquals("89860012345678901234", ApiServer.str(cloud.api.cars.get("356000000000044"), "sim"));

        // The next car-list load sets def_sim from car.sim: the server's copy keeps it.
        MainActivity again = Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> GlobalParams.instance.car != null && "89860012345678901234".equals(GlobalParams.instance.car.sim));
        assertEquals("89860012345678901234", SharedPref.instance.getDefSIM());
        clickFlowRow(again);
        assertEquals(FlowQueryActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static void clickFlowRow(MainActivity main) {
        ListView menu = main.findViewById(R.id.lv_menu_list);
        // getView builds the row only for the click, and position 1 with id 1 go to the menu's
        // item listener.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
    }

    @Test
    public void typedImeiRefusals() throws Exception {
        JsonObject other = cloud.api.addUser("13900000099", "secret99", "Other");
        cloud.api.addCar(ApiServer.str(other, "id"), "356000000000099", "B-99", "Theirs");
        LoginActivity login = addCarFromTheApp();
        login.findViewById(R.id.tv_input_imei).performClick();

        // An empty IMEI is refused with a toast, and no validateDevice call is made.
        typeImei(login, "");
        assertEquals(login.getString(R.string.imei_is_not_null), ShadowToast.getTextOfLatestToast());
        assertNull(cloud.api.lastCall("validateDevice"));

        // An unregistered IMEI reaches the server and gets the message for code 208.
        typeImei(login, "356000000000000");
        Cloud.waitFor(() -> cloud.api.lastCall("validateDevice") != null
                && login.getString(R.string.ret_code_208).equals(ShadowToast.getTextOfLatestToast()));

        // An IMEI owned by another user gets the message for code 213. No car screen starts, and
        // the owner stays the same.
        typeImei(login, "356000000000099");
        Cloud.waitFor(() -> login.getString(R.string.ret_code_213).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals(ApiServer.str(other, "id"), ownerOf("356000000000099"));
    }

    @Test
    public void simRefusals() throws Exception {
        user = cloud.signIn("13900000045", "secret45");
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000045", "B-45", "Car 45");
        // The second car already holds the SIM that the default car then tries to take.
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000046", "B-46", "Car 46")
                .addProperty("sim", "8986001111");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> "356000000000045".equals(GlobalParams.instance.getDefCarIMEI()));
        clickFlowRow(main);
        LoginActivity login = Cloud.open(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        login.findViewById(R.id.tv_input_imei).performClick();

        // A 21-digit SIM is refused before any request is made.
        typeImei(login, "898600123456789012345");
        assertEquals(login.getString(R.string.sim_is_too_long), ShadowToast.getTextOfLatestToast());
        assertNull(cloud.api.lastCall("setImeiSime"));

        typeImei(login, "8986001111");
        Cloud.waitFor(() -> cloud.api.lastCall("setImeiSime") != null
                && login.getString(R.string.sim_had_been_bundle).equals(ShadowToast.getTextOfLatestToast()));
        // The page stays open, and neither the saved SIM nor the default car's server record
        // changes.
        assertFalse(login.isFinishing());
        assertEquals("", SharedPref.instance.getDefSIM());
        assertEquals("", ApiServer.str(cloud.api.cars.get("356000000000045"), "sim"));
    }

    @Test
    public void scannedCodeWithLettersIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = addCarFromTheApp();
        // The scanned text contains letters, so the check_your_number toast refuses it.
        scan(login, "IMEI:" + NEW_DEVICE);
        assertEquals(login.getString(R.string.check_your_number), ShadowToast.getTextOfLatestToast());
        // A short pause gives any background request time to reach the log before the assertion
        // that none did.
        Thread.sleep(200);
        assertNull(cloud.api.lastCall("validateDevice"));
    }

    @Test
    public void refusedCarDetailsAfterAddingCloseTheSpinnerAndShowTheReason() throws Exception {
        LoginActivity login = addCarFromTheApp();
        login.findViewById(R.id.tv_input_imei).performClick();
        typeImei(login, NEW_DEVICE);
        Cloud.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        AddOrEditCarActivity car = Cloud.open(AddOrEditCarActivity.class, shadowOf(login).getNextStartedActivityForResult().intent);
        // The device is added, then the server refuses its details (a data error).
        cloud.api.on("setCarEdit", c -> ApiServer.reply(240, null));
        ((EditText) car.findViewById(R.id.name)).setText("Blue van");
        ((EditText) car.findViewById(R.id.No)).setText("B-41045");
        ShadowToast.reset();
        car.findViewById(R.id.done_btn).performClick();
        Cloud.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast text is RetCode's message for 240.
        assertEquals(RetCode.getCodeMsg(car, 240), ShadowToast.getTextOfLatestToast());
        assertEquals(ApiServer.str(user, "id"), ownerOf(NEW_DEVICE));
        // The progress dialog is dismissed, and the car screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(car.isFinishing());
    }
}
