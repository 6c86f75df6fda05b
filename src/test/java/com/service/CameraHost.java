package com.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.drasatix.Const;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CameraStandIn;

/**
 * What the Android host does for the tests: runs the camera stand-in on the device host, creates
 * MessageService and hands it to every bindService, and turns the main looper while waiting.
 */
public class CameraHost implements AutoCloseable {

    public final File card;
    public CameraStandIn camera;
    public final MessageService service;
    private final ServiceController<MessageService> controller;

    /** With the camera running (withCamera) or unreachable. */
    public CameraHost(boolean withCamera) throws Exception {
        phoneStorage();
        card = Files.createTempDirectory("sdcard").toFile();
        for (String f : new String[] { "record", "protect", "picture" }) {
            new File(card, f).mkdirs();
        }
        if (withCamera) {
            camera = new CameraStandIn(card, Const.device_host);
        }
        controller = Robolectric.buildService(MessageService.class).create();
        service = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessageService.class), service.onBind(null));
        if (withCamera) {
            until(service::isSocketAlive);
        }
    }

    /**
     * One phone storage for the whole run, as on a phone: the app's paths are fixed at start.
     * Each test starts with it mounted and empty: no app folder.
     */
    public static File phoneStorage() {
        File root = new File(Const.download_path);
        root.getParentFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        empty(root);
        root.delete();
        // 8 GiB of 4 KiB blocks, half of them free.
        ShadowStatFs.registerStats(root.getParentFile(), 2 << 20, 1 << 20, 1 << 20);
        return root;
    }

    private static void empty(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            empty(f);
            f.delete();
        }
    }

    /** The phone's Wi-Fi, as the system reports it: on and joined to ssid, or off when ssid is null. */
    public static void wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(ssid != null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    public File file(String folder, String name, int size) throws IOException {
        File f = new File(card, folder + "/" + name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** The text of a TextView in the activity. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Installs an H.264 decoder that counts the frames it is given. */
    public static AtomicInteger countDecodedFrames() {
        AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> {
            if (in.remaining() > 0) {
                decoded.incrementAndGet();
            }
            in.position(in.limit());
        }));
        return decoded;
    }

    /**
     * Turns the main looper, its clock keeping pace with the real one, until the condition holds
     * (10 s at most). A turn runs what is due for at most 50 ms, as a busy phone would.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            turn(10);
            Thread.sleep(10);
        }
        turn(50);
    }

    private static void turn(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        long stop = System.currentTimeMillis() + 50;
        while (!main.isIdle() && System.currentTimeMillis() < stop) {
            main.runOneTask();
        }
    }

    @Override
    public void close() throws Exception {
        controller.destroy();
        if (camera != null) {
            camera.close();
        }
    }
}
