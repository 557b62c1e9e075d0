/*
 * Tests signing in against the in-process API server held by `cloud`: a manual login from
 * LoginActivity, a wrong password, automatic login from saved credentials, a failed automatic
 * login, an expired session and an empty field. `cloud.api.addUser` creates only a server account.
 * `cloud.signIn` also leaves saved credentials, so opening LoginActivity or MainActivity then goes
 * straight into automatic login. Each test checks the result in the saved prefs, in the next
 * started activity and in the server's call log.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private LoginActivity loginPage() {
        return Cloud.open(LoginActivity.class, new Intent());
    }

    /**
     * Fills in both fields before clicking, because the button reads them when it is pressed.
     */
    private void typeAndLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.edit_count)).setText(account);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginOpensMainWithTheUsersNameAndSavesTheCredentials() throws Exception {
        JsonObject user = cloud.api.addUser("13800000001", "secret1", "Li Lei");
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000011", "B-10001", "Car one");
        LoginActivity login = loginPage();
        typeAndLogin(login, "13800000001", "secret1");
        // `peekNextStartedActivity` leaves the intent in place, so `getNextStartedActivity` below
        // can still read it.
        Cloud.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful manual login turns automatic login on and stores the account and password
        // as typed.
        assertTrue(SharedPref.instance.isAutologin());
        assertEquals("13800000001", SharedPref.instance.getUserAccount());
        assertEquals("secret1", SharedPref.instance.getUserPwd());

        MainActivity main = Cloud.open(MainActivity.class, next);
        Cloud.waitFor(() -> "356000000000011".equals(GlobalParams.instance.getDefCarIMEI()));
        assertEquals("Li Lei", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        cloud.api.addUser("13800000002", "secret2", "Han Meimei");
        LoginActivity login = loginPage();
        typeAndLogin(login, "13800000002", "wrong");
        // Waits for a toast other than "login successful", so the check is not passed by a success
        // toast.
        Cloud.waitFor(() -> cloud.api.lastCall("login") != null && ShadowToast.getLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals(login.getString(R.string.login_successful)));
        // The server's refusal appears as the message for return code 205.
        assertEquals(login.getString(R.string.ret_code_205), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedCredentialsSkipTheLoginPageAndMainSignsInItself() throws Exception {
        JsonObject user = cloud.signIn("13800000004", "secret4");
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000044", "B-10004", "Car four");
        LoginActivity login = loginPage();
        // With saved credentials the login page finishes at once and starts MainActivity.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Cloud.open(MainActivity.class, next);
        Cloud.waitFor(() -> "356000000000044".equals(GlobalParams.instance.getDefCarIMEI()));
        // MainActivity signs in again by itself with the saved account.
        assertEquals("13800000004", cloud.api.lastCall("login").get("account"));
        assertEquals(ApiServer.str(user, "id"), GlobalParams.instance.user.id);
    }

    @Test
    public void failedAutoLoginReturnsToTheLoginPageWithAutoLoginOff() throws Exception {
        cloud.signIn("13800000005", "secret5");
        // Changing the password on the server makes the saved credentials fail.
        cloud.api.passwords.put(ApiServer.str(cloud.api.findUser("13800000005"), "id"), "changed");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> main.isFinishing());
        assertFalse(SharedPref.instance.isAutologin());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionExpirySendsTheUserBackToLogin() throws Exception {
        JsonObject user = cloud.signIn("13800000006", "secret6");
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000066", "B-10006", "Car six");
        Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> GlobalParams.instance.car != null);
        // After this call the server treats existing sessions as expired, so the next request gets
        // a session-expired answer.
        cloud.api.expireSessions();

        NoExit noExit = new NoExit();
        // Installed before the request, because the app's expiry handling calls `System.exit`.
        System.setSecurityManager(noExit);
        try {
            // Any request will do; the handlers stay empty because the test checks only the app's
            // own expiry handling.
            Request.getCarList(TujunApp.instance, GlobalParams.instance.user.id,
                    new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Car>>>() {
                        public void onSuccess(ATParams.BaseBean<List<ATParams.Car>> bean) {
                        }

                        public void onFailure(int code, String msg, Throwable t) {
                        }
                    });
            // A status of 0 means the app asked to exit with code 0.
            Cloud.waitFor(() -> noExit.status == 0);
        } finally {
            // The security manager is removed in `finally`, so later tests can exit normally.
            System.setSecurityManager(null);
        }
        assertFalse(SharedPref.instance.isAutologin());
        assertTrue(ShadowToast.showedToast(TujunApp.instance.getString(R.string.session_overdue)));
        Intent next = shadowOf(TujunApp.instance).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Stops System.exit, which the app calls on session expiry, from ending the test run. */
    static class NoExit extends SecurityManager {
        /**
         * Stays -1 until `checkExit` runs; `volatile` because the exit may be requested on a
         * thread other than the test's.
         */
        volatile int status = -1;

        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int code) {
            status = code;
            // Throwing stops the exit; the status has already been recorded.
            throw new SecurityException("exit " + code);
        }
    }

    @Test
    public void emptyFieldIsCaughtBeforeAnyRequest() throws Exception {
        LoginActivity login = loginPage();
        typeAndLogin(login, "13800000003", "");
        assertEquals(login.getString(R.string.pswd_null), ShadowToast.getTextOfLatestToast());
        // Gives any background request time to reach the server log before the log is checked for
        // being empty.
        Thread.sleep(200);
        assertTrue(cloud.api.log.isEmpty());
    }
}
