/*
 * The start: plays the Android host for the app under Robolectric. It runs the camera stand-in on
 * the device host with a small SD card, puts the phone's Wi-Fi on the camera's network, starts the
 * launcher activity named in the manifest, follows the activities it starts, and prints the screen
 * it reaches: the activity and its visible texts.
 * Run: mvn -B -q test -Dtest=AndroidHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    @Test
    public void launch() throws Exception {
        CameraHost.wifi("SMARP_CAM");
        try (CameraHost host = new CameraHost(true)) {
            CameraStandIn.writeVideo(new File(host.card, "record/2024_01_02_03_04_05_60.avi"), 2, 30, 22.5, 114.0);
            host.file("picture", "2024_01_02_03_04_06.jpg", 1024);
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Activity screen = null;
            while (intent != null) {
                System.out.println("start " + intent.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity next = Robolectric.buildActivity(type, intent).setup().get();
                screen = next;
                surfacesReady(next.getWindow().getDecorView());
                intent = shadowOf(next).getNextStartedActivity();
            }
            final Activity shown = screen;
            long settle = System.currentTimeMillis() + 6000;
            CameraHost.until(() -> System.currentTimeMillis() > settle);
            System.out.println("screen " + shown.getClass().getName());
            for (String text : texts(shown.getWindow().getDecorView(), new ArrayList<String>())) {
                System.out.println("  " + text);
            }
        }
    }

    /** The host gives each surface of the screen its buffer, as the window manager would. */
    private static void surfacesReady(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) view;
            for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(sv.getHolder());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfacesReady(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
