/*
 * Launches the app through Start.launch under Robolectric and checks where it lands. With the
 * default locale it expects the application singletons and both working directories to exist, and
 * the login fragment to be shown at once. With a Chinese locale the first launch finishes itself
 * in favour of the guide, whose start button leads to login, and a second launch goes straight to
 * login.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.activity.GuideActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.util.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSetsUpTheAppAndShowsTheLoginPage() throws Exception {
        assertNotNull(TujunApp.instance);
        assertNotNull(GlobalParams.instance);
        assertNotNull(SharedPref.instance);
        // Both paths must already exist as directories before any activity has been launched.
        assertTrue(new File(C.invariant.VIDEO_DIR).isDirectory());
        assertTrue(new File(C.invariant.FTP_DIR).isDirectory());

        Activity activity = Start.launch();
        assertTrue(activity instanceof LoginActivity);
        LoginActivity login = (LoginActivity) activity;
        assertTrue(login.getFmgr().findFragmentByTag("login").isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_count).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_password).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void firstChineseRunShowsTheGuideOnce() throws Exception {
        Locale.setDefault(Locale.CHINESE);
        try {
            Activity first = Start.launch();
            // On a first Chinese run the launched activity finishes instead of staying, and the
            // guide is read as the next activity started on its shadow.
            assertTrue(first.isFinishing());
            Intent guideIntent = shadowOf(first).getNextStartedActivity();
            assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
            guide.findViewById(R.id.btn_guide_start).performClick();
            Intent next = shadowOf(guide).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

            // The guide shows only once: after it has been passed, the same launch stays open as
            // the login page.
            Activity again = Start.launch();
            assertFalse(again.isFinishing());
            assertTrue(((LoginActivity) again).getFmgr().findFragmentByTag("login").isVisible());
        } finally {
            // The default locale is process-wide, so it is put back even when an assertion fails,
            // keeping it from leaking into later tests.
            Locale.setDefault(Locale.US);
        }
    }
}
