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
import com.talrator.tujun2.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        Cloud.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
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
        Cloud.waitFor(() -> cloud.api.lastCall("login") != null && ShadowToast.getLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals(login.getString(R.string.login_successful)));
        assertEquals(login.getString(R.string.ret_code_205), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldIsCaughtBeforeAnyRequest() throws Exception {
        LoginActivity login = loginPage();
        typeAndLogin(login, "13800000003", "");
        assertEquals(login.getString(R.string.pswd_null), ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertTrue(cloud.api.log.isEmpty());
    }
}
