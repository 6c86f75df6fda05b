/*
 * Robolectric tests of the shared library module cover BaseActivity's hook order and title bar,
 * TipDialog, toasts, notifications, vibration, preferences and the ORMLite BaseDBHelper. They also
 * cover AppPermission's date check, ListScrollItem's right panel, and the Volley request classes
 * against a local HTTP server. HookActivity and Note are fixtures. Answer and await turn Volley's
 * callbacks into values a test can poll for.
 */
package com.selletor.library.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selletor.library.app.ui.activity.base.BaseActivity;
import com.selletor.library.app.ui.view.ListScrollItem;
import com.selletor.library.app.utils.AppPermission;
import com.selletor.library.app.utils.BaseDBHelper;
import com.selletor.library.app.utils.NotifyUtil;
import com.selletor.library.app.utils.PreferencesHelper;
import com.selletor.library.app.utils.TipDialog;
import com.selletor.library.app.utils.TipsUtils;
import com.selletor.library.app.utils.VibratorHelper;
import com.selletor.library.app.volley.BaseResponse;
import com.selletor.library.app.volley.JsonPostRequest;
import com.selletor.library.app.volley.StrGetRequest;
import com.selletor.library.app.volley.StrPostRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each hook appends to calls, so the test can check both the order of the hooks and that the
     * intent reached parserIntent.
     */
    public static class HookActivity extends BaseActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(android.os.Bundle b) {
            super.onCreate(b);
            setContentView(R.layout.dialog_tips);
        }

        /**
         * Recording true here shows BaseActivity calls initUI only after the layout set after
         * super.onCreate is in place.
         */
        @Override protected void initUI() { calls.add("initUI:" + (findViewById(R.id.dialog_title) != null)); }
        @Override protected void parserIntent(Intent intent) { calls.add("parserIntent:" + intent.getStringExtra("from")); }
        @Override protected void initData() { calls.add("initData"); }
        /**
         * initEvent turns on the back button and sets the title; the test reads both from the base
         * title bar.
         */
        @Override protected void initEvent() { calls.add("initEvent"); setLeftViewWillBack(); setTitle("Hooks"); }
    }

    @Test
    public void baseActivityRunsHooksInOrderUnderItsTitleBarAndBackFinishes() {
        HookActivity a = Robolectric.buildActivity(HookActivity.class,
                new Intent(app, HookActivity.class).putExtra("from", "test")).setup().get();
        assertEquals("[initUI:true, parserIntent:test, initData, initEvent]", a.calls.toString());
        assertEquals("Hooks", ((TextView) a.findViewById(R.id.base_title_text)).getText().toString());
        View back = a.findViewById(R.id.base_title_left);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tipDialogShowsMessageRunsListenersAndHidesNullButton() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicked = new ArrayList<>();
        // The left listener is bound to dialog_cancel and the right one to dialog_sure. Sure runs
        // its listener and dismisses; show() then reopens the same dialog, so root still finds its
        // views, and cancel adds left after right.
        TipDialog dialog = new TipDialog(a, "Delete?", "No", "Yes").show(
                v -> clicked.add("left"), v -> clicked.add("right"));
        assertTrue(dialog.isShowing());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Delete?", ((TextView) root.findViewById(R.id.dialog_title)).getText().toString());
        root.findViewById(R.id.dialog_sure).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        root.findViewById(R.id.dialog_cancel).performClick();
        assertEquals("[right, left]", clicked.toString());

        // A null left label hides the cancel button and the row's sibling at index 1, leaving one
        // button.
        TipDialog oneButton = new TipDialog(a, "Done", null, "OK").show(null, null);
        View row = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.dialog_cancel);
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.GONE, ((LinearLayout) row.getParent()).getChildAt(1).getVisibility());
        assertTrue(oneButton.isShowing());
    }

    @Test
    public void tipsNotifyVibrateAndPreferences() {
        TipsUtils.toast(app, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        TipsUtils.toast(app, R.string.app_name);
        assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());

        NotifyUtil notify = new NotifyUtil(app);
        // Ids 7 and 8 keep the two notifications apart in the manager. With the flag just before
        // the intent set to true, the posted notification carries a vibrate pattern.
        notify.setNotify("Title", "Body", "Tick", R.drawable.ic_launcher, R.drawable.ic_launcher, 7, false, true, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(7).vibrate);
        // A later quiet one neither vibrates nor rings, and a tap opens what it was given.
        Intent open = new Intent(app, Activity.class);
        notify.setNotify("Title", "Body", "Tick", R.drawable.ic_launcher, R.drawable.ic_launcher, 8, false, false, open);
        assertNull(shadowOf(nm).getNotification(8).vibrate);
        assertNull(shadowOf(nm).getNotification(8).sound);
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue(open.filterEquals(shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent()));
        // cancelAll must clear both ids, leaving the manager empty.
        notify.cancelAll();
        assertEquals(0, shadowOf(nm).size());

        // The shadow vibrator reports vibrating after vibrate(300) and stops at once on cancel.
        VibratorHelper.get(app).vibrate(300);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        VibratorHelper.get(app).cancel();
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The value put under lib_prefs must be read back both through a second init with another
        // name and straight from the lib_prefs SharedPreferences file.
        PreferencesHelper.init(app, "lib_prefs").putString("k", "v");
        assertEquals("v", PreferencesHelper.init(app, "other").getString("k", null));
        assertEquals("v", app.getSharedPreferences("lib_prefs", Context.MODE_PRIVATE).getString("k", null));
    }

    @DatabaseTable(tableName = "note")
    public static class Note {
        /**
         * generatedId lets the database fill in id on create, so Note needs no key set by hand.
         */
        @DatabaseField(generatedId = true) int id;
        @DatabaseField String text;
    }

    @Test
    public void baseDbHelperCreatesItsTables() throws Exception {
        BaseDBHelper helper = new BaseDBHelper(app, "lib.db", 1, Note.class) { };
        Note n = new Note();
        n.text = "kept";
        helper.getDao(Note.class).create(n);
        assertEquals("kept", ((Note) helper.getDao(Note.class).queryForAll().get(0)).text);
        // The first helper is closed before version 2 opens the same lib.db.
        helper.close();

        // A newer version starts the tables afresh.
        BaseDBHelper upgraded = new BaseDBHelper(app, "lib.db", 2, Note.class) { };
        assertEquals(0, upgraded.getDao(Note.class).queryForAll().size());
        upgraded.getDao(Note.class).create(n);
        assertEquals(1, upgraded.getDao(Note.class).countOf());
    }

    @Test
    public void appPermissionLastsToTheEndOfTheLastDay() {
        // Dates are built from today, with the month made 1-based. A 1-day permission that started
        // yesterday still holds, one from two days ago has ended, and a 0-day one starting in five
        // days does not hold; isNoPermission gives the opposite answer for the ended case.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        assertTrue(AppPermission.isHavePermission(y, m, d - 1, 1));
        assertFalse(AppPermission.isHavePermission(y, m, d - 2, 1));
        assertFalse(AppPermission.isHavePermission(y, m, d + 5, 0));
        assertTrue(AppPermission.isNoPermission(y, m, d - 2, 1));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void listScrollItemOpensAndClosesItsRightPanel() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ListScrollItem item = new ListScrollItem(a);
        // The row holds two 10 by 50 children, and the right panel is sized to the left padding.
        LinearLayout row = new LinearLayout(a);
        row.addView(new LinearLayout(a), new LinearLayout.LayoutParams(10, 50));
        row.addView(new LinearLayout(a), new LinearLayout.LayoutParams(10, 50));
        item.addView(row);
        int w = a.getResources().getDisplayMetrics().widthPixels;
        item.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        item.layout(0, 0, w, 50);
        // Integer division: on a 960-pixel-wide screen the left padding would be 160.
        assertEquals(w / 6, item.getLeftPadding());
        assertEquals(item.getLeftPadding(), item.getLayoutRight().getLayoutParams().width);
        item.setItemScroll();
        assertTrue(item.isOpen());
        item.setItemNormal();
        assertFalse(item.isOpen());
    }

    /**
     * Answer keeps the last response or error, so a test can poll for either of them.
     */
    static class Answer<T> extends BaseResponse<T> {
        T value;
        VolleyError error;
        @Override public void onResponse(T response) { value = response; }
        @Override public void onErrorResponse(VolleyError e) { error = e; }
    }

    /**
     * Polls up to 200 times at 20 ms each, about 4 seconds in all, and idles the main looper on
     * each pass because Volley delivers its callbacks there. On timeout it just returns with both
     * fields still null, so the test's next assert fails.
     */
    private static void await(Answer<?> a) throws InterruptedException {
        for (int i = 0; i < 200 && a.value == null && a.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void volleyRequestsReachALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads the request body until read returns no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            boolean json = ex.getRequestURI().getPath().equals("/json");
            // /json wraps the body in an echo object; other paths answer with method, URI and
            // body. For example, a GET with no body gives "GET /get?a=1 " with a trailing space.
            byte[] out = (json ? "{\"echo\":" + body + "}" : ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body).getBytes("UTF-8");
            // /missing answers 404, so Volley calls onErrorResponse instead of onResponse.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        try {
            Map<String, String> params = new HashMap<>();
            params.put("a", "1");
            Answer<String> get = new Answer<>();
            queue.add(new StrGetRequest(base + "/get", get, params));
            await(get);
            assertEquals("GET /get?a=1 ", get.value);
            params.clear();
            params.put("q", "a b&c");
            Answer<String> encoded = new Answer<>();
            queue.add(new StrGetRequest(base + "/get", encoded, params));
            await(encoded);
            // GET parameters are form-encoded into the query: the space becomes + and the
            // ampersand becomes %26.
            assertEquals("GET /get?q=a+b%26c ", encoded.value);
            params.clear();
            params.put("a", "1");

            Answer<String> post = new Answer<>();
            queue.add(new StrPostRequest(base + "/post", post, params));
            await(post);
            // Only the start is checked, "POST /post a=1", and anything after the form body is
            // allowed.
            assertTrue(post.value, post.value.startsWith("POST /post a=1"));

            Answer<JSONObject> json = new Answer<>();
            queue.add(new JsonPostRequest(base + "/json", "{\"x\":2}", json));
            await(json);
            // The posted JSON comes back inside echo and is parsed as a JSONObject, so x reads
            // back as 2.
            assertEquals(2, json.value.getJSONObject("echo").getInt("x"));

            Answer<String> missing = new Answer<>();
            // The two-argument constructor sends no parameters.
            queue.add(new StrGetRequest(base + "/missing", missing));
            await(missing);
            assertNotNull(missing.error);
        } finally {
            // Stopping both in finally frees the queue's threads and the server's port even when
            // an assert fails.
            queue.stop();
            server.stop(0);
        }
    }
}
