/*
 * Drives the account screens end to end against the server held by a Cloud instance: registration,
 * forgotten password, renaming, password change, logout and verification-code rules. Each test
 * gets a fresh Cloud in setUp, and tearDown stops it. Fragment pages are found by tag on a
 * TitleBarFragmentActivity host, and activities are opened through Cloud.open. Each step that
 * reaches the server is followed by Cloud.waitFor on a condition. Assertions read widgets and
 * toasts as well as the server's codes, users, passwords and call log.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.activity.AccountActivity;
import com.talrator.tujun2.activity.ForgetPasswordActivity;
import com.talrator.tujun2.activity.ForgetPasswordConfirmActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static View page(TitleBarFragmentActivity host, String tag) {
        // Throws NullPointerException when no fragment has the tag yet, so callers wait for the
        // tag before using it.
        return host.getFmgr().findFragmentByTag(tag).getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithAVerifiedPhoneCreatesTheAccountAndOpensAddDevice() throws Exception {
        LoginActivity login = Cloud.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.tv_register).performClick();
        Cloud.waitFor(() -> login.getFmgr().findFragmentByTag("register") != null);
        View count = page(login, "register");
        // A seven-digit number fails the format check: the toast names the format error and the
        // code button stays enabled.
        type(count, R.id.edit_register_phone, "1365550");
        count.findViewById(R.id.btn_get_code).performClick();
        assertEquals(login.getString(R.string.phoneOrEamil_error_format), ShadowToast.getTextOfLatestToast());
        assertTrue(count.findViewById(R.id.btn_get_code).isEnabled());
        type(count, R.id.edit_register_phone, "13900000001");
        count.findViewById(R.id.btn_get_code).performClick();
        // The button is already disabled right after the click, before any reply is awaited.
        assertFalse(count.findViewById(R.id.btn_get_code).isEnabled());
        Cloud.waitFor(() -> cloud.api.codes.containsKey("13900000001")
                && ShadowToast.showedToast(login.getString(R.string.phoneOrEamil_send_ok_check_msg)));
        // The code the server issued for this number, read from its record.
        String code = cloud.api.codes.get("13900000001");

        // Chooses a code that surely differs from the issued one: an issued 000000 leads to
        // 111111, anything else to 000000.
        type(count, R.id.edit_identifying_code, code.equals("000000") ? "111111" : "000000");
        // Reset so the wait below is satisfied only by a toast from this attempt, not by the
        // earlier send-ok toast.
        ShadowToast.reset();
        count.findViewById(R.id.btn_next).performClick();
        Cloud.waitFor(() -> cloud.api.lastCall("registerReview") != null && ShadowToast.getLatestToast() != null);
        // A wrong code shows the server's 207 message, and the password page is never added.
        assertEquals(login.getString(R.string.ret_code_207), ShadowToast.getTextOfLatestToast());
        assertNull(login.getFmgr().findFragmentByTag("set_password"));

        type(count, R.id.edit_identifying_code, code);
        count.findViewById(R.id.btn_next).performClick();
        Cloud.waitFor(() -> login.getFmgr().findFragmentByTag("set_password") != null);
        View pwd = page(login, "set_password");
        type(pwd, R.id.edit_register_password, "abc123");
        type(pwd, R.id.edit_identifying_code, "abc124");
        // A mismatched confirmation is caught at once with the two_password_different toast, with
        // no wait.
        pwd.findViewById(R.id.btn_next).performClick();
        assertEquals(login.getString(R.string.two_password_different), ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.edit_identifying_code, "abc123");
        pwd.findViewById(R.id.btn_next).performClick();
        // Success is the add_device page being visible, not merely added.
        Cloud.waitFor(() -> login.getFmgr().findFragmentByTag("add_device") != null
                && login.getFmgr().findFragmentByTag("add_device").isVisible());

        JsonObject user = cloud.api.findUser("13900000001");
        assertNotNull(user);
        // Passwords are stored under the user's id, so the lookup goes through findUser first.
        assertEquals("abc123", cloud.api.passwords.get(ApiServer.str(user, "id")));
        assertEquals("phone", login.getString(R.string.register_categery));
    }

    private void loginWith(String account, String password) throws Exception {
        // Clearing the log and toasts first makes lastCall and the toast check refer to this
        // attempt only.
        cloud.api.log.clear();
        ShadowToast.reset();
        LoginActivity login = Cloud.open(LoginActivity.class, new Intent());
        type(login.findViewById(R.id.fragmentRoot), R.id.edit_count, account);
        type(login.findViewById(R.id.fragmentRoot), R.id.edit_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Stops once the server has seen a login and the screen has either finished or shown a
        // toast, which covers both success and refusal.
        Cloud.waitFor(() -> cloud.api.lastCall("login") != null && (login.isFinishing() || ShadowToast.getLatestToast() != null));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsIn() throws Exception {
        cloud.api.addUser("13900000002", "oldpass", "Wang");
        Intent start = new Intent().putExtra("top_title", "Forgot password");
        // Built directly instead of through Cloud.open, so the test keeps the controller and can
        // drive the lifecycle.
        ActivityController<ForgetPasswordActivity> ctl = Robolectric.buildActivity(ForgetPasswordActivity.class, start).setup();
        ForgetPasswordActivity forget = ctl.get();
        type(forget.findViewById(android.R.id.content), R.id.edit_register_phone, "13900000002");
        forget.findViewById(R.id.btn_get_code).performClick();
        Cloud.waitFor(() -> cloud.api.codes.containsKey("13900000002")
                && ShadowToast.showedToast(forget.getString(R.string.phoneOrEamil_send_ok_check_msg)));
        ctl.pause().stop().restart().start().resume();   // the user leaves to read the message

        type(forget.findViewById(android.R.id.content), R.id.edit_identifying_code, cloud.api.codes.get("13900000002"));
        forget.findViewById(R.id.btn_next).performClick();
        // peek leaves the intent queued for the getNextStartedActivity call below.
        Cloud.waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
        Intent confirmIntent = shadowOf(forget).getNextStartedActivity();
        assertEquals(ForgetPasswordConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());

        ForgetPasswordConfirmActivity confirm = Cloud.open(ForgetPasswordConfirmActivity.class, confirmIntent);
        type(confirm.findViewById(android.R.id.content), R.id.edit_register_password, "newpass");
        type(confirm.findViewById(android.R.id.content), R.id.edit_identifying_code, "newpass");
        confirm.findViewById(R.id.btn_finish).performClick();
        Cloud.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());

        loginWith("13900000002", "oldpass");
        // The old password is refused with the server's 205 message, which shows the change took
        // effect.
        assertEquals(TujunApp.instance.getString(R.string.ret_code_205), ShadowToast.getTextOfLatestToast());
        loginWith("13900000002", "newpass");
        assertEquals(TujunApp.instance.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
    }

    /** Main signed in with one car, for the account screens. */
    private MainActivity signedInMain(String account, String password) throws Exception {
        JsonObject user = cloud.signIn(account, password);
        // The IMEI is 35600000000 followed by the account from index 7. For example, 13900000003
        // gives 356000000000003 and plate B-0003.
        cloud.api.addCar(ApiServer.str(user, "id"), "35600000000" + account.substring(7), "B-" + account.substring(7), "Car");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // Main counts as ready once the global car has been set from the car list.
        Cloud.waitFor(() -> GlobalParams.instance.car != null);
        return main;
    }

    private AccountActivity openAccount(MainActivity main) {
        main.findViewById(R.id.head_image).performClick();
        // Tapping the head image starts AccountActivity, and its intent is opened here.
        return Cloud.open(AccountActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void renamingTheAccountChangesTheNameInTheDrawer() throws Exception {
        MainActivity main = signedInMain("13900000003", "secret3");
        AccountActivity account = openAccount(main);
        View info = page(account, "account_info");
        // The account row shows the phone number used to sign in.
        assertEquals("13900000003", ((TextView) info.findViewById(R.id.text_account)).getText().toString());
        info.findViewById(R.id.text_nickname).performClick();
        Cloud.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText("Zhang San");
        dialog.findViewById(R.id.ok).performClick();
        // Waits until the nickname row shows the new name; the next line checks that the server
        // stored it as well.
        Cloud.waitFor(() -> "Zhang San".equals(((TextView) info.findViewById(R.id.text_nickname)).getText().toString()));
        assertEquals("Zhang San", ApiServer.str(cloud.api.findUser("13900000003"), "name"));

        account.finish();
        // onResume is called directly after closing the account screen so Main refreshes the
        // drawer name.
        main.onResume();
        assertEquals("Zhang San", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void changingThePasswordReturnsToLoginAndTheNewOneLogsIn() throws Exception {
        MainActivity main = signedInMain("13900000004", "secret4");
        AccountActivity account = openAccount(main);
        page(account, "account_info").findViewById(R.id.tv_account_update_password).performClick();
        Cloud.waitFor(() -> account.getFmgr().findFragmentByTag("update_password") != null);
        View ask = page(account, "update_password");
        type(ask, R.id.edit_register_phone, "13900000004");
        ask.findViewById(R.id.btn_get_code).performClick();
        Cloud.waitFor(() -> cloud.api.codes.containsKey("13900000004")
                && ShadowToast.showedToast(account.getString(R.string.phoneOrEamil_send_ok_check_msg)));
        type(ask, R.id.edit_identifying_code, cloud.api.codes.get("13900000004"));
        ask.findViewById(R.id.btn_next).performClick();
        // Tags are used exactly as the screens register them, spelling included.
        Cloud.waitFor(() -> account.getFmgr().findFragmentByTag("update_passwrod_confirm") != null);
        View confirm = page(account, "update_passwrod_confirm");
        type(confirm, R.id.edit_register_password, "fresh4");
        type(confirm, R.id.edit_identifying_code, "fresh4");
        confirm.findViewById(R.id.btn_finish).performClick();
        Cloud.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        SharedPref.instance.setAutologin(false);
        loginWith("13900000004", "fresh4");
        assertEquals(TujunApp.instance.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutAfterConfirmReturnsToLoginWithoutThePassword() throws Exception {
        MainActivity main = signedInMain("13900000005", "secret5");
        AccountActivity account = openAccount(main);
        page(account, "account_info").findViewById(R.id.btn_account_exit).performClick();
        // The confirmation dialog is read at once, with no wait.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.ok).performClick();

        // Confirming starts LoginActivity and clears auto-login and the saved password, as the
        // next assertions check.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SharedPref.instance.isAutologin());
        assertEquals("", SharedPref.instance.getUserPwd());
        Activity login = Cloud.open(LoginActivity.class, next);
        // LoginActivity stays open instead of signing straight back in, and its password field is
        // empty.
        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
    }

    @Test
    public void leavingRegistrationDuringTheCodeCountdownEndsIt() throws Exception {
        ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        LoginActivity login = ctl.get();
        login.findViewById(R.id.tv_register).performClick();
        Cloud.waitFor(() -> login.getFmgr().findFragmentByTag("register") != null);
        View count = page(login, "register");
        type(count, R.id.edit_register_phone, "13900000006");
        count.findViewById(R.id.btn_get_code).performClick();
        Cloud.waitFor(() -> cloud.api.codes.containsKey("13900000006"));
        // Destroyed while the code countdown runs. Idling the main looper 61 seconds then runs the
        // pending ticks against the destroyed screen.
        ctl.pause().stop().destroy();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(login.isDestroyed());
    }

    @Test
    public void aCodeSentToOneNumberDoesNotLetAnotherNumberOn() throws Exception {
        cloud.api.addUser("13900000007", "oldpass", "Li");
        cloud.api.addUser("13900000008", "otherpass", "Zhao");
        ForgetPasswordActivity forget = Cloud.open(ForgetPasswordActivity.class, new Intent().putExtra("top_title", "Forgot password"));
        View root = forget.findViewById(android.R.id.content);
        type(root, R.id.edit_register_phone, "13900000008");
        root.findViewById(R.id.btn_get_code).performClick();
        Cloud.waitFor(() -> cloud.api.codes.containsKey("13900000008")
                && ShadowToast.showedToast(forget.getString(R.string.phoneOrEamil_send_ok_check_msg)));
        // The user corrects the number but keeps the code the first one got.
        type(root, R.id.edit_register_phone, "13900000007");
        // Types the code issued to the other number against this number.
        type(root, R.id.edit_identifying_code, cloud.api.codes.get("13900000008"));
        root.findViewById(R.id.btn_next).performClick();
        // After a single idle of the main looper, no screen has started and the toast names a
        // verification-code error.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(forget).getNextStartedActivity());
        assertEquals(forget.getString(R.string.verification_code_error), ShadowToast.getTextOfLatestToast());
    }
}
