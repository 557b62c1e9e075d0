/*
 * Robolectric tests of syncing a dashcam's photos and videos to the phone. Each test gets a
 * DashcamLink (a signed-in user, an online car, a running device server, and Wi-Fi shadows that
 * point discovery at loopback) and stops it afterwards, which ends the screens and clears all
 * download tasks. The tests drive the app by clicks, then check the device's files, the local
 * copies under the FTP download folder, the DownloadManager tasks, toasts and started intents. The
 * device's send rate is throttled so that a pause or delete lands mid-transfer. Some tests read or
 * shift private fields by reflection to reach timeouts or stored state.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.fennovel.anbeisi.R;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.talrator.tujun2.activity.DelFileActivity;
import com.talrator.tujun2.activity.DownloadListActivity;
import com.talrator.tujun2.activity.PhotoShowActivity;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.activity.VideoPlayActivity;
import com.talrator.tujun2.download.IDownload;
import com.talrator.tujun2.fragment.RemoteSyncFragment;
import com.talrator.tujun2.ftp.FTPManager2;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashcamSyncTest {

    /**
     * Folder paths on the device. VIDEOS2 lies under a second card's root.
     */
    private static final String PHOTOS = "/mnt/sdcard/DVRMEDIA/CarRecorder/PHOTO/20260301";
    private static final String VIDEOS = "/mnt/sdcard/DVRMEDIA/CarRecorder/GENERAL/20260301";
    private static final String VIDEOS2 = "/mnt/sdcard2/HDIT/Remote/VIDEO/20260302";

    private DashcamLink link;

    @Before
    public void setUp() throws Exception {
        // DashcamLink takes the password from the account's last four digits and the plate from
        // the IMEI's last five.
        link = new DashcamLink("13800000091", "356000000000091");
    }

    @After
    public void tearDown() throws Exception {
        link.stop();
    }

    /**
     * The name is appended with no separator, so FTP_DIR must already end in one.
     */
    private static byte[] local(String name) throws Exception {
        return Files.readAllBytes(new File(C.invariant.FTP_DIR + name).toPath());
    }

    /**
     * The device's copy of the same file, used for byte-for-byte comparisons with the local one.
     */
    private byte[] device(String path) throws Exception {
        return Files.readAllBytes(link.cam.file(path).toPath());
    }

    private boolean toasted(int res) {
        // The null check covers the case where no toast has been shown yet.
        return ShadowToast.getLatestToast() != null
                && link.main.getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectAsksTheCarToTurnItsWifiOnThenJoinsDiscoversAndLogsIn() throws Exception {
        link.openMain();
        // The access point was never made visible, so the first scan finds nothing and the app has
        // to ask the cloud for help.
        link.openSync();
        // The access point is not visible: the app asks the cloud to turn the device's Wi-Fi on.
        Cloud.waitFor(() -> link.car.has("wifiOn"));
        assertEquals("WIFI,ON", link.cloud.api.lastCall("commandChannel").get("commd"));
        assertEquals(link.imei, link.cloud.api.lastCall("commandChannel").get("imei"));
        link.apVisible();
        // On its next try the app joins it with the last 8 characters of the IMEI as key.
        Cloud.waitFor(() -> link.savedNetwork() != null);
        // WifiConfiguration keeps the key in quotes; the last 8 characters of 356000000000091 are
        // 00000091.
        assertEquals("\"00000091\"", link.savedNetwork().preSharedKey);
        link.joined();
        Cloud.waitFor(() -> DashcamLink.text(link.sync.getView(), R.id.connect_state_tv)
                .equals(link.main.getString(R.string.is_connected)));
        // Discovery went to the gateway, which DashcamLink set to 127.0.0.1.
        assertTrue(link.cam.discoveries.get() > 0);
        assertEquals("127.0.0.1", FTPManager2.SERVER);
        assertEquals(link.cam.ftpPort(), FTPManager2.PORT);
        // The device reports no firmware port, so the flag stays false.
        assertFalse(GlobalParams.instance.has_support_fir_port);
    }

    @Test
    public void connectReportsARefusedWifiCommandAndGivesUpAfterAMinute() throws Exception {
        // Status 0 makes the server turn down the Wi-Fi command, and the app shows the refusal as
        // a toast.
        link.car.addProperty("status", 0);
        link.openMain();
        link.openSync();
        // Offline car: the cloud's code comes back as the message.
        Cloud.waitFor(() -> toasted(R.string.device_interrup));
        link.car.addProperty("status", 1);
        // Once the car is back online, tapping the connection-state row starts over.
        link.sync.getView().findViewById(R.id.connect_state_rl).performClick();
        Cloud.waitFor(() -> link.car.has("wifiOn"));
        // The access point never shows; the retries stop a minute after the first one (as if it had
        // been a minute ago).
        Field first = link.sync.getClass().getDeclaredField("mBeforeTimes");
        first.setAccessible(true);
        // mBeforeTimes holds when the first try was made; moving it back 61000 ms puts the next
        // check past the one-minute limit.
        first.setLong(link.sync, first.getLong(link.sync) - 61000);
        Cloud.waitFor(() -> toasted(R.string.dialog_open_wifi_erro));
        assertEquals(link.main.getString(R.string.not_connected), DashcamLink.text(link.sync.getView(), R.id.connect_state_tv));
        link.sync.getView().findViewById(R.id.btn_image).performClick();
        assertTrue(toasted(R.string.not_connected));
        // The app gave up without saving a network or sending any discovery.
        assertNull(link.savedNetwork());
        assertEquals(0, link.cam.discoveries.get());
    }

    @Test
    public void browseShowsTheNonEmptyMediaFoldersThenTheFilesWithTheirDatesAndFetchesThumbnails() throws Exception {
        link.connect();
        ListView photos = link.media(R.id.btn_image, "20260301");
        // The empty photo folder of the second card is left out.
        assertEquals(Arrays.asList("20260301"), DashcamLink.names(photos));
        // A rate of 1000 bytes per second keeps the thumbnail transfers running while the row is
        // tapped and checked.
        link.cam.setDownloadRate(1000);
        ListView folder = link.open(photos, "20260301", PHOTOS, "IMG_0001.jpg");
        assertEquals(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg"), DashcamLink.names(folder));
        // Tapping a file shows its buttons (the rows are drawn again while the thumbnails load).
        View row = DashcamLink.row(folder, "IMG_0001.jpg");
        folder.performItemClick(row, folder.indexOfChild(row), 0);
        ShadowLooper.idleMainLooper();
        // The row is looked up again because the list may have replaced its child views during the
        // thumbnail loads.
        assertEquals(View.VISIBLE, DashcamLink.row(folder, "IMG_0001.jpg").findViewById(R.id.opration_layout).getVisibility());
        // The device file's modification time must appear in the row's creation text, formatted to
        // the minute.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(f.format(new Date(link.cam.file(PHOTOS + "/IMG_0001.jpg").lastModified())),
                DashcamLink.text(DashcamLink.row(folder, "IMG_0001.jpg"), R.id.file_creation));
        // The thumbnails come down by themselves, once each, whole.
        Cloud.waitFor(() -> new File(C.invariant.FTP_DIR + "IMG_0001.jpg").exists()
                && new File(C.invariant.FTP_DIR + "IMG_0002.jpg").exists());
        assertArrayEquals(device(PHOTOS + "/IMG_0001.jpg"), local("IMG_0001.jpg"));
        assertArrayEquals(device(PHOTOS + "/IMG_0002.jpg"), local("IMG_0002.jpg"));
        // Exactly one task per thumbnail, so redrawing the rows did not queue a duplicate.
        assertEquals(1, DashcamLink.tasks(PHOTOS + "/IMG_0001.jpg"));
        assertEquals(1, DashcamLink.tasks(PHOTOS + "/IMG_0002.jpg"));
    }

    @Test
    public void downloadQueuesTheFileOnceAndTheCopyHasTheDevicesBytes() throws Exception {
        link.connect();
        ListView videos = link.media(R.id.btn_vedio, "20260301");
        // Both video folders hold files, so both are listed.
        assertEquals(Arrays.asList("20260301", "20260302"), DashcamLink.names(videos));
        ListView folder = link.open(videos, "20260301", VIDEOS, "VID_0001.mp4");
        View row = DashcamLink.row(folder, "VID_0001.mp4");
        // Without an RTSP port the device's videos cannot be previewed.
        assertEquals(View.GONE, row.findViewById(R.id.file_sync_preview_btn).getVisibility());
        row.findViewById(R.id.file_sync_download_btn).performClick();
        // The task is looked up by its device path, and the test waits until it reaches the done
        // state.
        Cloud.waitFor(() -> DashcamLink.task(VIDEOS + "/VID_0001.mp4").mState == IDownload.STATE_DONE);
        assertArrayEquals(device(VIDEOS + "/VID_0001.mp4"), local("VID_0001.mp4"));
        // Once done, no temporary file is left beside the copy.
        assertFalse(new File(C.invariant.FTP_DIR + "VID_0001.mp4.tmp").exists());
        row.findViewById(R.id.file_sync_download_btn).performClick();
        // A second tap only toasts task_exist and adds no task.
        assertTrue(toasted(R.string.task_exist));
        assertEquals(1, DashcamLink.tasks(VIDEOS + "/VID_0001.mp4"));
    }

    @Test
    public void previewOpensPhotosAndStreamsVideosOverRtspAndDeleteRemovesFromTheDevice() throws Exception {
        // The port is set before connecting, so discovery reports it and the preview button
        // appears.
        link.cam.rtspPort = 8554;
        link.connect();
        assertTrue(GlobalParams.instance.has_support_rtsp_port);
        ListView videos = link.media(R.id.btn_vedio, "20260302");
        ListView folder = link.open(videos, "20260302", VIDEOS2, "VID_0101.mp4");
        View row = DashcamLink.row(folder, "VID_0101.mp4");
        row.findViewById(R.id.file_sync_preview_btn).performClick();
        Intent play = shadowOf(link.main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The stream URL is the device host and RTSP port, then the device path encoded in Base64
        // from UTF-8 bytes.
        assertEquals("rtsp://127.0.0.1:8554/" + Base64.getEncoder().encodeToString((VIDEOS2 + "/VID_0101.mp4").getBytes("UTF-8")),
                play.getStringExtra("path"));
        VideoPlayActivity player = Cloud.open(VideoPlayActivity.class, play);
        assertEquals(play.getStringExtra("path"),
                shadowOf((android.widget.VideoView) player.findViewById(R.id.surface_view)).getVideoPath());

        row.findViewById(R.id.file_sync_del_btn).performClick();
        // textView1 is the confirm button of the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick();
        Cloud.waitFor(() -> toasted(R.string.ftp_delete_success));
        assertFalse(link.cam.file(VIDEOS2 + "/VID_0101.mp4").exists());
        // The row disappears only after the list reloads from the device, so the test waits for
        // it.
        Cloud.waitFor(() -> DashcamLink.row(folder, "VID_0101.mp4") == null);

        // A folder goes with what it holds.
        link.main.getFmgr().popBackStackImmediate();
        View dir = DashcamLink.row(videos, "20260301");
        dir.findViewById(R.id.file_sync_del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick();
        // Deleting a folder row removes the folder and everything inside it on the device.
        Cloud.waitFor(() -> !link.cam.file(VIDEOS).exists());

        ListView photos = link.media(R.id.btn_image, "20260301");
        ListView pics = link.open(photos, "20260301", PHOTOS, "IMG_0001.jpg");
        // A photo preview needs the local thumbnail copy, so the test waits for it and then idles
        // the looper so the row can update.
        Cloud.waitFor(() -> new File(C.invariant.FTP_DIR + "IMG_0001.jpg").exists());
        ShadowLooper.idleMainLooper();
        DashcamLink.row(pics, "IMG_0001.jpg").findViewById(R.id.file_sync_preview_btn).performClick();
        Intent show = shadowOf(link.main).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
        // Photos open from their local copy as a file URL, while videos stream from the device.
        assertEquals("file://" + C.invariant.FTP_DIR + "IMG_0001.jpg", show.getStringExtra("url"));
        PhotoShowActivity shown = Cloud.open(PhotoShowActivity.class, show);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.image).getVisibility());
    }

    /** The transfer list's row for a file name. */
    private static View transfer(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Transfer rows show the name in download_label rather than file_name.
            View t = list.getChildAt(i).findViewById(R.id.download_label);
            if (t != null && name.equals(((android.widget.TextView) t).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps download on VID_0001.mp4 in the video list, with the device sending at the given rate. */
    private DownloadManager.DownloadListenerImpl tapVideoDownload(int bytesPerSecond) throws Exception {
        link.cam.setDownloadRate(bytesPerSecond);
        ListView videos = link.media(R.id.btn_vedio, "20260301");
        ListView folder = link.open(videos, "20260301", VIDEOS, "VID_0001.mp4");
        DashcamLink.row(folder, "VID_0001.mp4").findViewById(R.id.file_sync_download_btn).performClick();
        return DashcamLink.task(VIDEOS + "/VID_0001.mp4");
    }

    /** Queues VID_0001.mp4 from the video list, slowly, and waits until bytes arrive. */
    private DownloadManager.DownloadListenerImpl slowVideoDownload() throws Exception {
        // 20000 bytes per second is slow enough that the transfer is still running when the test
        // pauses or deletes it.
        DownloadManager.DownloadListenerImpl task = tapVideoDownload(20000);
        Cloud.waitFor(() -> task.progress > 0);
        return task;
    }

    /** Waits until a paused task's transfer has ended on the device; returns the partial file's length. */
    private long stopped(DownloadManager.DownloadListenerImpl task) throws Exception {
        // The test needs both the paused state and the device reporting no open download session,
        // so the file length cannot change after this returns.
        Cloud.waitFor(() -> task.mState == IDownload.STATE_PAUSE && link.cam.downloadSessions() == 0);
        ShadowLooper.idleMainLooper();
        assertEquals(IDownload.STATE_PAUSE, (int) task.mState);
        return new File(task.fileSavePath).length();
    }

    @Test
    public void transferListShowsProgressPausesResumesDeletesAndOpensFinishedFiles() throws Exception {
        link.connect();
        ListView photos = link.media(R.id.btn_image, "20260301");
        link.open(photos, "20260301", PHOTOS, "IMG_0001.jpg");
        // After the two thumbnails are done and the video is queued, the list holds three tasks.
        Cloud.waitFor(() -> new File(C.invariant.FTP_DIR + "IMG_0002.jpg").exists());
        DownloadManager.DownloadListenerImpl video = slowVideoDownload();
        int size = (int) link.cam.file(VIDEOS + "/VID_0001.mp4").length();

        link.main.findViewById(R.id.tv_right).performClick();
        Intent next = shadowOf(link.main).getNextStartedActivity();
        assertEquals(DownloadListActivity.class.getName(), next.getComponent().getClassName());
        DownloadListActivity screen = Cloud.open(DownloadListActivity.class, next);
        ListView list = screen.findViewById(R.id.list);
        // The adapter's count includes header views, so those are subtracted to count only tasks.
        assertEquals(3, list.getAdapter().getCount() - ((android.widget.HeaderViewListAdapter) list.getAdapter()).getHeadersCount());

        // Pause all, then resume and pause the one task; its row shows what has come so far.
        transfer(list, "VID_0001.mp4").findViewById(R.id.all).performClick();
        long kept = stopped(video);
        // The pause caught the file partway: some bytes kept, fewer than the full size.
        assertTrue(kept > 0 && kept < size);
        ShadowLooper.idleMainLooper();
        // A paused row shows bytes received over total size, both formatted by AppUtil.
        assertEquals(AppUtil.formateFileSize(video.progress) + "/" + AppUtil.formateFileSize(size),
                DashcamLink.text(transfer(list, "VID_0001.mp4"), R.id.download_state));
        transfer(list, "VID_0001.mp4").findViewById(R.id.progress_btn).performClick();
        // progress_btn toggles between resume and pause; the file growing past kept shows that the
        // resume continued the transfer.
        Cloud.waitFor(() -> new File(video.fileSavePath).length() > kept);
        transfer(list, "VID_0001.mp4").findViewById(R.id.progress_btn).performClick();
        stopped(video);
        link.cam.setDownloadRate(0);
        transfer(list, "VID_0001.mp4").findViewById(R.id.progress_btn).performClick();
        Cloud.waitFor(() -> video.mState == IDownload.STATE_DONE);
        // The finished copy matches the device's bytes, so the pieces written across the pauses
        // were joined correctly.
        assertArrayEquals(device(VIDEOS + "/VID_0001.mp4"), local("VID_0001.mp4"));

        // Finished files open in their viewers.
        ShadowLooper.idleMainLooper();
        transfer(list, "VID_0001.mp4").findViewById(R.id.item).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // A finished video opens from its local path with no scheme, while the photo below gets a
        // file URL.
        assertEquals(C.invariant.FTP_DIR + "VID_0001.mp4", play.getStringExtra("path"));
        transfer(list, "IMG_0001.jpg").findViewById(R.id.item).performClick();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("file://" + C.invariant.FTP_DIR + "IMG_0001.jpg", show.getStringExtra("url"));

        // Delete a task and its file.
        transfer(list, "IMG_0002.jpg").findViewById(R.id.up_down_btn).performClick();
        transfer(list, "IMG_0002.jpg").findViewById(R.id.delet).performClick();
        // up_down_btn shows the row's controls, delet chooses the row, and the screen's del button
        // deletes it.
        screen.findViewById(R.id.del).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(transfer(list, "IMG_0002.jpg"));
        assertNull(DashcamLink.task(PHOTOS + "/IMG_0002.jpg"));
        // Deleting the task also removes its downloaded file.
        assertFalse(new File(C.invariant.FTP_DIR + "IMG_0002.jpg").exists());
    }

    /** The system's connectivity broadcast, to the receivers the app registers and its manifest declares. */
    private static void networkChanged() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the looper lets the receivers run before the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void leavingWifiPausesRunningDownloads() throws Exception {
        link.connect();
        DownloadManager.DownloadListenerImpl video = slowVideoDownload();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Another Wi-Fi change leaves the download running.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        networkChanged();
        ShadowLooper.idleMainLooper();
        // A change that leaves Wi-Fi as the active network does not pause the download.
        assertEquals(IDownload.STATE_PLAY, (int) video.mState);
        // Off Wi-Fi, it pauses and the partial file stays.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        networkChanged();
        long kept = stopped(video);
        // Moving to mobile data pauses the download and keeps the partial file.
        assertTrue(kept > 0 && kept < link.cam.file(VIDEOS + "/VID_0001.mp4").length());
    }

    // ---- stopping transfers: a pause before the transfer starts, a deleted running task ----

    /** The transfer list, opened from the title bar. */
    private DownloadListActivity transfers() {
        link.main.findViewById(R.id.tv_right).performClick();
        // Robolectric only records the start request, so the activity is built from that intent.
        return Cloud.open(DownloadListActivity.class, shadowOf(link.main).getNextStartedActivity());
    }

    @Test
    public void pausingRightAfterResumingStopsTheTransferOnceItStarts() throws Exception {
        link.connect();
        DownloadManager.DownloadListenerImpl video = slowVideoDownload();
        ListView list = transfers().findViewById(R.id.list);
        transfer(list, "VID_0001.mp4").findViewById(R.id.progress_btn).performClick();
        // Pausing first means the next resume has to set up a fresh transfer.
        stopped(video);
        // Resume, and pause again before the transfer is set up.
        transfer(list, "VID_0001.mp4").findViewById(R.id.progress_btn).performClick();
        // This pause is tapped right after the resume, before the resumed transfer has started.
        transfer(list, "VID_0001.mp4").findViewById(R.id.progress_btn).performClick();
        Thread.sleep(1000);
        long kept = stopped(video);
        Thread.sleep(1000);
        // Two readings taken a second apart give the same length, so no transfer went on after the
        // late pause.
        assertEquals(kept, stopped(video));
    }

    @Test
    public void deletingARunningTransferStopsItAndItsRecordStaysDeleted() throws Exception {
        link.connect();
        DownloadManager.DownloadListenerImpl video = tapVideoDownload(5000);
        Cloud.waitFor(() -> video.progress > 0);
        DownloadListActivity screen = transfers();
        ListView list = screen.findViewById(R.id.list);
        // Tapping the row's item shows its delete control.
        transfer(list, "VID_0001.mp4").findViewById(R.id.item).performClick();
        transfer(list, "VID_0001.mp4").findViewById(R.id.delet).performClick();
        screen.findViewById(R.id.del).performClick();
        // Deleting must also close the transfer on the device.
        Cloud.waitFor(() -> link.cam.downloadSessions() == 0);
        ShadowLooper.idleMainLooper();
        assertNull(DashcamLink.task(VIDEOS + "/VID_0001.mp4"));
        assertFalse(new File(video.fileSavePath).exists());
        Field db = DownloadManager.class.getDeclaredField("db");
        db.setAccessible(true);
        // DownloadManager keeps tasks in a static DbUtils store, read here by reflection; no
        // stored row for the URL may remain, not only no in-memory task.
        assertTrue(((DbUtils) db.get(null)).findAll(Selector.from(DownloadManager.DownloadListenerImpl.class)
                .where("url", "=", VIDEOS + "/VID_0001.mp4")).isEmpty());
    }

    @Test
    public void oldDeleteDialogOpensWithItsExtrasAndBroadcastsTheFile() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DelFileActivity.class)
                .putExtra("name", PHOTOS + "/IMG_0001.jpg").putExtra("type", 0);
        DelFileActivity dialog = Cloud.open(DelFileActivity.class, start);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.flow_layout).getVisibility());
        List<Intent> sent = new ArrayList<>();
        // The dialog broadcasts through LocalBroadcastManager, so the receiver is registered there
        // to capture what it sends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(RemoteSyncFragment.ftpAction));
        dialog.findViewById(R.id.textView1).performClick();
        ShadowLooper.idleMainLooper();
        // Only the last broadcast is checked, the one the confirm tap sent.
        Intent del = sent.get(sent.size() - 1);
        assertEquals("com.talrator.tujun2.FTP_CONN_ACTION", del.getAction());
        assertEquals(PHOTOS + "/IMG_0001.jpg", del.getStringExtra("fileName"));
        assertEquals(0, del.getIntExtra("fileType", -1));
        // Confirming also closes the dialog.
        assertTrue(dialog.isFinishing());
    }

    // ---- sessions, threads and receivers of the sync screens ----

    @Test
    public void browsingTheDeviceLeavesNoFtpSessionOpen() throws Exception {
        link.connect();
        // The photo list and its deeper scan, then a folder: each load ends its session.
        ListView photos = link.media(R.id.btn_image, "20260301");
        // pd_remote_file is the progress view of the deeper scan; it must be gone and every browse
        // session closed.
        View scan = link.main.getFmgr().findFragmentByTag(DashcamLink.MEDIA + "1").getView().findViewById(R.id.pd_remote_file);
        Cloud.waitFor(() -> scan.getVisibility() == View.GONE && link.cam.browseSessions() == 0);
        link.open(photos, "20260301", PHOTOS, "IMG_0001.jpg");
        Cloud.waitFor(() -> link.cam.browseSessions() == 0);
    }

    @Test
    public void closingTheSyncScreenStopsJoiningTheCarsWifi() throws Exception {
        link.apVisible();
        link.openMain();
        link.openSync();
        Cloud.waitFor(() -> link.savedNetwork() != null);
        link.mainController.pause().stop().destroy();
        // Destroying the activity removes the network the app had saved for the car.
        assertNull(link.savedNetwork());
        // The joining loop tries again every 5 s while it runs.
        Thread.sleep(6000);
        // Waiting longer than one 5 s retry shows the loop has stopped rather than just not having
        // run yet.
        assertNull(link.savedNetwork());
    }

    @Test
    public void closingTheSyncScreenWhileItWaitsForTheCarsWifiEndsItsRetries() throws Exception {
        link.openMain();
        link.openSync();
        // The cloud's answer has come, so the screen waits 3 s and then tries again.
        Field answered = link.sync.getClass().getDeclaredField("isOpenWifi");
        answered.setAccessible(true);
        // isOpenWifi turns true once the cloud has answered, which is when the 3 s wait starts.
        Cloud.waitFor(() -> answered.getBoolean(link.sync));
        link.mainController.pause().stop().destroy();
        // That retry may not reach the closed screen.
        Thread.sleep(4000);
        ShadowLooper.idleMainLooper();
        assertFalse(toasted(R.string.dialog_open_wifi_erro));
        // Nor does closing it switch the phone to another saved network.
        assertNull(DashcamLink.wifi().getLastEnabledNetwork());
    }

    /** The system's announcement that a device's pairing changed. */
    private static void bondChanged(BluetoothDevice d, int state) {
        // The shadow's bond state is set before the broadcast, so the device reports the new state
        // when a receiver asks.
        shadowOf(d).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bluetoothPairingFollowsOnlyTheDashcamTheAppPairsAndEndsWithTheSync() throws Exception {
        List<Integer> seen = new ArrayList<>();
        // Records the what code of every message the sync reports.
        GlobalParams.instance.mSync.setCallback(m -> seen.add(m.what));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dashcam = bt.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice headset = bt.getRemoteDevice("00:11:22:33:44:66");
        // Another device paired or unpaired in the phone's settings: no failure, no connection.
        bondChanged(headset, BluetoothDevice.BOND_NONE);
        bondChanged(headset, BluetoothDevice.BOND_BONDED);
        // Idling 11 s of looper time runs any delayed connection the bond changes could have
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(new ArrayList<Integer>(), seen);
        // The dashcam the app pairs with is connected to once paired.
        GlobalParams.instance.mSync.connect(dashcam.getAddress());
        ShadowLooper.idleMainLooper();
        // Pairing started by the app reports 100 and then 106.
        assertEquals(Arrays.asList(100, 106), seen);
        seen.clear();
        bondChanged(dashcam, BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Once the app's own device is bonded, the delayed connection reports 100 first, and the
        // address is then saved as the default device.
        assertEquals(100, (int) seen.get(0));
        Cloud.waitFor(() -> dashcam.getAddress().equals(SharedPref.instance.getBleDefDev()));
        // Paired again, but the sync is ended before the connection is due.
        shadowOf(dashcam).setBondState(BluetoothDevice.BOND_NONE);
        GlobalParams.instance.mSync.connect(dashcam.getAddress());
        bondChanged(dashcam, BluetoothDevice.BOND_BONDED);
        // destroy comes after the bond change but before the delayed connection, which must then
        // never report anything.
        GlobalParams.instance.mSync.destroy();
        seen.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(new ArrayList<Integer>(), seen);
    }

    /** The older remote-sync list (RemoteSyncFragment) of a device folder, over the sync screen. */
    private RemoteSyncFragment remoteSync(String dir) {
        RemoteSyncFragment f = new RemoteSyncFragment();
        Bundle b = new Bundle();
        b.putString("dir", dir);
        f.setArguments(b);
        // The fragment is tagged with its folder path and added on top of the sync screen in
        // fragmentRoot.
        link.main.getFmgr().beginTransaction().add(R.id.fragmentRoot, f, dir).commit();
        ShadowLooper.idleMainLooper();
        return f;
    }

    @Test
    public void olderSyncListTellsAMissingFolderFromAnUnreachableDevice() throws Exception {
        link.connect();
        // Adding 9 to the path names a folder that does not exist on the device.
        RemoteSyncFragment missing = remoteSync(PHOTOS + "9");
        Cloud.waitFor(() -> missing.getView().findViewById(R.id.error_tips).getVisibility() == View.VISIBLE);
        assertEquals(link.main.getString(R.string.ftp_file_not_exist), DashcamLink.text(missing.getView(), R.id.error_tips));
        // With the device stopped, the connection fails, and the list must say so rather than
        // report a missing folder.
        link.cam.stop();
        RemoteSyncFragment away = remoteSync(PHOTOS);
        Cloud.waitFor(() -> away.getView().findViewById(R.id.error_tips).getVisibility() == View.VISIBLE);
        assertEquals(link.main.getString(R.string.ftp_conn_failure_tips), DashcamLink.text(away.getView(), R.id.error_tips));
    }

    @Test
    public void olderSyncListDeletesOnlyOnTheAppsOwnDeleteDialog() throws Exception {
        link.connect();
        RemoteSyncFragment list = remoteSync(PHOTOS);
        ListView rows = list.getView().findViewById(R.id.file_list_view);
        Cloud.waitFor(() -> DashcamLink.row(rows, "IMG_0002.jpg") != null);
        // The same action and extras from outside the app delete nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RemoteSyncFragment.ftpAction)
                .putExtra("fileName", PHOTOS + "/IMG_0001.jpg").putExtra("fileType", 0));
        ShadowLooper.idleMainLooper();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DelFileActivity.class)
                .putExtra("name", PHOTOS + "/IMG_0002.jpg").putExtra("type", 0);
        Cloud.open(DelFileActivity.class, start).findViewById(R.id.textView1).performClick();
        Cloud.waitFor(() -> toasted(R.string.ftp_delete_success) && DashcamLink.row(rows, "IMG_0002.jpg") == null);
        assertFalse(link.cam.file(PHOTOS + "/IMG_0002.jpg").exists());
        assertTrue(link.cam.file(PHOTOS + "/IMG_0001.jpg").exists());
        // The file named in the outside broadcast is still on the device and still listed.
        assertTrue(DashcamLink.row(rows, "IMG_0001.jpg") != null);
    }
}
