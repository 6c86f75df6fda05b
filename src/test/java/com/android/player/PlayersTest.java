/*
 * Plays written test videos from the phone's record folder in each player activity under
 * Robolectric. The video surface is handed over by hand through the SurfaceView's fake holder, and
 * progress is measured by a counter of decoded video access units. setUp writes a six-second and a
 * three-second file that make up the day's list given to every player, and registers a
 * pass-through AAC decoder for audio. The tests cover play, pause, seek, next and previous, the
 * map and share buttons, an empty file that fails, two older players that leave and return, and
 * the loading screen opening the player.
 */
package com.android.player;

import static com.service.CameraHost.text;
import static com.service.CameraHost.str;
import static com.service.CameraHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.entity.ListFile;
import com.jaldano.dvsonghan.ui.dialog.ShareDialog;
import com.service.CameraHost;
import com.ui.CamAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /** Access units that reached a video decoder. */
    private AtomicInteger decoded;
    /**
     * first lasts six seconds at 10 fps and second three seconds at 15 fps; open puts both in
     * every list.
     */
    private File first, second;

    @Before
    public void setUp() throws Exception {
        File record = new File(CameraHost.phoneStorage(), "record");
        record.mkdirs();
        first = new File(record, "2024_01_02_03_04_05.avi");
        second = new File(record, "2024_01_02_03_05_05.avi");
        CameraStandIn.writeVideo(first, 6, 10, 22.5, 114.0);
        CameraStandIn.writeVideo(second, 3, 15, 22.6, 114.1);
        decoded = CameraHost.countDecodedFrames();
        // The audio decoder copies each input buffer straight to its output, with input and output
        // buffers of 1 << 16 = 65536 bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> { out.put(in); }));
    }

    /** The Android host hands the player's surface over once it exists. */
    private static void surfaceReady(Activity a) {
        // The SurfaceView is the layout's first child; every callback on its fake holder gets
        // surfaceCreated and then a 1280 x 720 surfaceChanged, in the order a real host uses.
        SurfaceView sv = (SurfaceView) ((ViewGroup) a.findViewById(R.id.layout)).getChildAt(0);
        SurfaceHolder holder = sv.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 1280, 720);
        }
    }

    /** The host takes the player's surface away. */
    private static void surfaceGone(Activity a) {
        SurfaceView sv = (SurfaceView) ((ViewGroup) a.findViewById(R.id.layout)).getChildAt(0);
        // Sends surfaceDestroyed to every callback registered on the fake holder.
        for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(sv.getHolder());
        }
    }

    /** The user leaves the player and comes back: the host stops it, destroys its surface, then gives it a new one. */
    private void leaveAndReturn(ActivityController<? extends Activity> c) throws Exception {
        // Order matters: the player is stopped before its surface goes, restarted and resumed, and
        // only then gets a new surface; it counts as playing again once more than three further
        // units are decoded.
        c.pause().stop();
        surfaceGone(c.get());
        c.restart().start().resume();
        int before = decoded.get();
        surfaceReady(c.get());
        until(() -> decoded.get() > before + 3);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> player, File file) {
        // The list always holds first and then second, so next and previous move between those two
        // whatever file is played.
        ArrayList<ListFile> day = new ArrayList<>();
        day.add(new ListFile(first, "record"));
        day.add(new ListFile(second, "record"));
        // Players read the path from playFile and the day's files from allListFile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player)
                .putExtra("playFile", file.getAbsolutePath()).putExtra("allListFile", day);
        return Robolectric.buildActivity(player, intent).setup();
    }

    @Test
    public void playerPlaysPausesSeeksSkipsAndShowsTheTrack() throws Exception {
        ActivityController<PlayerActivity> c = open(PlayerActivity.class, first);
        PlayerActivity a = c.get();
        // The total time is known before any surface exists.
        assertEquals("00:00:06", text(a, R.id.total_time));
        surfaceReady(a);
        // Waits for decoding to begin and for a shown time under ten seconds.
        until(() -> decoded.get() > 3 && text(a, R.id.now_time).startsWith("00:00:0"));

        // The play button toggles, so this press pauses.
        a.findViewById(R.id.play_btn).performClick();
        until(() -> true);
        String pausedAt = text(a, R.id.now_time);
        // Over 1.2 s of pause the shown time must not move, and it must be before four seconds so
        // the seek below is a real jump.
        Thread.sleep(1200);
        until(() -> true);
        assertEquals(pausedAt, text(a, R.id.now_time));
        assertTrue(pausedAt, pausedAt.compareTo("00:00:04/") < 0);

        SeekBar seek = (SeekBar) a.findViewById(R.id.seek);
        // Seek bar units are seconds here, so 4 shows as 00:00:04/; setProgress does not report a
        // finished drag, so the listener is called as one would be.
        seek.setProgress(4);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        a.findViewById(R.id.play_btn).performClick();
        until(() -> text(a, R.id.now_time).equals("00:00:04/"));
        // Playback then runs on to the end at six seconds.
        until(() -> text(a, R.id.now_time).equals("00:00:06/"));

        a.findViewById(R.id.ivMap).performClick();
        until(() -> a.findViewById(R.id.rlMapLayout).getVisibility() == View.VISIBLE);

        // The screen going off makes the next play press reopen the player.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The flag is read straight from the activity to know the broadcast arrived.
        until(() -> a.gl_isScreenOff);

        // The next file, at 15 fps, is decoded at its own pace once played: its 45 frames within its 3 s.
        a.findViewById(R.id.play_next).performClick();
        until(() -> text(a, R.id.total_time).equals("00:00:03"));
        int before = decoded.get();
        long start = System.currentTimeMillis();
        a.findViewById(R.id.play_btn).performClick();
        until(() -> decoded.get() - before >= 45);
        // 45 frames at 15 fps take three seconds, so 3.8 s leaves 0.8 s of slack; only slow
        // decoding fails this.
        assertTrue(System.currentTimeMillis() - start < 3800);
        // Previous returns to the six-second file.
        a.findViewById(R.id.play_last).performClick();
        until(() -> text(a, R.id.total_time).equals("00:00:06"));

        a.findViewById(R.id.ivShare).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
        ShareDialog dialog = Robolectric.buildActivity(ShareDialog.class, share).setup().get();
        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + first.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        c.pause().stop().destroy();
    }

    @Test
    public void emptyFileCannotBePlayed() throws Exception {
        // A zero-length file outside the day's list; opening it must end in a CamAlertDialog
        // titled with the play-failure string.
        File empty = new File(first.getParentFile(), "2024_01_02_04_00_00.avi");
        empty.createNewFile();
        ActivityController<PlayerActivity> c = open(PlayerActivity.class, empty);
        until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CamAlertDialog));
        // Searched among all shown dialogs, not only the latest.
        CamAlertDialog failed = (CamAlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CamAlertDialog).findFirst().get();
        assertEquals(str(R.string.play_file_fail),
                ((TextView) failed.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void olderPlayersPlayAFileToo() throws Exception {
        // PlayerActivityOld goes through a surface, a leave and return, and then a lost surface.
        ActivityController<PlayerActivityOld> old = open(PlayerActivityOld.class, first);
        surfaceReady(old.get());
        until(() -> decoded.get() > 3);
        leaveAndReturn(old);
        // Frames and audio that come with no surface, hence no decoder, are dropped.
        surfaceGone(old.get());
        // The static entry points get a short video buffer and 16 zero bytes of audio; the test
        // only needs both calls to return without throwing.
        PlayerActivityOld.onReceiveVideoData4(new byte[] { 0, 0, 0, 1, 0x67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        PlayerActivityOld.onReceiveAudioData4(new byte[16]);
        old.pause().stop().destroy();

        // Reset so the second player's progress is counted from zero.
        decoded.set(0);
        File longer = new File(first.getParentFile(), "2024_01_02_03_06_05.avi");
        // A twelve-second file at 30 fps for PlayerActivityOld2, outside the day's list.
        CameraStandIn.writeVideo(longer, 12, 30, 22.5, 114.0);
        ActivityController<PlayerActivityOld2> old2 = open(PlayerActivityOld2.class, longer);
        surfaceReady(old2.get());
        until(() -> decoded.get() > 3);
        leaveAndReturn(old2);
        old2.pause().stop().destroy();
    }

    @Test
    public void loadingScreenOpensThePlayer() throws Exception {
        // With from set to Player, the loading screen must start PlayerActivity with the same
        // playFile and then finish itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.ui.LoadingActivity.class)
                .putExtra("from", "Player").putExtra("playFile", first.getAbsolutePath());
        com.ui.LoadingActivity a = Robolectric.buildActivity(com.ui.LoadingActivity.class, intent).setup().get();
        until(a::isFinishing);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(first.getAbsolutePath(), play.getStringExtra("playFile"));
    }
}
