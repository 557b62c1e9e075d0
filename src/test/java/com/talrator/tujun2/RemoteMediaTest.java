/*
 * Covers remote monitoring from menu row 3: the remote control fragment, its video and photo
 * fragments, and the player and viewer screens they start. setUp signs in, adds a car with status
 * 1 and two cameras, reports a connected Wi-Fi network, opens the main screen and waits until that
 * car is loaded. Tests press buttons and advance the main looper clock to drive the app's timed
 * result polling. They then compare the server's call log and stored files with the views and with
 * what was written to disk. The car object is changed during a test to make the server answer
 * differently, through the camera count or going offline.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.action.ATParams.MediaBean;
import com.talrator.tujun2.activity.PhotoShowActivity;
import com.talrator.tujun2.activity.SelectCameraActivity;
import com.talrator.tujun2.activity.VideoPlayActivity;
import com.talrator.tujun2.fragment.PhotosFragment;
import com.talrator.tujun2.fragment.RemoteControlFragment;
import com.talrator.tujun2.fragment.RemoteVideoFragment;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.view.ViewFlow;
import com.talrator.tujun2.view.DragLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.ApiServer;
import standin.MediaApi;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaTest {

    /**
     * The IMEI of the only car, used in the server's media paths media/<IMEI>/<id>.
     */
    private static final String IMEI = "356000000000081";
    private Cloud cloud;
    private JsonObject car;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        JsonObject user = cloud.signIn("13800000081", "secret8");
        car = cloud.api.addCar(ApiServer.str(user, "id"), IMEI, "B-80001", "Car eight");
        car.addProperty("status", 1);
        // camNumber "2" lets either camera shoot. The refusal test drops it to "1", so camera 2 is
        // refused.
        car.addProperty("camNumber", "2");
        ConnectivityManager cm = (ConnectivityManager) TujunApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to a connected Wi-Fi before the main screen opens, so the
        // media screens see a connected network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main = Cloud.open(MainActivity.class, new Intent());
        // Waits until GlobalParams.instance.car is this car. Until then no remote command could
        // name it.
        Cloud.waitFor(() -> GlobalParams.instance.car != null && IMEI.equals(GlobalParams.instance.car.imei));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Collects root and all of its descendants of type cls, depth first and in child order. The
     * tests use it to count the GridViews created for date groups, so the result size is the
     * number of day groups shown.
     */
    private static <T extends View> List<T> find(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }

    /**
     * Fragments are found by the tag of their class name. The result is null if no such fragment
     * has been added.
     */
    private Fragment fragment(Class<?> cls) {
        return main.getFmgr().findFragmentByTag(cls.getName());
    }

    /**
     * Clicks menu row 3, runs pending work and returns the fragment tagged with items[3].name,
     * which must be visible at that point.
     */
    private RemoteControlFragment openMenuRow3() {
        ListView menu = main.findViewById(R.id.lv_menu_list);
        menu.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        Fragment f = main.getFmgr().findFragmentByTag(MainActivity.items[3].name);
        assertTrue(f.isVisible());
        return (RemoteControlFragment) f;
    }

    @Test
    public void menuRow3OpensRemoteControlWhoseButtonsOpenVideoAndPhotosAndTheDrawer() throws Exception {
        RemoteControlFragment menu = openMenuRow3();
        assertNotNull(menu);
        assertEquals(main.getString(R.string.remote_monitoring),
                ((TextView) main.findViewById(R.id.tv_titlebar_title)).getText().toString());

        main.findViewById(R.id.imgbtn_left).performClick();
        // The drawer opens over time, so the clock moves 1 s before its status is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DragLayout.Status.Open, main.dl.getStatus());
        main.dl.close(false);

        menu.getView().findViewById(R.id.btn_vedio).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(fragment(RemoteVideoFragment.class).isVisible());
        // The video list asks for files with shootType 2, and the photo list later asks with 1.
        Cloud.waitFor(() -> cloud.api.lastCall("getFileList") != null);
        assertEquals("2", cloud.api.lastCall("getFileList").get("shootType"));

        // Pops back to the remote control menu before its photo button is pressed.
        main.getFmgr().popBackStackImmediate();
        menu.getView().findViewById(R.id.btn_photo).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(fragment(PhotosFragment.class).isVisible());
        Cloud.waitFor(() -> "1".equals(cloud.api.lastCall("getFileList").get("shootType")));
    }

    @Test
    public void remoteVideoIsRecordedDownloadedPlayedAndDeleted() throws Exception {
        RemoteControlFragment menu = openMenuRow3();
        menu.getView().findViewById(R.id.btn_vedio).performClick();
        ShadowLooper.idleMainLooper();
        RemoteVideoFragment video = (RemoteVideoFragment) fragment(RemoteVideoFragment.class);
        Cloud.waitFor(() -> cloud.api.lastCall("getFileList") != null);
        View root = video.getView();

        // camera 1 (interior, checked by default), length 3 + 4 = 7 s
        main.findViewById(R.id.imgbtn_right).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialog).getVisibility());
        ((android.widget.SeekBar) root.findViewById(R.id.time_sb)).setProgress(4);
        root.findViewById(R.id.affirm).performClick();
        // The command carries camera 1, shootType 2 for video and shootTime 7, which is the seek
        // value 4 plus 3.
        Cloud.waitFor(() -> cloud.api.lastCall("sendCommand") != null);
        Map<String, String> cmd = cloud.api.lastCall("sendCommand");
        assertEquals("1", cmd.get("camera"));
        assertEquals("2", cmd.get("shootType"));
        assertEquals("7", cmd.get("shootTime"));
        Cloud.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(main.getString(R.string.refresh＿hint_vedio)));

        // a second request while this one runs is refused by the screen
        main.findViewById(R.id.imgbtn_right).performClick();
        assertEquals(main.getString(R.string.recording_a_video), ShadowToast.getTextOfLatestToast());

        // first poll after 7 s: busy; next one 5 s later: done, and the clip downloads
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // The first getResult poll must reach the server before the clock moves the next 5 s, or
        // both moves would fall before any poll.
        Cloud.waitFor(() -> cloud.api.lastCall("getResult") != null);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        File dir = new File(C.invariant.VIDEO_DIR);
        // Exactly one .mp4 file appears in VIDEO_DIR. Its bytes must equal the server file stored
        // under media/<IMEI>/<result id>.mp4.
        Cloud.waitFor(() -> dir.list((d, n) -> n.endsWith(".mp4")).length == 1);
        File clip = dir.listFiles((d, n) -> n.endsWith(".mp4"))[0];
        String name = "media/" + IMEI + "/" + cloud.api.lastCall("getResult").get("id") + ".mp4";
        assertArrayEquals(cloud.api.files.get(name), Files.readAllBytes(clip.toPath()));
        // Exactly two polls: the first answered busy and the second answered done.
        assertEquals(2, cloud.api.log.stream().filter(c -> "getResult".equals(c.get("method"))).count());

        // the list shows it under today's date; a tap plays it
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One GridView means one day group.
        Cloud.waitFor(() -> find(root, GridView.class).size() == 1);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, ((TextView) root.findViewById(R.id.date)).getText().toString());
        GridView grid = find(root, GridView.class).get(0);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The player is started with the clip's local path, and the VideoView is given that same
        // path.
        assertEquals(clip.getAbsolutePath(), play.getStringExtra("path"));
        VideoPlayActivity player = Cloud.open(VideoPlayActivity.class, play);
        assertEquals(clip.getAbsolutePath(),
                shadowOf((android.widget.VideoView) player.findViewById(R.id.surface_view)).getVideoPath());

        // choose the clip and delete it
        root.findViewById(R.id.choose_btn).performClick();
        // Choose mode is on, so this tap marks the clip, and the delete that follows sends its id.
        grid.performItemClick(null, 0, 0);
        root.findViewById(R.id.delet_btn).performClick();
        root.findViewById(R.id.del).performClick();
        Cloud.waitFor(() -> cloud.api.lastCall("deleteFiles") != null);
        // The ids are a comma-terminated list, so a single clip gives "<id>,".
        assertEquals(cloud.api.lastCall("getResult").get("id") + ",", cloud.api.lastCall("deleteFiles").get("ids"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the reply the list redraws with no day group, and the server no longer holds the
        // file.
        Cloud.waitFor(() -> find(root, GridView.class).isEmpty());
        assertNull(cloud.api.files.get(name));
    }

    @Test
    public void refusedOrFailedVideoRequestsSayWhyAndLeaveRecordingFree() throws Exception {
        // The camera count drops to one before the video fragment opens.
        car.addProperty("camNumber", "1");
        openMenuRow3().getView().findViewById(R.id.btn_vedio).performClick();
        ShadowLooper.idleMainLooper();
        View root = fragment(RemoteVideoFragment.class).getView();
        Cloud.waitFor(() -> cloud.api.lastCall("getFileList") != null);
        View dialog = root.findViewById(R.id.dialog);

        // the outside camera of a one-camera car: the car's refusal is shown
        main.findViewById(R.id.imgbtn_right).performClick();
        ((ViewGroup) root.findViewById(R.id.interior).getParent()).getChildAt(1).performClick();
        root.findViewById(R.id.affirm).performClick();
        Cloud.waitFor(() -> main.getString(R.string.not_surpported).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", cloud.api.lastCall("sendCommand").get("camera"));
        // After a second of clock time the dialog is hidden again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, dialog.getVisibility());

        // the inside camera, but the car goes offline before its upload: the upload fails
        main.findViewById(R.id.imgbtn_right).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        root.findViewById(R.id.interior).performClick();
        root.findViewById(R.id.affirm).performClick();
        Cloud.waitFor(() -> "1".equals(cloud.api.lastCall("sendCommand").get("camera"))
                && main.getString(R.string.refresh＿hint_vedio).equals(ShadowToast.getTextOfLatestToast()));
        // The car goes offline only after the command was accepted and the refresh hint shown.
        // After 3 s of clock time the app reports upload_fail.
        car.addProperty("status", 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Cloud.waitFor(() -> main.getString(R.string.upload_fail).equals(ShadowToast.getTextOfLatestToast()));

        // recording is free again
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The dialog opens instead of the recording_a_video toast, so the failed request freed the
        // recorder. The latest toast being still upload_fail shows that no new toast was raised.
        main.findViewById(R.id.imgbtn_right).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(main.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until either the empty hint shows or the list holds more than its header row, then
     * moves the clock 1 s so that pending UI work runs.
     */
    private PhotosFragment openPhotos() throws Exception {
        openMenuRow3().getView().findViewById(R.id.btn_photo).performClick();
        ShadowLooper.idleMainLooper();
        PhotosFragment photos = (PhotosFragment) fragment(PhotosFragment.class);
        View root = photos.getView();
        ListView list = root.findViewById(R.id.photo_list);
        Cloud.waitFor(() -> root.findViewById(R.id.tv_none_pic).getVisibility() == View.VISIBLE
                || list.getAdapter().getCount() > 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return photos;
    }

    @Test
    public void remotePhotoIsTakenOpenedInTheViewerListedAndDeleted() throws Exception {
        View root = openPhotos().getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_none_pic).getVisibility());

        // the title's camera button asks which camera; camera 2 comes back by broadcast and shoots
        main.findViewById(R.id.imgbtn_right).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectCameraActivity.class.getName(), pick.getComponent().getClassName());
        SelectCameraActivity select = Cloud.open(SelectCameraActivity.class, pick);
        // textView2 picks camera 2, and the selection screen finishes at once. The shot command
        // then goes out with camera 2 and shootType 1 for a photo.
        select.findViewById(R.id.textView2).performClick();
        assertTrue(select.isFinishing());
        Cloud.waitFor(() -> cloud.api.lastCall("sendCommand") != null);
        assertEquals("2", cloud.api.lastCall("sendCommand").get("camera"));
        assertEquals("1", cloud.api.lastCall("sendCommand").get("shootType"));

        // polled every 5 s: busy, then done; the new photo opens in the viewer
        Cloud.waitFor(() -> cloud.api.lastCall("getResult") != null);
        // The peek waits without consuming the intent, so the following getNextStartedActivity
        // takes the viewer intent.
        Cloud.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(0, show.getIntExtra("position", -1));
        List<MediaBean> shown = (List<MediaBean>) show.getSerializableExtra("list");
        assertEquals(1, shown.size());
        String name = "media/" + IMEI + "/" + cloud.api.lastCall("getResult").get("id") + ".jpg";
        // The photo URL is the server's api URL with "/api" replaced by "/files/", followed by the
        // stored name.
        assertEquals(cloud.api.url().replace("/api", "/files/") + name, shown.get(0).url);

        // the viewer fetches it into the picture folder with the car's bytes
        PhotoShowActivity viewer = Cloud.open(PhotoShowActivity.class, show);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewflow).getVisibility());
        // The viewer saves the photo into PICTURE_DIR under getCacheFileName(createAt, url).
        // Waiting for the file length to match the server bytes lets the write finish before the
        // contents are compared.
        File saved = new File(C.invariant.PICTURE_DIR, FileUtil.getCacheFileName(shown.get(0).createAt, shown.get(0).url));
        byte[] bytes = cloud.api.files.get(name);
        Cloud.waitFor(() -> saved.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        // the reloaded list shows it; choose it and delete it
        Cloud.waitFor(() -> cloud.api.log.stream().filter(c -> "getFileList".equals(c.get("method"))).count() == 2);
        // the reply is handled once it has come back over the network
        Cloud.waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !find(root, GridView.class).isEmpty();
        });
        assertEquals(View.GONE, root.findViewById(R.id.tv_none_pic).getVisibility());
        root.findViewById(R.id.choose_btn).performClick();
        GridView grid = find(root, GridView.class).get(0);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        root.findViewById(R.id.delet_btn).performClick();
        root.findViewById(R.id.del).performClick();
        Cloud.waitFor(() -> cloud.api.lastCall("deleteFiles") != null);
        assertEquals(cloud.api.lastCall("getResult").get("id") + ",", cloud.api.lastCall("deleteFiles").get("ids"));
        // A photo delete carries shootType 1.
        assertEquals("1", cloud.api.lastCall("deleteFiles").get("shootType"));
        Cloud.waitFor(() -> root.findViewById(R.id.tv_none_pic).getVisibility() == View.VISIBLE);
        assertNull(cloud.api.files.get(name));
    }

    @Test
    public void photoListPagesByDateAndATappedPhotoOpensTheViewerAtItsPlace() throws Exception {
        // 25 photos in total: 10 dated Nov 2 and 15 dated Nov 3, on minutes 00 onward.
        MediaApi store = MediaApi.of(cloud.api);
        for (int i = 0; i < 10; i++) {
            store.addShot(IMEI, 1, 1, String.format("2026-11-02 08:%02d:00", i));
        }
        for (int i = 0; i < 15; i++) {
            store.addShot(IMEI, 1, 2, String.format("2026-11-03 09:%02d:00", i));
        }
        View root = openPhotos().getView();
        ListView list = root.findViewById(R.id.photo_list);
        // page 1 (20 photos): 15 of Nov 3 and 5 of Nov 2; binding the last row asks for page 2,
        // whose 5 photos of Nov 2 join that day's group
        int rows = list.getAdapter().getCount();
        list.getAdapter().getView(rows - 1, null, list);
        // bound again while page 2 is on its way: it is asked for once
        list.getAdapter().getView(rows - 1, null, list);
        // The after_loaded toast marks that page 2 has arrived.
        Cloud.waitFor(() -> main.getString(R.string.after_loaded).equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2", cloud.api.lastCall("getFileList").get("pageNo"));
        // Two list requests in total: page 1, and page 2 once despite the two bindings.
        assertEquals(2, cloud.api.log.stream().filter(c -> "getFileList".equals(c.get("method"))).count());
        // rows below the header: one per day
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 is the header, so the day rows start at 1, with the newest day first.
        View nov3 = list.getAdapter().getView(1, null, list);
        View nov2 = list.getAdapter().getView(2, null, list);
        assertEquals("2026-11-03", ((TextView) nov3.findViewById(R.id.create_date_time)).getText().toString());
        assertEquals("2026-11-02", ((TextView) nov2.findViewById(R.id.create_date_time)).getText().toString());
        List<GridView> grids = new ArrayList<>();
        grids.add(nov3.findViewById(R.id.photos_grid));
        grids.add(nov2.findViewById(R.id.photos_grid));
        // 15 + 10 = 25, so every photo from both pages is shown.
        assertEquals(15, grids.get(0).getAdapter().getCount());
        assertEquals(10, grids.get(1).getAdapter().getCount());

        // a tap on the third photo of Nov 2 opens the viewer on that day's photos at that place
        grids.get(1).performItemClick(null, 2, 2);
        Intent show = shadowOf(main).getNextStartedActivity();
        List<MediaBean> day = (List<MediaBean>) show.getSerializableExtra("list");
        assertEquals(10, day.size());
        // The viewer gets only that day's 10 photos, and the position counts within that day.
        assertEquals(2, show.getIntExtra("position", -1));
        PhotoShowActivity viewer = Cloud.open(PhotoShowActivity.class, show);
        ViewFlow flow = viewer.findViewById(R.id.viewflow);
        assertEquals(10, flow.getAdapter().getCount());
        // The flow selects the child at that same position.
        assertEquals(flow.getChildAt(2), flow.getSelectedView());

        // delete with nothing chosen deletes all photos
        root.findViewById(R.id.choose_btn).performClick();
        root.findViewById(R.id.delet_btn).performClick();
        assertEquals(main.getString(R.string.delete_all), ((TextView) root.findViewById(R.id.del)).getText().toString());
        root.findViewById(R.id.del).performClick();
        Cloud.waitFor(() -> root.findViewById(R.id.tv_none_pic).getVisibility() == View.VISIBLE);
        // A delete-all request carries no ids, and it empties the server store.
        assertFalse(cloud.api.lastCall("deleteFiles").containsKey("ids"));
        assertTrue(cloud.api.files.isEmpty());
    }

    /**
     * Given a single "url" extra, the viewer shows the plain image view, hides the flow and
     * finishes when the image is tapped.
     */
    @Test
    public void viewerShowsOneLocalFileAndClosesOnTap() throws Exception {
        // a picture the device browser fetched
        String url = ApiServer.str(MediaApi.of(cloud.api).addShot(IMEI, 1, 1, "2026-11-01 10:00:00"), "url");
        File local = new File(C.invariant.FTP_DIR, "IMG_0001.jpg");
        Files.write(local.toPath(), cloud.api.files.get(url.substring(url.indexOf("/files/") + 7)));
        Intent intent = new Intent(main, PhotoShowActivity.class).putExtra("url", "file://" + local.getAbsolutePath());
        PhotoShowActivity viewer = Cloud.open(PhotoShowActivity.class, intent);
        android.widget.ImageView image = viewer.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.viewflow).getVisibility());
        Cloud.waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        image.performClick();
        assertTrue(viewer.isFinishing());
    }
}
