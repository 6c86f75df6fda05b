/*
 * Opens DeviceListActivity over a shadow WifiManager whose scan results mix camera-prefixed and
 * other networks. It then drives the list, the password box and the Next button. Scan, Wi-Fi and
 * supplicant broadcasts are sent by hand, and the main looper is idled so that the activity
 * reacts. A choice ends in one of three ways: a validation toast, an authentication-error dialog,
 * or, with a camera on the host, a joined network whose password lands in the database and in
 * shared preferences.
 */
package com.ui;

import static com.service.CameraHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.database.SQLiteCMD;
import com.jaldano.dvsonghan.R;
import com.service.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static ScanResult network(String ssid, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        return r;
    }

    /**
     * DeviceSettingsTest also calls this after storing another SSID prefix, so the same four scan
     * results are filtered by that prefix.
     */
    DeviceListActivity open(String from) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Only SMARP_WEP and SMARP_CAM start with the default prefix SMARP_, so two rows are
        // listed. Position 0 is the WEP one and position 1 is SMARP_CAM.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", "[WPA2-PSK-CCMP][ESS]"),
                network("SMARP_WEP", "[WEP][ESS]"), network("SMARP_CAM", "[WPA2-PSK-CCMP][ESS]"),
                network("MY_SMARP_X", "[ESS]")));
        DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(app, DeviceListActivity.class).putExtra("from", from)).setup().get();
        // Idles 400 ms of looper time so that tasks posted with a delay up to then have run before
        // the scan-results broadcast is delivered and idled through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void choose(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds one for that position, as the
        // list would on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void next(DeviceListActivity a, String password) throws InterruptedException {
        ((EditText) a.findViewById(R.id.password_input)).setText(password);
        // Just over one second of real time passes before every Next tap, so consecutive taps are
        // that far apart.
        Thread.sleep(1001);
        a.findViewById(R.id.btnNext).performClick();
    }

    @Test
    public void listsOnlyPrefixedNetworksAndChecksPasswords() throws Exception {
        try (CameraHost host = new CameraHost(false); SQLiteCMD sql = new SQLiteCMD(app)) {
            // Saving SMARP_CAM's password first means that choosing it fills the box with
            // known-pass.
            sql.saveDevice("SMARP_CAM", "known-pass", 1);
            DeviceListActivity a = open("splash");
            ListView list = (ListView) a.findViewById(R.id.wifi_list);
            assertEquals(2, list.getAdapter().getCount());

            // Next with nothing chosen asks for a device. SMARP_WEP refuses the 4-character 1234
            // with the 5-length toast, and SMARP_CAM refuses "short" with the other length toast.
            next(a, "");
            assertEquals(app.getString(R.string.toast_choose_device), ShadowToast.getTextOfLatestToast());

            choose(list, 0);
            next(a, "1234");
            assertEquals(app.getString(R.string.toast_pwd_5_length_error), ShadowToast.getTextOfLatestToast());

            choose(list, 1);
            assertEquals("known-pass", ((EditText) a.findViewById(R.id.password_input)).getText().toString());
            next(a, "short");
            assertEquals(app.getString(R.string.toast_pwd_length_error), ShadowToast.getTextOfLatestToast());

            // Wi-Fi on again rescans: the new list drops the old choice.
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // The rescan holds SMARP_CAM alone, so the earlier choice is gone and Next again asks
            // for a device until position 0 is chosen.
            shadowOf(wifi).setScanResults(Arrays.asList(network("SMARP_CAM", "[WPA2-PSK-CCMP][ESS]")));
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            next(a, "password1");
            assertEquals(app.getString(R.string.toast_choose_device), ShadowToast.getTextOfLatestToast());

            // A wrong password: the supplicant's authentication error is shown.
            choose(list, 0);
            next(a, "password1");
            // The authentication error arrives as a supplicant broadcast after Next, and the
            // activity answers with a showing AlertDialog.
            app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void joiningStoresThePasswordAndReconnectsTheService() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            DeviceListActivity a = open("setting");
            // Position 1 is SMARP_CAM, joined with password1.
            choose((ListView) a.findViewById(R.id.wifi_list), 1);
            next(a, "password1");

            // Once the phone is reported as joined to SMARP_CAM, the connectivity broadcast makes
            // the service reconnect, so the camera counts a second connection.
            CameraHost.wifi("SMARP_CAM");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            until(() -> host.camera.connections == 2 && host.service.isSocketAlive());

            assertEquals(app.getString(R.string.setting_command_success), ShadowToast.getTextOfLatestToast());
            try (SQLiteCMD sql = new SQLiteCMD(app)) {
                assertEquals("password1", sql.mSearch("DeviceSSID", "SMARP_CAM", "DevicePwd"));
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            assertEquals("SMARP_CAM", prefs.getString("DEVICE_SSID", ""));
            assertEquals("password1", prefs.getString("DEVICE_PWD", ""));
            // The password is stored in both the database and the default preferences, and the
            // activity, opened from settings, stays open.
            assertEquals(3, prefs.getInt("DEVICE_AUTHTYPE", -1));
            assertTrue(!a.isFinishing());
        }
    }
}
