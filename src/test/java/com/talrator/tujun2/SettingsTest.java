/*
 * Drives the settings screen of the main activity and the security page of SettingsActivity
 * against the in-process API server held by `cloud`. Most tests sign in and open the settings
 * through `openSettings`, then use `click` to press rows inside the `main_setting` fragment.
 * `back` returns from a sub-screen and checks that the settings title shows again. The security
 * tests check that values saved with `editConfigure` come back through `getConfigure`, and that a
 * save without a network changes nothing on the server or in the prefs.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.activity.SettingsActivity;
import com.talrator.tujun2.download.DownLoadFTPImpl;
import com.talrator.tujun2.download.DownLoadXUtilImpl;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.download.IDownload;
import com.talrator.tujun2.fragment.AboutFragment;
import com.talrator.tujun2.fragment.FenceAlerFragment;
import com.talrator.tujun2.fragment.HelpFragment;
import com.talrator.tujun2.util.C;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * IMEI of the one car `openSettings` adds; the helper waits until the app has made it the
     * default car.
     */
    private static final String IMEI = "356000000000711";
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own `Cloud`, so users, cars and the call log start empty.
        cloud = new Cloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Signs in with one car and opens drawer row 7, the settings. */
    private MainActivity openSettings() throws Exception {
        // `signIn` on `cloud` is followed by `Cloud.open` without a login page, so the main
        // activity has to sign in on its own.
        JsonObject user = cloud.signIn("13800000711", "pw0711");
        cloud.api.addCar(ApiServer.str(user, "id"), IMEI, "B-00711", "Car 711");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // The drawer is used only after the car list has arrived, so the settings rows act on a
        // known default car.
        Cloud.waitFor(() -> IMEI.equals(GlobalParams.instance.getDefCarIMEI()));
        ((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(null, 7, 7);
        // Runs the fragment transaction started by the item click, so the visibility check sees
        // the result.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFmgr().findFragmentByTag("main_setting").isVisible());
        return main;
    }

    private static void click(MainActivity main, int id) {
        // The id is looked up only inside the settings fragment's view, so ids from a sub-screen
        // or the title bar cannot be passed here.
        main.getFmgr().findFragmentByTag("main_setting").getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_titlebar_title)).getText().toString();
    }

    /** The title bar's Back of a sub-screen: pops it and shows the settings again. */
    private static void back(MainActivity main) {
        main.findViewById(R.id.tv_left).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.setting), title(main));
    }

    @Test
    public void settingsRowsOpenAboutHelpFenceAndTheSettingsPages() throws Exception {
        MainActivity main = openSettings();

        click(main, R.id.about_layout);
        Fragment about = main.getFmgr().findFragmentByTag(AboutFragment.class.getName());
        assertTrue(about.isVisible());
        assertEquals(main.getString(R.string.about), title(main));
        back(main);
        // Back removes the about page from the fragment manager rather than only hiding it.
        assertNull(main.getFmgr().findFragmentByTag(AboutFragment.class.getName()));

        click(main, R.id.help_layout);
        assertTrue(main.getFmgr().findFragmentByTag(HelpFragment.class.getName()).isVisible());
        back(main);

        click(main, R.id.alarm_setting_layout);
        assertTrue(main.getFmgr().findFragmentByTag(FenceAlerFragment.class.getName()).isVisible());
        // The fence page asks the server for the geozone alarm status as it opens; the test waits
        // for that call before leaving the page.
        Cloud.waitFor(() -> cloud.api.lastCall("getGeozoneAlarmStatus") != null);
        back(main);

        click(main, R.id.security_layout);
        // `getNextStartedActivity` consumes the intent, so the later call reads only the intent
        // started by the alarm row.
        Intent security = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), security.getComponent().getClassName());
        // The security row opens SettingsActivity on pager 7 and the alarm row on pager 4.
        assertEquals(7, security.getIntExtra("pager", -1));
        click(main, R.id.alarm_layout);
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("pager", -1));
    }

    @Test
    public void restoreBluetoothAndClearCacheAskFirstThenEmptyDownloads() throws Exception {
        // A default Bluetooth device is stored before the app starts, so the restore row has a
        // value to clear.
        SharedPref.instance.setBleDefDev("00:11:22:33:44:55");
        JsonObject user = cloud.signIn("13800000712", "pw0712");
        cloud.api.addCar(ApiServer.str(user, "id"), "356000000000712", "B-00712", "Car 712");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // The home map's first location request shows its own dialog: it is answered before the
        // settings dialogs are looked up.
        Cloud.waitFor(() -> GlobalParams.instance.car != null && !ShadowDialog.getLatestDialog().isShowing());
        // A 3000-byte file is served, so the cache size below is known.
        byte[] clip = new byte[3000];
        String url = cloud.api.serve("clip712.mp4", clip);
        DownloadManager downloads = DownloadManager.getIntance();
        downloads.setDownloader(DownLoadXUtilImpl.class);
        // The XUtil downloader is used only for this task; `finally` puts the FTP downloader back
        // even if `addTask` throws.
        try {
            assertTrue(downloads.addTask("clip712.mp4", url, clip.length, "undownload"));
        } finally {
            downloads.setDownloader(DownLoadFTPImpl.class);
        }
        Cloud.waitFor(() -> downloads.getDownloadInfo(url).mState == IDownload.STATE_DONE);
        assertTrue(new File(C.invariant.VIDEO_DIR, "clip712.mp4").isFile());
        ((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(null, 7, 7);
        ShadowLooper.idleMainLooper();
        TextView cacheSize = (TextView) main.findViewById(R.id.cache_size);
        // 3000 bytes / 1024 = 2.9296…, which is shown with two decimals as 2.93KB.
        assertEquals("2.93KB", cacheSize.getText().toString());

        click(main, R.id.bluetooth_layout);
        // Pressing the row only asks first: the device stays stored until OK is pressed in the
        // dialog.
        assertEquals("00:11:22:33:44:55", SharedPref.instance.getBleDefDev());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // OK empties the stored device to an empty string rather than removing it.
        assertEquals("", SharedPref.instance.getBleDefDev());

        click(main, R.id.clear);
        // Clear also asks first, so the file is still there before OK.
        assertTrue(new File(C.invariant.VIDEO_DIR, "clip712.mp4").isFile());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After OK the video file is gone, but its folder is kept, the download list is emptied
        // and the size reads 0B.
        assertFalse(new File(C.invariant.VIDEO_DIR, "clip712.mp4").exists());
        assertTrue(new File(C.invariant.VIDEO_DIR).isDirectory());
        assertEquals(0, downloads.getDownloadInfoListCount());
        assertEquals("0B", cacheSize.getText().toString());
    }

    @Test
    public void aboutShowsNameAndVersionAndUpdateCheckSaysLatest() throws Exception {
        MainActivity main = openSettings();
        click(main, R.id.about_layout);
        // The version label is the app name, a space and 1.1.1.
        assertEquals(main.getString(R.string.app_name) + " 1.1.1",
                ((TextView) main.findViewById(R.id.tv_now_version)).getText().toString());
        // `rel_second` runs the update check; with this version the server answer leads to the
        // "latest version" toast.
        main.findViewById(R.id.rel_second).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpLoadsTheEnglishPageFromAssets() throws Exception {
        MainActivity main = openSettings();
        click(main, R.id.help_layout);
        WebView web = (WebView) main.findViewById(R.id.help_web);
        // Under the default locale the help page is `help_en.html`; the next line checks that the
        // asset exists, so the URL points to a real file.
        assertEquals("file:///android_asset/help_en.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(main.getAssets().open("help_en.html"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void helpLoadsTheChinesePageInChinese() throws Exception {
        MainActivity main = openSettings();
        click(main, R.id.help_layout);
        WebView web = (WebView) main.findViewById(R.id.help_web);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(main.getAssets().open("help.html"));
    }

    private SettingsActivity openSecurity() throws Exception {
        // Starts SettingsActivity with the same pager value (7) that the security row sends,
        // without going through the main screen.
        Intent intent = new Intent(TujunApp.instance, SettingsActivity.class).putExtra("pager", 7);
        SettingsActivity page = Cloud.open(SettingsActivity.class, intent);
        // Waits for the page to fetch the configuration, then idles the looper so the response
        // reaches the checkboxes.
        Cloud.waitFor(() -> cloud.api.lastCall("getConfigure") != null);
        ShadowLooper.idleMainLooper();
        return page;
    }

    private MainActivity signedIn() throws Exception {
        cloud.signIn("13800000713", "pw0713");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // Waits for the automatic sign-in, because the security page needs a signed-in user.
        Cloud.waitFor(() -> GlobalParams.instance.user != null);
        return main;
    }

    @Test
    public void securitySettingsSavedOnTheServerComeBack() throws Exception {
        signedIn();
        SettingsActivity page = openSecurity();
        CheckBox trunk = (CheckBox) page.findViewById(R.id.truck_cb);
        CheckBox fortified = (CheckBox) page.findViewById(R.id.defence_cb);
        // The trunk pref reaching 0 shows that the server's configuration has been loaded.
        Cloud.waitFor(() -> SharedPref.instance.getSettingTRUNK() == 0);
        assertFalse(trunk.isChecked());
        assertFalse(fortified.isChecked());

        trunk.performClick();
        // `tv_right` saves the page; a successful save finishes the activity.
        page.findViewById(R.id.tv_right).performClick();
        Cloud.waitFor(page::isFinishing);
        Map<String, String> edit = cloud.api.lastCall("editConfigure");
        assertEquals("1", edit.get("trunk"));
        assertEquals("0", edit.get("fortified"));
        // After the save the prefs hold the sent values: trunk 1 and, read through
        // `getSettingUNLOCK`, fortified 0.
        assertEquals(1, SharedPref.instance.getSettingTRUNK());
        assertEquals(0, SharedPref.instance.getSettingUNLOCK());

        // The log is cleared so that `openSecurity` waits for the second page's own `getConfigure`
        // call, not the first page's.
        cloud.api.log.clear();
        SettingsActivity again = openSecurity();
        // The trunk box comes back ticked only from the server's stored configuration.
        Cloud.waitFor(() -> ((CheckBox) again.findViewById(R.id.truck_cb)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.defence_cb)).isChecked());
    }

    @Test
    public void securitySaveWithoutNetworkRestoresTheSwitchesAndKeepsThePrefs() throws Exception {
        signedIn();
        SettingsActivity page = openSecurity();
        CheckBox fortified = (CheckBox) page.findViewById(R.id.defence_cb);
        Cloud.waitFor(() -> SharedPref.instance.getSettingUNLOCK() == 0);
        fortified.performClick();
        assertTrue(fortified.isChecked());
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the page see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        page.findViewById(R.id.tv_right).performClick();
        // With no network the save reverts the box, sends no `editConfigure`, keeps the pref at 0
        // and leaves the page open.
        assertFalse(fortified.isChecked());
        assertNull(cloud.api.lastCall("editConfigure"));
        assertEquals(0, SharedPref.instance.getSettingUNLOCK());
        assertFalse(page.isFinishing());
    }
}
