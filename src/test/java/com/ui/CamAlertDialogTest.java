/*
 * Builds a CamAlertDialog on a bare Robolectric activity once for each of its three buttons. Each
 * time it checks the title and message shown, clicks one button, and checks that the click
 * dismissed the dialog. It then checks the which value each listener received. A dialog given only
 * a positive button hides its negative-button row.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.jaldano.dvsonghan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamAlertDialogTest {

    @Test
    public void showsTitleMessageAndButtonsEachRunningItsListenerAndDismissing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> which = new ArrayList<>();
        DialogInterface.OnClickListener record = (d, w) -> which.add(w);
        // A fresh dialog is built for each button, because each click dismisses the dialog that
        // was shown.
        for (int button : new int[] { R.id.positive_btn, R.id.Neutral_btn, R.id.negative_btn }) {
            CamAlertDialog dialog = new CamAlertDialog.Builder(a).setTitle("Format").setMessage("Erase the card?")
                    .setPositiveButton("OK", record).setNeutralButton("Later", record)
                    .setNegativeButton("Cancel", record).show();
            View root = dialog.getWindow().getDecorView();
            assertEquals("Format", ((TextView) root.findViewById(R.id.title)).getText().toString());
            assertEquals("Erase the card?", ((TextView) root.findViewById(R.id.message)).getText().toString());
            root.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        // DialogInterface's BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE are -1, -3 and -2.
        // This one check therefore pins both the which value each button passes and the order of
        // the clicks.
        assertEquals("[-1, -3, -2]", which.toString());

        CamAlertDialog single = new CamAlertDialog.Builder(a).setTitle("Done").setPositiveButton("OK", null).show();
        assertEquals(View.GONE, single.getWindow().getDecorView().findViewById(R.id.layout_negative_btn).getVisibility());
    }
}
