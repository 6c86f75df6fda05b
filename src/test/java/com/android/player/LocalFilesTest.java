/*
 * Drives the local downloads screen under Robolectric, with pictures and a video written into the
 * phone's storage before the screen is built, so its first listing already sees them. One test
 * checks that pictures are grouped into rows by day, that tapping a tile opens the picture viewer,
 * and that the video's tile opens the player with the day's list. The other renames a picture and
 * deletes one through the long-press dialog. Both build FileTypeManagerActivity, find each tab's
 * ListView inside its ViewPager page and poll with until while work finishes in the background.
 */
package com.android.player;

import static com.service.CameraHost.str;
import static com.service.CameraHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.dvsonghan.R;
import com.jaldano.dvsonghan.entity.ListFile;
import com.selletor.library.app.utils.DateUtil;
import com.service.CameraHost;
import com.ui.FileTypeManagerActivity;
import com.ui.PhotoShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, kept as a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Writes a black 16 x 9 JPEG with ImageIO, creating the folder first, then sets its modified
     * time, which the tests use to place files on different days.
     */
    private static File make(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
        // Set only after writing, because writing the file would reset the time to now.
        f.setLastModified(modified);
        return f;
    }

    /** Taps a button of the file's action dialog. */
    private static void choose(int button) throws Exception {
        // The latest dialog is the support AlertDialog opened by the long press; waiting until it
        // closes lets the chosen action start before the caller goes on.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        until(() -> !dialog.isShowing());
    }

    private static View row(ListView list, int position) {
        // Builds the row from the adapter with no recycled view, so rows can be checked without
        // the list laying them out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tabsListTheDownloadsByDayAndOpenThem() throws Exception {
        File root = CameraHost.phoneStorage();
        long now = System.currentTimeMillis();
        // p1 is two days old while p2 and p3 are from now, so the pictures tab should show two
        // rows: the older day first, then today with two tiles.
        make(new File(root, "picture"), "p1.jpg", now - 2 * DAY);
        make(new File(root, "picture"), "p2.jpg", now);
        make(new File(root, "picture"), "p3.jpg", now);
        // A two-second video in the record folder, with a JPEG of the same name in
        // record/thumbnail for its tile.
        File video = new File(root, "record/2024_01_02_03_04_05.mp4");
        video.getParentFile().mkdirs();
        CameraStandIn.writeVideo(video, 2, 10, 22.5, 114.0);
        make(new File(root, "record/thumbnail"), "2024_01_02_03_04_05.jpg", now);
        FileTypeManagerActivity a = Robolectric.buildActivity(FileTypeManagerActivity.class).setup().get();
        // The fragment is added by a commit that runs later, so the pager only appears after a
        // while.
        until(() -> a.findViewById(R.id.mMainViewPager) != null);

        ViewPager pager = (ViewPager) a.findViewById(R.id.mMainViewPager);
        ListView pictures = (ListView) pager.getChildAt(0).findViewById(R.id.listView);
        assertEquals(2, pictures.getAdapter().getCount());
        View oldest = row(pictures, 0);
        // Row 0 is the oldest day, and its header uses the same yyyy-MM-dd format.
        assertEquals(DateUtil.getStringTime("yyyy-MM-dd", now - 2 * DAY), ((TextView) oldest.findViewById(R.id.tvDate)).getText().toString());
        GridLayout today = (GridLayout) row(pictures, 1).findViewById(R.id.gridList);
        assertEquals(2, today.getChildCount());

        ((ViewGroup) today.getChildAt(0)).getChildAt(0).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), photo.getComponent().getClassName());
        // Either of today's two pictures may come first, since both have the same modified time.
        assertTrue(photo.getStringExtra("filename").endsWith("/picture/p2.jpg") || photo.getStringExtra("filename").endsWith("/picture/p3.jpg"));
        PhotoShowActivity shown = Robolectric.buildActivity(PhotoShowActivity.class, photo).setup().get();
        File opened = new File(photo.getStringExtra("filename"));
        assertEquals(opened.getName(), shown.getTitle().toString());
        Bitmap picture = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // Compares pixels rather than objects by decoding the same file again.
        assertTrue(BitmapFactory.decodeFile(opened.getPath()).sameAs(picture));

        pager.setCurrentItem(1);
        until(() -> true);
        ListView records = null;
        // Rather than trust the order of the pager's children, the records list is the page whose
        // adapter has one row holding one tile; the pictures page has two rows and so never
        // matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.listView);
            if (l.getAdapter() != null && l.getAdapter().getCount() == 1
                    && ((GridLayout) row(l, 0).findViewById(R.id.gridList)).getChildCount() == 1) {
                records = l;
            }
        }
        GridLayout grid = (GridLayout) row(records, 0).findViewById(R.id.gridList);
        // The video's tile shows its thumbnail, resized to 160 x 90.
        ImageView tile = (ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // The thumbnail loads in the background, so the test waits for a bitmap 160 pixels wide
        // before tapping.
        until(() -> ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth() == 160);
        tile.performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the video's absolute path, plus the day's files as a serializable list
        // whose first entry is the video itself.
        assertEquals(video.getAbsolutePath(), play.getStringExtra("playFile"));
        assertEquals(video, ((java.util.List<ListFile>) play.getSerializableExtra("allListFile")).get(0).getFile());
    }

    @Test
    public void deleteAndRenameChangeTheFolder() throws Exception {
        File root = CameraHost.phoneStorage();
        File dir = new File(root, "picture");
        long now = System.currentTimeMillis();
        // Three pictures from the same moment give one row; the first tile's label is the name
        // used to check the rename.
        make(dir, "a.jpg", now);
        make(dir, "b.jpg", now);
        make(dir, "c.jpg", now);
        FileTypeManagerActivity a = Robolectric.buildActivity(FileTypeManagerActivity.class).setup().get();
        until(() -> true);
        ListView pictures = (ListView) ((ViewPager) a.findViewById(R.id.mMainViewPager)).getChildAt(0).findViewById(R.id.listView);

        GridLayout grid = (GridLayout) row(pictures, 0).findViewById(R.id.gridList);
        View first = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        String firstName = ((TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getText().toString();
        first.performLongClick();
        // The neutral button of the long-press dialog leads to the rename dialog.
        choose(DialogInterface.BUTTON_NEUTRAL);
        // Each name is refused with the same toast and leaves the folder unchanged: an empty name,
        // the tile's own name without .jpg, and another picture's name (c when the first is b,
        // else b).
        for (String name : new String[] { "", firstName.replace(".jpg", ""), firstName.equals("b.jpg") ? "c" : "b" }) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_rename)).setText(name);
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
            assertEquals(str(R.string.please_input_another_name), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(dir, firstName).exists());
            assertEquals(3, dir.list().length);
            // The long press and neutral button are repeated to reach the rename dialog again for
            // the next name.
            first.performLongClick();
            choose(DialogInterface.BUTTON_NEUTRAL);
        }
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_rename)).setText("renamed");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(str(R.string.rename_success), ShadowToast.getTextOfLatestToast());
        // The typed name gets .jpg added, so "renamed" becomes renamed.jpg and the old name is
        // gone.
        assertTrue(new File(dir, "renamed.jpg").exists());
        assertFalse(new File(dir, firstName).exists());

        // The list and its first row are fetched again so the tile reflects the folder after the
        // rename.
        pictures = (ListView) ((ViewPager) a.findViewById(R.id.mMainViewPager)).getChildAt(0).findViewById(R.id.listView);
        grid = (GridLayout) row(pictures, 0).findViewById(R.id.gridList);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performLongClick();
        // The positive button deletes; both the file count and the success toast are polled
        // because the delete finishes in the background.
        choose(DialogInterface.BUTTON_POSITIVE);
        until(() -> dir.list().length == 2);
        until(() -> str(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
