/*
 * Exercises the older camera file screens against a CameraHost whose card folder holds the
 * camera's files, with the Wi-Fi name set through CameraHost.wifi first. Each screen is opened and
 * waited on until its list shows files; then the first cell is tapped, download is chosen in the
 * CamAlertDialog, and the test waits until the copy under Const.download_path matches the card
 * file's length. Some runs then delete the file on the card. A second test fills the card with a
 * thousand pictures, checks the row count and downloads after a stop and restart.
 */
package com.component.gridviewlist;

import static com.service.CameraHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.drasatix.Const;
import com.jaldano.dvsonghan.R;
import com.service.CameraHost;
import com.ui.CamAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class LegacyFilesTest {

    /** The first cell of the screen's list, once it lists the camera's files. */
    private static GridView cells(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Null until the adapter exists and has a row, so callers can poll cells(a) != null.
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return null;
        }
        // The row is built from the adapter with no recycled view, so no layout pass is needed.
        View row = list.getAdapter().getView(0, null, list);
        return (GridView) row.findViewById(R.id.gridViewList);
    }

    private static void choose(Activity a, int button) throws Exception {
        GridView g = cells(a);
        // Taps cell 0, waits for a showing CamAlertDialog, then presses the given button in it.
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        until(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        until(() -> true);
    }

    private static <T extends Activity> void listDownloadAndDelete(CameraHost host, Class<T> screen, String folder,
            String name, int deleteButton) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        T a = c.get();
        until(() -> cells(a) != null);
        choose(a, R.id.positive_btn);
        // Card and download copies share folder/name, so the local file is found by the same
        // relative path.
        File source = new File(host.card, folder + "/" + name);
        File local = new File(Const.download_path, folder + "/" + name);
        // Equal lengths mark the end of the download; the toast is checked after that.
        until(() -> local.length() == source.length());
        until(() -> a.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
        // 0 skips deleting; otherwise the id is the dialog's delete choice, which differs per
        // screen: Neutral_btn for records and negative_btn for pictures.
        if (deleteButton != 0) {
            choose(a, deleteButton);
            until(() -> !source.exists());
        }
        a.finish();
        c.pause().stop().destroy();
    }

    @Test
    public void olderScreensListDownloadAndDelete() throws Exception {
        CameraHost.wifi("SMARP_CAM");
        // try-with-resources closes the host after all three screens.
        try (CameraHost host = new CameraHost(true)) {
            CameraStandIn.writeVideo(new File(host.card, "record/2024_01_02_03_04_05.avi"), 2, 10, 22.5, 114.0);
            CameraStandIn.writeVideo(new File(host.card, "protect/2024_01_02_03_05_05.avi"), 2, 10, 22.5, 114.0);
            ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", new File(host.card, "picture/2024_01_02_03_06_05.jpg"));
            listDownloadAndDelete(host, FileActivity.class, "record", "2024_01_02_03_04_05.avi", R.id.Neutral_btn);
            // The protect screen is only downloaded from, with no delete.
            listDownloadAndDelete(host, FileProtectActivity.class, "protect", "2024_01_02_03_05_05.avi", 0);
            listDownloadAndDelete(host, FilePicActivity.class, "picture", "2024_01_02_03_06_05.jpg", R.id.negative_btn);
        }
    }

    @Test
    public void olderPictureScreenListsAFullCardAndDownloadsAfterAStop() throws Exception {
        CameraHost.wifi("SMARP_CAM");
        try (CameraHost host = new CameraHost(true)) {
            File first = new File(host.card, "picture/2024_01_02_03_00_00.jpg");
            ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", first);
            // The one JPEG is copied 999 times under names whose minute and second come from i /
            // 60 and i % 60, so i = 75 gives 01_15; with the first picture that makes 1000.
            byte[] jpg = java.nio.file.Files.readAllBytes(first.toPath());
            for (int i = 1; i < 1000; i++) {
                java.nio.file.Files.write(new File(host.card, String.format("picture/2024_01_02_04_%02d_%02d.jpg", i / 60, i % 60)).toPath(), jpg);
            }
            // Back pressed before the service connects.
            Robolectric.buildActivity(FilePicActivity.class).create().get().onBackPressed();

            ActivityController<FilePicActivity> c = Robolectric.buildActivity(FilePicActivity.class).setup();
            FilePicActivity a = c.get();
            until(() -> cells(a) != null);
            // The list must reach its full row count for the thousand pictures.
            assertEquals(112, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
            // A whole stop and restart in one chain, so the download below runs on a restarted
            // screen.
            c.pause().stop().restart().start().resume();
            // The thumbnail helper dropped at the stop is back.
            assertTrue(a.downloadFileUtil != null);
            choose(a, R.id.positive_btn);
            // Cell 0 of row 0 is expected to be the first picture, so its copy is compared with
            // that file.
            File local = new File(Const.download_path, "picture/" + first.getName());
            until(() -> local.length() == first.length());
            a.finish();
            c.pause().stop().destroy();
        }
    }
}
