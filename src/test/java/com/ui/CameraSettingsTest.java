package com.ui;

import static com.service.CameraHost.text;
import static com.service.CameraHost.str;
import static com.service.CameraHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.component.xclcharts.PieChart3DView;
import com.jaldano.dvsonghan.R;
import com.service.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    @Test
    public void memoryCardShowsSpaceAndPieAndFormats() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            // Two 1 MiB files, one recording and one picture, so the card is not empty before the
            // format.
            host.file("record", "2024_01_02_03_04_05_60.avi", 1 << 20);
            host.file("picture", "2024_01_02_03_04_06.jpg", 1 << 20);
            MemoryActivity a = Robolectric.buildActivity(MemoryActivity.class).setup().get();
            // The total only appears once the reply has been handled on the looper, so the other
            // rows and the pie are checked after it. The first slice holds 1% and the second 99%.
            until(() -> text(a, R.id.total_storage).equals("8 GB"));
            assertEquals("7.9 GB", text(a, R.id.available_storage_space));
            PieChart3DView pie = (PieChart3DView) a.findViewById(R.id.pieChart_view);
            assertEquals(2, pie.getData().size());
            assertEquals(1.0, pie.getData().get(0).getPercentage(), 0);
            assertEquals(99.0, pie.getData().get(1).getPercentage(), 0);

            // The format row opens an AlertDialog whose positive button confirms. After that, the
            // free space reads the full 8.0 GB, the record folder is empty and the second slice
            // becomes 100%.
            a.findViewById(R.id.format_sd_scard_layout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> text(a, R.id.available_storage_space).equals("8.0 GB"));
            assertEquals(0, new File(host.card, "record").list().length);
            assertEquals(100.0, pie.getData().get(1).getPercentage(), 0);
        }
    }

    @Test
    public void memoryCardMissingAsksForACard() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            // Deleting the card's folders and then the card directory itself leaves no card, which
            // the screen must report with the please_input_sdcard toast.
            for (File f : host.card.listFiles()) {
                f.delete();
            }
            host.card.delete();
            Robolectric.buildActivity(MemoryActivity.class).setup();
            until(() -> str(R.string.please_input_sdcard).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void recordSettingsReadAndChangeTheCamera() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
            // record_minute reads 3 once the settings reply has been shown. The camera starts not
            // recording, with loop recording on, FHD at 30 fps and volume 50.
            until(() -> text(a, R.id.record_minute).equals("3"));
            assertEquals(str(R.string.status_no), text(a, R.id.record_status));
            assertEquals(str(R.string.status_yes), text(a, R.id.loop_record_status));
            assertEquals("FHD, 30fps, High", text(a, R.id.record_mode));
            assertEquals(50, ((SeekBar) a.findViewById(R.id.sb_volume)).getProgress());

            // Each switch flips its setting, recstatus to 1 and loop to 0. Each is checked only
            // after the status text has changed, so one command is in flight at a time.
            a.findViewById(R.id.record_switch).performClick();
            until(() -> text(a, R.id.record_status).equals(str(R.string.status_yes)));
            assertEquals(1, host.camera.settings.get("recstatus"));

            a.findViewById(R.id.loop_record_switch).performClick();
            until(() -> text(a, R.id.loop_record_status).equals(str(R.string.status_no)));
            assertEquals(0, host.camera.settings.get("loop"));

            SeekBar volume = (SeekBar) a.findViewById(R.id.sb_volume);
            volume.setProgress(70);
            // setProgress alone sends nothing. The value is sent when the listener's
            // onStopTrackingTouch runs, as when a finger lifts, and the toast reads current_volumn
            // followed by 70.
            org.robolectric.Shadows.shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            until(() -> (str(R.string.current_volumn) + 70).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(70, host.camera.settings.get("volume"));

            ((Spinner) a.findViewById(R.id.minute_set_spinner)).setSelection(3);
            // Length spinner position 3 is 10 minutes, stored as length 10 on the camera.
            until(() -> text(a, R.id.record_minute).equals("10"));
            assertEquals(10, host.camera.settings.get("length"));

            ((Spinner) a.findViewById(R.id.mode_set_spinner)).setSelection(4);
            until(() -> text(a, R.id.record_mode).equals("HD, 60fps, MID"));
            assertEquals(60, host.camera.settings.get("fps"));

            // The pictures are counted first, so the test shows that one take-picture tap adds
            // exactly one file.
            int pictures = new File(host.card, "picture").list().length;
            a.findViewById(R.id.take_picture_layout).performClick();
            until(() -> new File(host.card, "picture").list().length == pictures + 1);
        }
    }

    @Test
    public void imageSettingsReadAndChangeTheCamera() throws Exception {
        try (CameraHost host = new CameraHost(true)) {
            host.camera.settings.put("mirror", 1);
            // A USB mode the screen does not list is not shown.
            host.camera.settings.put("usbdclassmode", 2);
            ImageActivity a = Robolectric.buildActivity(ImageActivity.class).setup().get();
            until(() -> text(a, R.id.wdr_status).equals(str(R.string.status_no)));
            assertEquals(str(R.string.status_yes), text(a, R.id.mirror_status));

            a.findViewById(R.id.wdr_switch).performClick();
            until(() -> text(a, R.id.wdr_status).equals(str(R.string.status_yes)));
            a.findViewById(R.id.mirror_switch).performClick();
            until(() -> text(a, R.id.mirror_status).equals(str(R.string.status_no)));
            a.findViewById(R.id.flip_switch).performClick();
            until(() -> text(a, R.id.flip_status).equals(str(R.string.status_yes)));
            assertEquals(1, host.camera.settings.get("wdr"));
            assertEquals(0, host.camera.settings.get("mirror"));
            assertEquals(1, host.camera.settings.get("flip"));

            ((Spinner) a.findViewById(R.id.mode_set_spinner)).setSelection(7);
            // Image mode position 7 sets preview_resolution 2 and preview_fps 30. A fresh
            // RecordActivity then shows that the record mode it displays is unchanged.
            until(() -> host.camera.settings.get("preview_resolution").equals(2));
            assertEquals(30, host.camera.settings.get("preview_fps"));
            // The record screen still shows the record mode.
            RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
            until(() -> text(record, R.id.record_minute).equals("3"));
            assertEquals("FHD, 30fps, High", text(record, R.id.record_mode));

            // Choosing USB mode 1 reaches the camera, and the spinner is enabled again after the
            // reply, so another choice can be made.
            Spinner usb = (Spinner) a.findViewById(R.id.usbd_set_spinner);
            usb.setSelection(1);
            until(() -> host.camera.settings.get("usbdclassmode").equals(1));
            until(usb::isEnabled);
        }
    }

    @Test
    public void commandToAnUnreachableCameraFails() throws Exception {
        // With no camera the socket never comes up, so the screen's first read must fail; either
        // failure toast is accepted.
        try (CameraHost host = new CameraHost(false)) {
            RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
            until(() -> str(R.string.get_data_fail).equals(ShadowToast.getTextOfLatestToast())
                    || str(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()));
            a.findViewById(R.id.take_picture_layout).performClick();
            until(() -> str(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()));

            // A USB mode that cannot be sent leaves the choice open.
            ImageActivity image = Robolectric.buildActivity(ImageActivity.class).setup().get();
            // until(() -> true) performs a single 50 ms looper turn. This lets the new screen
            // finish its own failing requests before the toast count is taken.
            until(() -> true);
            int toasts = ShadowToast.shownToastCount();
            Spinner usb = (Spinner) image.findViewById(R.id.usbd_set_spinner);
            usb.setSelection(1);
            until(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(str(R.string.send_command_fail), ShadowToast.getTextOfLatestToast());
            // The spinner stays enabled after a failed send, so the user can pick again.
            assertTrue(usb.isEnabled());

            // A switch tapped before the service is bound fails the same way.
            ImageActivity unbound = Robolectric.buildActivity(ImageActivity.class).create().get();
            // Built with create() only, the activity is never started or resumed, yet the tap must
            // still give the send_command_fail toast.
            int before = ShadowToast.shownToastCount();
            unbound.findViewById(R.id.wdr_switch).performClick();
            until(() -> ShadowToast.shownToastCount() > before);
            assertEquals(str(R.string.send_command_fail), ShadowToast.getTextOfLatestToast());
        }
    }
}
