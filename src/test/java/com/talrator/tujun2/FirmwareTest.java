/*
 * Tests firmware handling against a simulated cloud and dashcam held by a DashcamLink. setUp
 * publishes an 8 MB release "V2.0" for type "T1" while the cloud records the car at V1.0. The
 * tests go from home through the car list to the firmware list, and download the image into
 * DOWNLOAD_DIR/firmware. They then upload it to the dashcam from the sync screen's upgrade button,
 * including a cut-off upload that is resumed. The helpers firmwareList, row, downloadFirmware and
 * upgrade hold the screen path and taps. tearDown stops the link and empties the firmware
 * directory, because files left there would show up in a later test's upgrade list.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.activity.CarListActivity;
import com.talrator.tujun2.activity.DownloadFirmwareListActivity;
import com.talrator.tujun2.activity.FirmwareUpgradeActivity;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.download.IDownload;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Dashcam;
import standin.FirmwareApi;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /**
     * The name the app gives the downloaded release. It is checked against the download's save
     * path, the saved file and the rows of the upgrade list.
     */
    private static final String IMAGE = "T1@V2.0";

    private DashcamLink link;
    private byte[] image;
    private String url;

    @Before
    public void setUp() throws Exception {
        link = new DashcamLink("13800000101", "356000000000101");
        // The cloud's record of the car's software version, older than the V2.0 released below.
        link.car.addProperty("sfVersion", "V1.0");
        // Twice the 4 MB that Linux lets a socket's send buffer grow to: more than the link to the
        // device holds, so a cut-off upload is met while the app still writes.
        image = Dashcam.content("FIRMWARE-T1-V2.0", 8 << 20);
        // release returns the download URL, and DashcamLink.task(url) later finds the app's
        // download task by that URL.
        url = FirmwareApi.of(link.cloud.api).release("T1", "V2.0", image);
    }

    @After
    public void tearDown() throws Exception {
        link.stop();
        // listFiles returns null when the directory was never created, and the loop checks for
        // that. Only the files are deleted; the directory stays.
        File[] left = new File(C.invariant.DOWNLOAD_DIR + "firmware/").listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
    }

    private boolean toasted(int res) {
        // Only the latest toast counts, so a matching toast followed by any other toast reads as
        // false.
        return ShadowToast.getLatestToast() != null
                && link.main.getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Home's car list -> the car -> check update: the firmware list for its IMEI. */
    private DownloadFirmwareListActivity firmwareList() throws Exception {
        link.main.findViewById(R.id.titlebar).findViewById(R.id.tv_right).performClick();
        Intent carList = shadowOf(link.main).getNextStartedActivity();
        assertEquals(CarListActivity.class.getName(), carList.getComponent().getClassName());
        CarListActivity cars = Cloud.open(CarListActivity.class, carList);
        ListView list = cars.findViewById(R.id.list);
        // Child 2 is the row tapped next, so at least three children must be laid out first.
        Cloud.waitFor(() -> list.getChildCount() > 2);
        list.performItemClick(list.getChildAt(2), 2, 2);
        cars.findViewById(R.id.check_update).performClick();
        Intent next = shadowOf(cars).getNextStartedActivity();
        // The car list passes the chosen car's IMEI to the firmware list under the "imeis" extra.
        assertEquals(link.imei, next.getStringExtra("imeis"));
        DownloadFirmwareListActivity screen = Cloud.open(DownloadFirmwareListActivity.class, next);
        ListView rows = screen.findViewById(R.id.list);
        // The list is visible with at least two children, so child 1, the release row that row()
        // reads, exists.
        Cloud.waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 1);
        return screen;
    }

    private static View row(DownloadFirmwareListActivity screen) {
        // Child 1 is used as the release's row in every test.
        return ((ListView) screen.findViewById(R.id.list)).getChildAt(1);
    }

    @Test
    public void checkAndDownloadWithProgressPauseAndDeleteThenGoToTheDevice() throws Exception {
        link.openMain();
        DownloadFirmwareListActivity screen = firmwareList();
        assertEquals(link.car.get("plateNum").getAsString(), DashcamLink.text(row(screen), R.id.download_label));
        assertEquals(screen.getString(R.string.firmwarelist_not_download), DashcamLink.text(row(screen), R.id.download_state));

        // fileRate slows the simulated file server so that the download is still running when it
        // is paused. It is set back to 0 before resuming, and the download is then expected to
        // finish.
        link.cloud.api.fileRate = 10000;
        row(screen).findViewById(R.id.progress_btn).performClick();
        // Not on Wi-Fi: the app asks before it downloads.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The task only exists once the download has started, and progress > 0 shows bytes have
        // arrived.
        Cloud.waitFor(() -> DashcamLink.task(url) != null && DashcamLink.task(url).progress > 0);
        DownloadManager.DownloadListenerImpl task = DashcamLink.task(url);
        // While running, the download writes to a ".tmp" file. When done, the file carries the
        // plain name.
        assertEquals(C.invariant.DOWNLOAD_DIR + "firmware/" + IMAGE + ".tmp", task.fileSavePath);
        // A second tap on the same button pauses the download.
        row(screen).findViewById(R.id.progress_btn).performClick();
        Cloud.waitFor(() -> task.mState == IDownload.STATE_PAUSE);
        // The sleep and the idle give the writer time to stop and the row time to redraw before
        // the file length is read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        long kept = new File(task.fileSavePath).length();
        // A partial file, longer than 0 and shorter than the image, shows the pause came
        // mid-download.
        assertTrue(kept > 0 && kept < image.length);
        // The paused row shows downloaded and total size, each formatted by
        // AppUtil.formateFileSize and joined by "/".
        assertEquals(AppUtil.formateFileSize(task.progress) + "/" + AppUtil.formateFileSize(image.length),
                DashcamLink.text(row(screen), R.id.download_state));

        link.cloud.api.fileRate = 0;
        row(screen).findViewById(R.id.progress_btn).performClick();
        // Resuming asks the same mobile-data question again.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Cloud.waitFor(() -> task.mState == IDownload.STATE_DONE);
        // The finished file must match the released image byte for byte.
        assertArrayEquals(image, Files.readAllBytes(new File(C.invariant.DOWNLOAD_DIR + "firmware/" + IMAGE).toPath()));

        // Done: on to the device connection screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // type 2 is the extra after which MainActivity shows the remote_sync fragment, as the next
        // lines check.
        assertEquals(2, next.getIntExtra("type", 0));
        // MainActivity is already running, so the intent is delivered through newIntent, and the
        // looper is idled to apply it.
        link.mainController.newIntent(next);
        ShadowLooper.idleMainLooper();
        assertTrue(link.main.getFmgr().findFragmentByTag("remote_sync").isVisible());

        // Delete the download: the file goes, the list comes again from the cloud.
        row(screen).findViewById(R.id.up_down_btn).performClick();
        // The row's delet button followed by the screen's del button removes the download.
        row(screen).findViewById(R.id.delet).performClick();
        screen.findViewById(R.id.del).performClick();
        Cloud.waitFor(() -> DashcamLink.text(row(screen), R.id.download_state).equals(screen.getString(R.string.firmwarelist_not_download)));
        // The deleted download's task is gone from the download manager as well as its file.
        assertNull(DashcamLink.task(url));
        assertFalse(new File(C.invariant.DOWNLOAD_DIR + "firmware/" + IMAGE).exists());
    }

    /** Downloads the release from the firmware list, as a user on mobile data does. */
    private void downloadFirmware() throws Exception {
        DownloadFirmwareListActivity screen = firmwareList();
        row(screen).findViewById(R.id.progress_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Both conditions are needed, because the task does not exist until the download has
        // begun.
        Cloud.waitFor(() -> DashcamLink.task(url) != null && DashcamLink.task(url).mState == IDownload.STATE_DONE);
    }

    /** Taps a firmware file's upgrade button (it stays off for 2 s after a tap). */
    private static void upgrade(ListView list, String name) {
        // Idling 2 s of main-looper time lets the button lock from the previous tap run out before
        // this tap.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        DashcamLink.row(list, name).findViewById(R.id.file_sync_updata_btn).performClick();
    }

    @Test
    public void upgradeUploadsTheDownloadedImageToTheDeviceAndResumesACutOffUpload() throws Exception {
        // The firmware port is opened before connect, so the app records support for it, as the
        // next assertion checks.
        link.cam.openFirmwarePort();
        link.connect();
        assertTrue(GlobalParams.instance.has_support_fir_port);
        downloadFirmware();
        // An image for another device type is not offered.
        Files.write(new File(C.invariant.DOWNLOAD_DIR + "firmware/T9@V1.0").toPath(), new byte[] {1, 2, 3});

        link.sync.getView().findViewById(R.id.btn_updata).performClick();
        Intent next = shadowOf(link.main).getNextStartedActivity();
        assertEquals(FirmwareUpgradeActivity.class.getName(), next.getComponent().getClassName());
        FirmwareUpgradeActivity screen = Cloud.open(FirmwareUpgradeActivity.class, next);
        ListView list = screen.findViewById(R.id.file_list_view);
        Cloud.waitFor(() -> DashcamLink.row(list, IMAGE) != null);
        // Only the T1 image is listed, not the T9 file.
        assertEquals(Arrays.asList(IMAGE), DashcamLink.names(list));
        assertEquals(AppUtil.formateFileSize(image.length), DashcamLink.text(DashcamLink.row(list, IMAGE), R.id.file_size));

        // The link drops after 10 chunks.
        link.cam.firmwareCutAfter = 10;
        upgrade(list, IMAGE);
        Cloud.waitFor(() -> toasted(R.string.fail_connect));
        // Ten 2048-byte chunks, 20480 bytes, reached the device before the link dropped.
        assertEquals(10 * 2048, link.cam.uploaded());
        // A cut-off upload leaves the device's version unchanged.
        assertEquals("V1.0", link.cam.firmwareVersion);
        // Again: the device asks for the rest, and ends with the whole image.
        upgrade(list, IMAGE);
        // The app is done once the link has taken its last write; the device reads on until it has it all.
        Cloud.waitFor(() -> toasted(R.string.update_completed) && link.cam.firmware() != null);
        // The second upload started at byte 20480 rather than at 0, so only the rest of the image
        // was sent.
        assertEquals(10 * 2048, link.cam.firmwareOffset);
        assertArrayEquals(image, link.cam.firmware());
        assertEquals("V2.0", link.cam.firmwareVersion);
        // The progress dialog reached 100 and was then closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The device now runs that version.
        upgrade(list, IMAGE);
        Cloud.waitFor(() -> toasted(R.string.latest_version));
    }

    @Test
    public void upgradeSendsTheChosenFilesVersionAndClosesTheWaitWhenTheDeviceIsGone() throws Exception {
        link.cam.openFirmwarePort();
        link.connect();
        File dir = new File(C.invariant.DOWNLOAD_DIR + "firmware/");
        dir.mkdirs();
        // Both images are written straight into the firmware directory, skipping the download. The
        // V1.0 image is 5000 bytes.
        Files.write(new File(dir, IMAGE).toPath(), image);
        Files.write(new File(dir, "T1@V1.0").toPath(), Dashcam.content("FIRMWARE-T1-V1.0", 5000));
        link.sync.getView().findViewById(R.id.btn_updata).performClick();
        FirmwareUpgradeActivity screen = Cloud.open(FirmwareUpgradeActivity.class, shadowOf(link.main).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.file_list_view);
        Cloud.waitFor(() -> DashcamLink.row(list, IMAGE) != null && DashcamLink.row(list, "T1@V1.0") != null);
        // The device runs V1.0: each file goes with its own version, in whatever order they are listed.
        upgrade(list, "T1@V1.0");
        // The device already runs V1.0, so choosing that file only toasts latest_version.
        Cloud.waitFor(() -> toasted(R.string.latest_version));
        upgrade(list, IMAGE);
        // The app is done once the link has taken its last write; the device reads on until it has it all.
        Cloud.waitFor(() -> toasted(R.string.update_completed) && link.cam.firmware() != null);
        assertEquals("V2.0", link.cam.firmwareVersion);
        assertArrayEquals(image, link.cam.firmware());
        // Out of reach: the connecting wait closes with the failure.
        link.cam.stop();
        upgrade(list, IMAGE);
        Cloud.waitFor(() -> toasted(R.string.fail_connect));
        // The latest dialog is the "connecting" wait. Its message is checked, and it must have
        // been closed.
        assertEquals(screen.getString(R.string.connecting), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void upgradeNeedsAConnectionAndAFirmwarePort() throws Exception {
        link.apVisible();
        link.openMain();
        link.openSync();
        link.sync.getView().findViewById(R.id.btn_updata).performClick();
        // Without a connection, the tap is refused with a toast before anything else.
        assertTrue(toasted(R.string.not_connected));
        // The firmware port is never opened here, so after joining, support for it stays false.
        link.joined();
        Cloud.waitFor(() -> DashcamLink.text(link.sync.getView(), R.id.connect_state_tv)
                .equals(link.main.getString(R.string.is_connected)));
        assertFalse(GlobalParams.instance.has_support_fir_port);
        link.sync.getView().findViewById(R.id.btn_updata).performClick();
        assertTrue(toasted(R.string.not_support));
        // Neither refusal starts the upgrade screen.
        assertNull(shadowOf(link.main).getNextStartedActivity());
    }
}
