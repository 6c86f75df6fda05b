/*
 * Robolectric tests of the remote file browser, DownloadFileUtil and the RTSPClient2 player run
 * against a CameraHost whose card holds pictures, videos and protected videos. cameraWithFiles
 * fills the card. open builds RemoteFileActivity and keeps its controller in screen, which leave
 * tears down after each test. grid finds a page's grid once it has rows, and tap and press drive
 * the CamAlertDialog that a grid item opens. The tests cover thumbnail fetching, downloads
 * including one that breaks and resumes, previews, deletions, playback with seeking, and card
 * errors.
 */
package com.jaldano.dvsonghan.ui;

import static com.service.CameraHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.AbsListView;
import android.widget.GridView;

import com.drasatix.Const;
import com.drasatix.DownloadFileUtil;
import com.drasatix.DownloadObject;
import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.ui.activity.RemoteFileActivity;
import com.bravador.RTSPClient2;
import com.jaldano.dvsonghan.ui.activity.MainActivity;
import com.service.CameraHost;
import com.service.MessageService;
import com.ui.CamAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteFilesTest {

    /**
     * A new TYPE_INT_RGB image is all black; its content does not matter, only that the file is a
     * readable 32 by 18 JPEG.
     */
    static void jpg(File f) throws Exception {
        ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    /**
     * The card gets two pictures, one video and one protected video, each video with a jpg of the
     * same base name beside it. The second writeVideo argument is the length in seconds, which the
     * name's last field repeats, and the third is the frame rate. The caller owns the returned
     * host and must close it.
     */
    static CameraHost cameraWithFiles() throws Exception {
        CameraHost.wifi("SMARP_CAM");
        CameraHost host = new CameraHost(true);
        jpg(new File(host.card, "picture/2024_01_02_03_04_05.jpg"));
        jpg(new File(host.card, "picture/2024_01_02_03_04_06.jpg"));
        CameraStandIn.writeVideo(new File(host.card, "record/2024_01_02_03_04_05_3.avi"), 3, 10, 22.5, 114.0);
        jpg(new File(host.card, "record/2024_01_02_03_04_05_3.jpg"));
        CameraStandIn.writeVideo(new File(host.card, "protect/2024_01_02_03_05_05_2.avi"), 2, 10, 22.5, 114.0);
        jpg(new File(host.card, "protect/2024_01_02_03_05_05_2.jpg"));
        return host;
    }

    /** The grid of a page (0 pictures, 1 videos, 2 protected videos) once it lists its files. */
    static GridView grid(RemoteFileActivity a, int page) {
        Class<?> type = new Class<?>[] { com.jaldano.dvsonghan.ui.fragment.RemotePicFragment.class,
                com.jaldano.dvsonghan.ui.fragment.RemoteVideoFragment.class,
                com.jaldano.dvsonghan.ui.fragment.RemoteProtectFragment.class }[page];
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only the first fragment of the page's type that has a view is checked. A missing
            // view or an empty adapter both give null, so until(() -> grid(...) != null) waits for
            // the files to be listed.
            if (type.isInstance(f) && f.getView() != null) {
                GridView g = (GridView) f.getView().findViewById(R.id.gridView);
                return g.getAdapter() != null && g.getAdapter().getCount() > 0 ? g : null;
            }
        }
        return null;
    }

    @Test
    public void openingRunsTheIndexChainAndFillsTheGridsWithThumbnails() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            // This extra mp4 and its jpg exist only for this test, which checks how a protected
            // mp4 gets its thumbnail.
            CameraStandIn.writeVideo(new File(host.card, "protect/2024_01_02_03_06_05_2.mp4"), 2, 10, 22.5, 114.0);
            jpg(new File(host.card, "protect/2024_01_02_03_06_05_2.jpg"));
            RemoteFileActivity a = open(host);
            // The second picture's thumbnail in tmp/pic shows the picture page fetched thumbnails
            // on its own, without a scroll.
            until(() -> new File(Const.download_path, "tmp/pic/2024_01_02_03_04_06.jpg").length() > 0);
            ((ViewPager) a.findViewById(R.id.mMainViewPager)).setCurrentItem(1);
            until(() -> grid(a, 1) != null);
            GridView videos = grid(a, 1);
            // On the video pages the test fires the grid's scroll listener with SCROLL_STATE_IDLE
            // by hand before waiting for a thumbnail.
            shadowOf(videos).getOnScrollListener().onScrollStateChanged(videos, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            until(() -> new File(Const.download_path, "tmp/record/2024_01_02_03_04_05_3.jpg").length() > 0);
            // A protected mp4's thumbnail is its .jpg.
            ((ViewPager) a.findViewById(R.id.mMainViewPager)).setCurrentItem(2);
            until(() -> grid(a, 2) != null);
            GridView protect = grid(a, 2);
            shadowOf(protect).getOnScrollListener().onScrollStateChanged(protect, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            until(() -> new File(Const.download_path, "tmp/protect/2024_01_02_03_06_05_2.jpg").length() > 0);
            // All three index files written during opening must remain on disk.
            assertTrue(new File(Const.pic_file_index_path).exists());
            assertTrue(new File(Const.protect_file_index_path).exists());
            assertTrue(new File(Const.file_list_path).exists());
        }
    }

    @Test
    public void backRightAfterOpeningLeaves() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            ActivityController<RemoteFileActivity> c = Robolectric.buildActivity(RemoteFileActivity.class).setup();
            RemoteFileActivity a = c.get();
            // A back press right after opening returns false, leaving the key to default handling.
            // After teardown, the sleep and the always-true until give delayed work queued by the
            // screen a chance to run while the host is still open.
            assertTrue(!a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            a.finish();
            c.pause().stop().destroy();
            Thread.sleep(600);
            until(() -> true);
        }
    }

    @Test
    public void thumbnailQueueStartsAgainAfterACommandThatCouldNotBeSent() throws Exception {
        // The host is built with false, and the thumbnail command is expected not to be sent.
        // isDownload must still fall back to false, so the queue can start again.
        try (CameraHost host = new CameraHost(false)) {
            DownloadFileUtil thumbnails = new DownloadFileUtil(host.service, Robolectric.buildActivity(Activity.class).setup().get());
            thumbnails.putNodeFile(new DownloadObject("2024_01_02_03_04_05.jpg", 2, 0), 2);
            until(() -> !thumbnails.isDownload());
        }
    }

    @Test
    public void aCardStillBeingReadIsAskedAgain() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            // Setting readingReplies to 1 makes the camera give one card-still-being-read reply.
            // The screen must ask again and still list both pictures, and the counter at 0 shows
            // that the reply was used up.
            host.camera.readingReplies = 1;
            RemoteFileActivity a = open(host);
            assertEquals(2, grid(a, 0).getAdapter().getCount());
            assertEquals(0, host.camera.readingReplies);
        }
    }

    private ActivityController<RemoteFileActivity> screen;

    @After
    public void leave() {
        if (screen != null) {
            screen.get().finish();
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    RemoteFileActivity open(CameraHost host) throws Exception {
        screen = Robolectric.buildActivity(RemoteFileActivity.class).setup();
        RemoteFileActivity a = screen.get();
        // The activity is returned only after the pager exists and the picture grid has listed its
        // files.
        until(() -> a.findViewById(R.id.mMainViewPager) != null && grid(a, 0) != null);
        return a;
    }

    static void tap(GridView g, int position) throws Exception {
        // The item view is built from the adapter rather than read from the grid's children. The
        // wait then ends only once a CamAlertDialog is actually showing.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
        until(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The picture preview, once it shows. */
    static android.app.Dialog preview() {
        // Every dialog shown so far is searched, not only the latest, and the one with an
        // img_right view is taken.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.img_right) != null) {
                return d;
            }
        }
        return null;
    }

    static void press(int button) throws Exception {
        // The always-true until lets the work started by the click run before the caller
        // continues.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        until(() -> true);
    }

    @Test
    public void pictureDownloadsPreviewsWithPreviousAndNextAndDeletes() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            RemoteFileActivity a = open(host);
            until(() -> new File(Const.download_path, "tmp/pic/2024_01_02_03_04_06.jpg").length() > 0);
            // In a picture's dialog, positive downloads, neutral opens the preview and negative
            // deletes from the card.
            tap(grid(a, 0), 0);
            press(R.id.positive_btn);
            File downloaded = new File(Const.download_path, "picture/2024_01_02_03_04_05.jpg");
            // The download counts as done when its length equals the card file's.
            until(() -> downloaded.length() == new File(host.card, "picture/2024_01_02_03_04_05.jpg").length());

            tap(grid(a, 0), 0);
            press(R.id.Neutral_btn);
            until(() -> preview() != null);
            android.app.Dialog preview = preview();
            // The preview shows its file name as the activity title. Right steps from the first
            // picture to the second, and left steps back.
            until(() -> "2024_01_02_03_04_05.jpg".equals(a.getTitle().toString()));
            preview.findViewById(R.id.img_right).performClick();
            until(() -> "2024_01_02_03_04_06.jpg".equals(a.getTitle().toString()));
            preview.findViewById(R.id.img_left).performClick();
            until(() -> "2024_01_02_03_04_05.jpg".equals(a.getTitle().toString()));
            preview.dismiss();

            tap(grid(a, 0), 1);
            press(R.id.negative_btn);
            until(() -> !new File(host.card, "picture/2024_01_02_03_04_06.jpg").exists());
        }
    }

    @Test
    public void videoDownloadsWithItsThumbnailResumesAndDeletes() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            RemoteFileActivity a = open(host);
            ViewPager pager = (ViewPager) a.findViewById(R.id.mMainViewPager);
            pager.setCurrentItem(1);
            until(() -> grid(a, 1) != null);
            File source = new File(host.card, "record/2024_01_02_03_04_05_3.avi");
            // A breakDownloads entry of 1000 for this file cuts the first transfer at 1000 bytes.
            // The dialog title becomes download_fail, the partial file holds exactly those bytes,
            // and the thumbnail is already saved under RECORD_FILE_THUMBNAIL.
            host.camera.breakDownloads.put(source.getName(), 1000);
            tap(grid(a, 1), 0);
            press(R.id.positive_btn);
            until(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && a.getString(R.string.download_fail).equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
            File video = new File(Const.download_path, "record/2024_01_02_03_04_05_3.avi");
            assertEquals(1000, video.length());
            assertTrue(new File(MessageService.RECORD_FILE_THUMBNAIL, "2024_01_02_03_04_05_3.jpg").exists());
            // Positive on the failure dialog resumes the download. The byte-for-byte compare
            // proves it continued after byte 1000 and did not repeat or skip any data.
            press(R.id.positive_btn);
            until(() -> video.length() == source.length());
            assertArrayEquals(java.nio.file.Files.readAllBytes(source.toPath()), java.nio.file.Files.readAllBytes(video.toPath()));
            until(() -> a.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));

            tap(grid(a, 1), 0);
            // For a video, neutral deletes the file on the card.
            press(R.id.Neutral_btn);
            until(() -> !source.exists());
        }
    }

    @Test
    public void protectedVideoDownloads() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            RemoteFileActivity a = open(host);
            ((ViewPager) a.findViewById(R.id.mMainViewPager)).setCurrentItem(2);
            until(() -> grid(a, 2) != null);
            tap(grid(a, 2), 0);
            press(R.id.positive_btn);
            File video = new File(Const.download_path, "protect/2024_01_02_03_05_05_2.avi");
            until(() -> video.length() == new File(host.card, "protect/2024_01_02_03_05_05_2.avi").length());
        }
    }

    @Test
    public void videoPlaysOnTheCameraFromTheLiveViewAndSeeks() throws Exception {
        AtomicInteger decoded = CameraHost.countDecodedFrames();
        try (CameraHost host = cameraWithFiles()) {
            // The 3-second video is replaced by a 12-second, 30 fps one, so the player's seek bar
            // reaches 12 and a seek to 8 leaves 4 seconds, about 120 frames.
            new File(host.card, "record/2024_01_02_03_04_05_3.avi").delete();
            CameraStandIn.writeVideo(new File(host.card, "record/2024_01_02_03_04_05_12.avi"), 12, 30, 22.5, 114.0);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // The file screen is built from the intent that the main screen's record-file button
            // started. The main screen is only paused and stopped here and is destroyed at the
            // end.
            main.get().findViewById(R.id.device_record_file).performClick();
            Intent files = shadowOf(main.get()).getNextStartedActivity();
            main.pause().stop();
            screen = Robolectric.buildActivity(RemoteFileActivity.class, files).setup();
            RemoteFileActivity a = screen.get();
            until(() -> a.findViewById(R.id.mMainViewPager) != null && grid(a, 0) != null);
            ((ViewPager) a.findViewById(R.id.mMainViewPager)).setCurrentItem(1);
            until(() -> grid(a, 1) != null);
            tap(grid(a, 1), 0);
            // For a video, negative starts RTSPClient2 with the file's name in the playbackFile
            // extra.
            press(R.id.negative_btn);
            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals(RTSPClient2.class.getName(), play.getComponent().getClassName());
            assertEquals("2024_01_02_03_04_05_12.avi", play.getStringExtra("playbackFile"));
            screen.pause().stop();
            ActivityController<RTSPClient2> player = Robolectric.buildActivity(RTSPClient2.class, play).setup();
            SurfaceView sv = (SurfaceView) player.get().findViewById(R.id.sf_preview);
            // Robolectric makes no real surface, so the player is told by hand that its surface
            // exists at 1280 by 720.
            for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(sv.getHolder());
                cb.surfaceChanged(sv.getHolder(), 0, 1280, 720);
            }
            SeekBar bar = (SeekBar) player.get().findViewById(R.id.seekBar);
            assertEquals(12, bar.getMax());
            // Progress of at least 1 with more than 10 decoded frames shows playback is under way.
            until(() -> decoded.get() > 10 && bar.getProgress() >= 1);

            SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
            // A user drag is simulated: start tracking, move to 8, stop tracking.
            seek.onStartTrackingTouch(bar);
            bar.setProgress(8);
            seek.onStopTrackingTouch(bar);
            // From 8 s to the end of the file: about 120 frames, at the file's pace.
            int before = decoded.get();
            until(() -> decoded.get() >= before + 100);
            until(() -> bar.getProgress() == 12);
            player.get().finish();
            player.pause().stop().destroy();
            // Returning to the file screen runs a save, restart and resume before the screen and
            // the main activity are torn down.
            screen.saveInstanceState(new android.os.Bundle()).restart().resume();
            leave();
            main.get().finish();
            main.destroy();
        }
    }

    @Test
    public void cameraPlayerOpensLiveWithoutAFile() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            // Built with no intent and so no playbackFile, the player must stay open.
            ActivityController<RTSPClient2> live = Robolectric.buildActivity(RTSPClient2.class).setup();
            until(() -> true);
            assertTrue(!live.get().isFinishing());
            live.pause().stop().destroy();
        }
    }

    @Test
    public void missingAndFullCardsAreReported() throws Exception {
        try (CameraHost host = cameraWithFiles()) {
            // With cardBytes at 1, the negative button on a picture must end in the sd_full toast.
            host.camera.cardBytes = 1;
            RemoteFileActivity a = open(host);
            tap(grid(a, 0), 0);
            press(R.id.negative_btn);
            until(() -> a.getString(R.string.sd_full).equals(ShadowToast.getTextOfLatestToast()));
        }
        // The first screen is torn down before a second host is set up, so its work cannot touch
        // the card that is about to be removed.
        leave();
        try (CameraHost host = cameraWithFiles()) {
            // Each folder is emptied before it is deleted, and the card last, because File.delete
            // removes only empty directories. Opening the screen then shows please_input_sdcard.
            for (String folder : new String[] { "picture", "record", "protect" }) {
                for (File f : new File(host.card, folder).listFiles()) {
                    f.delete();
                }
                new File(host.card, folder).delete();
            }
            host.card.delete();
            screen = Robolectric.buildActivity(RemoteFileActivity.class).setup();
            until(() -> screen.get().getString(R.string.please_input_sdcard).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
