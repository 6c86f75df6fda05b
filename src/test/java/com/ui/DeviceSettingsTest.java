package com.ui;

import static com.service.CameraHost.text;
import static com.service.CameraHost.str;
import static com.service.CameraHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.drasatix.Const;
import com.jaldano.dvsonghan.R;
import com.service.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Returns the next intent the activity started, or null when there is none. Each call consumes
     * one intent, so repeated calls walk through the starts in order.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Clicks a view inside the latest dialog, such as a CamAlertDialog's positive button.
     */
    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void deviceRowsReachTheCamera() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            host.camera.latency = 50;
            DeviceActivity a = Robolectric.buildActivity(DeviceActivity.class).setup().get();
            // The firmware row fills once the camera has answered. The channel 6 and power
            // frequency 50 rows are checked only after that.
            until(() -> text(a, R.id.txt_fw_version).equals("FW-1.0"));
            assertEquals(str(R.string.channel) + " 6", text(a, R.id.wifi_channel));
            assertEquals("50", text(a, R.id.power_frequency));

            // Syncing time sends the phone's clock, so the camera's year becomes the current
            // calendar year.
            a.findViewById(R.id.synctime_layout).performClick();
            until(() -> host.camera.settings.get("year").equals(Calendar.getInstance().get(Calendar.YEAR)));

            ((Spinner) a.findViewById(R.id.set_channel_spinner)).setSelection(8);
            // Channel spinner position 8 is channel 9, one more than the position. Later, position
            // 10 gives 11.
            until(() -> text(a, R.id.wifi_channel).equals(str(R.string.channel) + " 9"));
            assertEquals(9, host.camera.settings.get("channel"));

            // A 4-character password is refused with the Please_input_five toast and nothing is
            // sent. 54321, with five characters, then reaches the camera as pwd.
            a.findViewById(R.id.set_password_layout).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_password)).setText("1234");
            dialogButton(R.id.positive_btn);
            assertEquals(str(R.string.Please_input_five), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.set_password_layout).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_password)).setText("54321");
            dialogButton(R.id.positive_btn);
            until(() -> "54321".equals(host.camera.settings.get("pwd")));

            ((Spinner) a.findViewById(R.id.power_frquency_spinner)).setSelection(1);
            // Power frequency position 1 is 60.
            until(() -> text(a, R.id.power_frequency).equals("60"));
            assertEquals(60, host.camera.settings.get("powerfrequency"));

            ((EditText) a.findViewById(R.id.edit_gsensor)).setText("2500");
            // 2500 is refused at once with the error toast, while 1234 is accepted and sent as
            // gsensor_sensitivity.
            a.findViewById(R.id.btn_set).performClick();
            assertEquals(str(R.string.error), ShadowToast.getTextOfLatestToast());
            ((EditText) a.findViewById(R.id.edit_gsensor)).setText("1234");
            a.findViewById(R.id.btn_set).performClick();
            until(() -> host.camera.settings.get("gsensor_sensitivity").equals(1234));

            // The Wi-Fi row opens WirelessActivity with the camera's SSID, and the connect row
            // opens the device list with from set to setting.
            a.findViewById(R.id.set_wifi_layout).performClick();
            Intent wifi = next(a);
            assertEquals(WirelessActivity.class.getName(), wifi.getComponent().getClassName());
            assertEquals("SMARP_CAM", wifi.getStringExtra("ssid"));
            a.findViewById(R.id.connect_device_layout).performClick();
            assertEquals("setting", next(a).getStringExtra("from"));

            ((Spinner) a.findViewById(R.id.record_length_spinner)).setSelection(3);
            ((Spinner) a.findViewById(R.id.countinus_pic_count_spinner)).setSelection(2);
            // These two spinners are checked in shared preferences: continuous-picture position 2
            // stores 3 and record-length position 3 stores 10.
            until(() -> PreferenceManager.getDefaultSharedPreferences(a).getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 0) == 3);
            assertEquals(10, PreferenceManager.getDefaultSharedPreferences(a).getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 0));

            // Confirming the reset puts the camera's channel back to 6. The device list is then
            // found by polling the started intents until it appears.
            a.findViewById(R.id.layout_reset).performClick();
            dialogButton(R.id.positive_btn);
            until(() -> host.camera.settings.get("channel").equals(6));
            until(() -> {
                Intent i = next(a);
                return i != null && i.getComponent().getClassName().equals(DeviceListActivity.class.getName());
            });
        }
    }

    /** The OSD dialog: switched on, the text typed, previewed and confirmed; the font upload it makes. */
    private static byte[] uploadOsd(DeviceActivity a, CameraHost host, String text) throws Exception {
        // Clearing any earlier font upload lets the wait below see only the upload made by this
        // call.
        host.camera.uploads.remove("font");
        a.findViewById(R.id.set_osd_layout).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog osd = ShadowDialog.getLatestDialog();
        // The OSD switch toggles, so it is tapped only while the camera has osd 0. After the
        // change lands, 300 ms of real time and one more looper turn pass before typing.
        if (host.camera.settings.get("osd").equals(0)) {
            osd.findViewById(R.id.osd_switch).performClick();
            until(() -> host.camera.settings.get("osd").equals(1));
            Thread.sleep(300);
            until(() -> true);
        }
        ((EditText) osd.findViewById(R.id.edit_osd)).setText(text);
        osd.findViewById(R.id.preview_osd).performClick();
        // Preview adds one child view per character, so six for CAR 12.
        assertEquals(text.length(), ((LinearLayout) osd.findViewById(R.id.layout_show_osd)).getChildCount());
        osd.findViewById(R.id.positive_btn).performClick();
        until(() -> host.camera.uploads.containsKey("font"));
        return host.camera.uploads.get("font");
    }

    @Test
    public void osdTextAndFirmwareUploadArriveWholeOnAFreshPhone() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            DeviceActivity a = Robolectric.buildActivity(DeviceActivity.class).setup().get();
            until(() -> text(a, R.id.txt_fw_version).equals("FW-1.0"));

            byte[] upload = uploadOsd(a, host, "CAR 12");
            byte[] font16 = Files.readAllBytes(new File(Const.download_path, "font16.bin").toPath());
            byte[] font48 = Files.readAllBytes(new File(Const.download_path, "font48.bin").toPath());
            // For six characters, font16 is 6×16×2 = 192 bytes and font48 is 6×48×6 = 1728. With
            // 14 bytes before each, the upload is 1920 + 28 = 1948 bytes, the same value font_size
            // holds.
            assertEquals(6 * 16 * 2, font16.length);
            assertEquals(6 * 48 * 6, font48.length);
            assertEquals(font16.length + font48.length + 2 * 14, upload.length);
            assertEquals(upload.length, host.camera.settings.get("font_size"));
            // Each font follows its 14 bytes of header and length, its glyphs drawn.
            byte[] glyphs16 = Arrays.copyOfRange(upload, 14, 14 + font16.length);
            assertArrayEquals(font16, glyphs16);
            assertArrayEquals(font48, Arrays.copyOfRange(upload, upload.length - font48.length, upload.length));
            // Set-bit counts above 20 and 200 show that the glyphs are drawn and not left all
            // zero.
            assertTrue(new BigInteger(1, glyphs16).bitCount() > 20);
            assertTrue(new BigInteger(1, font48).bitCount() > 200);

            // The camera keeps the text: the reopened dialog shows it, and another text draws other glyphs.
            ShadowDialog.getLatestDialog().dismiss();
            // This time uploadOsd skips the switch, because the camera already has osd 1.
            byte[] other = uploadOsd(a, host, "BUS 34");
            assertTrue(!Arrays.equals(upload, other));
            a.findViewById(R.id.set_osd_layout).performClick();
            until(() -> ShadowDialog.getLatestDialog().isShowing()
                    && "BUS 34".equals(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_osd)).getText().toString()));
            ShadowDialog.getLatestDialog().dismiss();

            // The 100000-byte pattern of i mod 251 is written to firmware/fw.bin under the
            // download path, then compared byte for byte with what the camera received.
            byte[] firmware = new byte[100000];
            for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i % 251);
            try (FileOutputStream out = new FileOutputStream(new File(Const.download_path, "firmware/fw.bin"))) {
                out.write(firmware);
            }
            a.findViewById(R.id.upgrade_layout).performClick();
            until(() -> host.camera.uploads.containsKey("firmware"));
            assertArrayEquals(firmware, host.camera.uploads.get("firmware"));
            // Waits until setting_command_success is the latest toast and more than two toasts
            // have been shown in the run.
            until(() -> str(R.string.setting_command_success).equals(ShadowToast.getTextOfLatestToast())
                    && ShadowToast.shownToastCount() > 2);
        }
    }

    @Test
    public void wirelessKeepsTheChannelAndSetsChannelAndPassword() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            // The camera starts on channel 4, and the device screen changes it to 9, so the
            // wireless screen must show 9 and not the starting value.
            host.camera.settings.put("channel", 4);
            host.camera.latency = 50;
            org.robolectric.android.controller.ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class).setup();
            until(() -> text(device.get(), R.id.txt_fw_version).equals("FW-1.0"));
            ((Spinner) device.get().findViewById(R.id.set_channel_spinner)).setSelection(8);
            until(() -> text(device.get(), R.id.wifi_channel).equals(str(R.string.channel) + " 9"));
            assertEquals(9, host.camera.settings.get("channel"));
            device.get().findViewById(R.id.set_wifi_layout).performClick();
            Intent open = next(device.get());
            // The device screen is paused and stopped, as when another screen covers it, before
            // the wireless screen is built from the recorded intent.
            device.pause().stop();
            // Dialogs shown from this count on belong to the wireless screen, and each must be
            // dismissed once its reply is in.
            int dialogs = ShadowDialog.getShownDialogs().size();
            WirelessActivity a = Robolectric.buildActivity(WirelessActivity.class, open).setup().get();
            until(() -> text(a, R.id.wifi_channel).equals(str(R.string.channel) + " 9"));
            // The record-status and channel requests' wait dialogs are both closed.
            until(() -> true);
            for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
                assertTrue(!d.isShowing());
            }
            // The spinner opens at position 8, matching channel 9, and the camera still has 9.
            // Position 10 then sends channel 11.
            assertEquals(8, ((Spinner) a.findViewById(R.id.set_channel_spinner)).getSelectedItemPosition());
            assertEquals(9, host.camera.settings.get("channel"));
            ((Spinner) a.findViewById(R.id.set_channel_spinner)).setSelection(10);
            until(() -> host.camera.settings.get("channel").equals(11));
            // The wireless password dialog sends the eight characters abcdefgh, followed by the
            // success toast.
            a.findViewById(R.id.set_password_layout).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_password)).setText("abcdefgh");
            dialogButton(R.id.positive_btn);
            until(() -> "abcdefgh".equals(host.camera.settings.get("pwd")));
            until(() -> str(R.string.setting_command_success).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void ssidPrefixIsStoredAndFiltersTheDeviceList() throws Exception {
        try (CameraHost host = new CameraHost(false)) {
            AppSettingActivity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
            // SMARP_ is shown before any change. An empty prefix is refused with setting_fail, and
            // MY_ is stored under SHARED_PREFERENCE_SSID_PREFIX_KEY.
            assertEquals("SMARP_", text(a, R.id.ssid_prefix));
            a.findViewById(R.id.ssid_prefix_layout).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_ssid_prefix)).setText("");
            dialogButton(R.id.positive_btn);
            assertEquals(str(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.ssid_prefix_layout).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_ssid_prefix)).setText("MY_");
            dialogButton(R.id.positive_btn);
            assertEquals("MY_", PreferenceManager.getDefaultSharedPreferences(a)
                    .getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", ""));

            // With prefix MY_, MY_SMARP_X is the only one of the four scanned networks that is
            // listed.
            DeviceListActivity list = new DeviceListActivityTest().open("splash");
            ListView wifi = (ListView) list.findViewById(R.id.wifi_list);
            assertEquals(1, wifi.getAdapter().getCount());
        }
    }

    @Test
    public void olderSettingMenuOpensItsScreens() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // A single looper turn lets the screen finish its start before the rows are clicked.
            until(() -> true);
            ListView list = (ListView) a.findViewById(R.id.setting_list);
            Class<?>[] screens = { MemoryActivity.class, RecordActivity.class, ImageActivity.class,
                    DeviceActivity.class, AppSettingActivity.class, AboutActivity.class };
            // Rows 0 to 5 open the six screens in this order, each checked through the next
            // started intent.
            for (int i = 0; i < screens.length; i++) {
                list.performItemClick(list.getChildAt(i), i, i);
                assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
            }
            // After six taps on the title, the next started intent is EngineDialogActivity.
            for (int i = 0; i < 6; i++) {
                a.findViewById(R.id.title_text).performClick();
            }
            assertEquals(EngineDialogActivity.class.getName(), next(a).getComponent().getClassName());
        }
    }
}
