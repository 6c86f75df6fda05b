/*
 * Robolectric tests drive the launch screen and the main screen against a CameraHost, which each
 * test sets up with a Wi-Fi name and closes at the end of its try-with-resources. StartActivity is
 * checked for where it routes, by network name. MainActivity is checked for live view, battery
 * display, recording, snapshots, the dual view, retry and the two-press back exit. It is also
 * checked for its tabs and for the settings rows that need a camera connection. Background work is
 * awaited through until before each assert; titleOf and started read the shared title bar and the
 * next launched screen.
 */
package com.jaldano.dvsonghan;

import static com.service.CameraHost.text;
import static com.service.CameraHost.str;
import static com.service.CameraHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.ListView;

import com.component.DualView;
import com.jaldano.dvsonghan.ui.activity.MainActivity;
import com.jaldano.dvsonghan.ui.activity.StartActivity;
import com.jaldano.dvsonghan.ui.fragment.MainLocalFileFragment;
import com.jaldano.dvsonghan.ui.fragment.MainSettingFragment;
import com.service.CameraHost;
import com.ui.AboutActivity;
import com.ui.AppSettingActivity;
import com.ui.DeviceActivity;
import com.ui.DeviceListActivity;
import com.ui.ImageActivity;
import com.ui.MemoryActivity;
import com.ui.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The id comes from the library module's R; LibraryTest shows its BaseActivity puts the
     * setTitle text into this view.
     */
    private static String titleOf(android.app.Activity a) {
        return text(a, com.selletor.library.app.R.id.base_title_text);
    }

    /**
     * Each call pops the next started intent, so two calls return two successive launches. If
     * nothing was started, the shadow returns null and the chained call throws, which fails the
     * test.
     */
    private static Class<?> started(android.app.Activity a) throws ClassNotFoundException {
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchOpensTheMainScreenOnTheCameraWifiElseTheDeviceList() throws Exception {
        // On the SMARP_CAM network the launch screen opens MainActivity and finishes itself, so
        // back cannot return to it.
        CameraHost.wifi("SMARP_CAM");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class, started(start));
        assertTrue(start.isFinishing());

        // Any other network name opens the device list instead, with a from extra of splash.
        CameraHost.wifi("HomeNet");
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent list = shadowOf(start).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("splash", list.getStringExtra("from"));
    }

    @Test
    public void liveViewPlaysTheCameraStreamWithItsControls() throws Exception {
        // The counter is taken before the host and activity exist, so decodes from the first frame
        // onward are counted.
        AtomicInteger decoded = CameraHost.countDecodedFrames();
        CameraHost.wifi("SMARP_CAM");
        try (CameraHost host = new CameraHost(true)) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            SurfaceView preview = (SurfaceView) a.findViewById(R.id.sf_preview);
            // Robolectric creates no real surface, so each registered callback is told by hand
            // that the preview surface exists; without this the screen has nothing to decode onto
            // and the frame count cannot grow.
            for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(preview.getHolder());
            }
            until(() -> str(R.string.fragment_title_camera).equals(titleOf(a)));
            until(() -> decoded.get() > 10 && text(a, R.id.fps_text).endsWith("fps"));
            assertEquals("1280 x 720", text(a, R.id.resolution_text));
            // The battery view's tag holds the level last shown; it starts at 80, and after the
            // camera's battery setting drops to 8 it must follow and select the battery0 drawable.
            until(() -> Integer.valueOf(80).equals(a.findViewById(R.id.battery_status).getTag()));
            host.camera.settings.put("battery", 8);
            until(() -> Integer.valueOf(8).equals(a.findViewById(R.id.battery_status).getTag()));
            assertEquals(R.drawable.battery0, shadowOf(((ImageView) a.findViewById(R.id.battery_status)).getDrawable()).getCreatedFromResId());

            a.findViewById(R.id.record_status).performClick();
            until(() -> Integer.valueOf(1).equals(host.camera.settings.get("recstatus")));
            // The picture folder is counted before the snapshot tap, so the check is for exactly
            // one new file rather than a total.
            int pictures = new File(host.card, "picture").list().length;
            a.findViewById(R.id.device_snapshot).performClick();
            until(() -> new File(host.card, "picture").list().length == pictures + 1);

            // Dual view: the frames go to a new decoder on each of DualView's surfaces, not to the preview's.
            AtomicInteger dualDecoded = new AtomicInteger();
            List<Surface> dualSurfaces = new CopyOnWriteArrayList<>();
            // This decoder for video/avc has 1 MiB input and 1 KiB output buffers. It counts every
            // input buffer and records each surface it is configured with, so dual-view decoding
            // is measured apart from the single view's counter.
            ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, new ShadowMediaCodec.CodecConfig.Codec() {
                public void process(ByteBuffer in, ByteBuffer out) {
                    dualDecoded.incrementAndGet();
                    // Moving position to limit marks the whole input buffer as consumed.
                    in.position(in.limit());
                }

                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    dualSurfaces.add(surface);
                }
            }));
            DualView dual = (DualView) a.findViewById(R.id.dual);
            List<Surface> sides = new ArrayList<>();
            for (SurfaceView side : new SurfaceView[] { dual.getViewLeft(), dual.getViewRight() }) {
                // sides.size() gives the two textures the names 0 and 1, so the left and right
                // surfaces are distinct objects. The holder subclass hands that exact surface to
                // each callback.
                Surface surface = new Surface(new SurfaceTexture(sides.size()));
                sides.add(surface);
                SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                    public Surface getSurface() {
                        return surface;
                    }
                };
                for (SurfaceHolder.Callback cb : shadowOf(side).getFakeSurfaceHolder().getCallbacks()) {
                    cb.surfaceCreated(holder);
                }
            }
            a.findViewById(R.id.btn_dual).performClick();
            assertEquals(android.view.View.VISIBLE, dual.getVisibility());
            until(() -> dualDecoded.get() > 10);
            // List equality proves that both side surfaces reached a decoder, left before right,
            // and that no other surface did.
            assertEquals(sides, dualSurfaces);
            // The single-view count is frozen once dual decoding passes 10. While the dual count
            // climbs past 30, the single count must not move.
            int single = decoded.get();
            until(() -> dualDecoded.get() > 30);
            assertEquals(single, decoded.get());
            // A second tap straight away is refused with a toast that starts with the need_wait
            // text.
            a.findViewById(R.id.btn_dual).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.need_wait)));

            // The retry must get frames and the fps label back. By the time the screen finishes,
            // host.camera.connections must equal its value from before the retry.
            int before = host.camera.connections;
            a.findViewById(R.id.img_retry_btn).performClick();
            until(() -> decoded.get() > 0 && text(a, R.id.fps_text).endsWith("fps"));

            // The first back press only shows the press-again toast and keeps the activity; the
            // second one finishes it.
            a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            assertEquals(str(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
            assertTrue(!a.isFinishing());
            a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            assertTrue(a.isFinishing());
            assertEquals(before, host.camera.connections);
            // The rest of the lifecycle runs here, before the try block closes the host.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void tabsSwitchFragmentsAndSettingsNeedTheCamera() throws Exception {
        CameraHost.wifi("SMARP_CAM");
        try (CameraHost host = new CameraHost(false)) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            // Each tab tap is followed by a wait for its title, because the fragment swap is
            // checked only after that.
            a.findViewById(R.id.llImage).performClick();
            until(() -> str(R.string.fragment_title_local_file).equals(titleOf(a)));
            Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.flContent);
            assertTrue(shown instanceof MainLocalFileFragment);

            a.findViewById(R.id.llSetting).performClick();
            until(() -> str(R.string.fragment_title_setting).equals(titleOf(a)));
            assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MainSettingFragment);
            ListView rows = (ListView) a.findViewById(R.id.setting_list);
            // With the camera not connected, row 0 shows connect_not_ready. The reset clears
            // recorded toasts, so the next assert sees the record-file button's own toast and not
            // this one.
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            assertEquals(str(R.string.connect_not_ready), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            a.findViewById(R.id.device_record_file).performClick();
            assertEquals(str(R.string.connect_not_ready), ShadowToast.getTextOfLatestToast());
            // Rows 4 and 5 open their screens even without a connection.
            rows.performItemClick(rows.getChildAt(4), 4, 4);
            assertEquals(AppSettingActivity.class, started(a));
            rows.performItemClick(rows.getChildAt(5), 5, 5);
            assertEquals(AboutActivity.class, started(a));

            // A new CameraStandIn on the same card at Const.device_host replaces the host's
            // camera. The wait on isSocketAlive makes sure rows 0 to 3 are tapped only after the
            // service has reconnected.
            host.camera = new standin.CameraStandIn(host.card, com.drasatix.Const.device_host);
            host.service.reconnect();
            until(host.service::isSocketAlive);
            Class<?>[] screens = { MemoryActivity.class, RecordActivity.class, ImageActivity.class, DeviceActivity.class };
            for (int i = 0; i < screens.length; i++) {
                rows.performItemClick(rows.getChildAt(i), i, i);
                assertEquals(screens[i], started(a));
            }
            // None of these row taps may leave the activity marked as being inside the RTSP
            // client.
            assertTrue(!a.gl_isInRtspClient);

            a.findViewById(R.id.llVideoCamera).performClick();
            until(() -> str(R.string.fragment_title_camera).equals(titleOf(a)));
            // On the camera tab, flContent holds no fragment.
            assertEquals(null, a.getSupportFragmentManager().findFragmentById(R.id.flContent));
            c.pause().stop().destroy();
        }
    }
}
