package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.rensavel.shop.activity.BaseActivity;
import com.rensavel.shop.activity.LoginActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.VipAddActivity;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;

/** Runs the app's screens against the local server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShopTestBase {

    public static final String DEMO_ACCOUNT = "demo";
    public static final String DEMO_PASSWORD = "demo123";

    protected Context app;
    protected final Random random = new Random();

    /** The app keeps state in statics, which outlive one test in the same sandbox. */
    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { AppConfig.class, StaticValues.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(null, "");
                } else if (t == boolean.class) {
                    f.set(null, f.getName().equals("first_load_nomember"));
                } else if (t == int.class) {
                    f.set(null, f.getName().equals("page_nomember") ? 1 : 0);
                } else if (t == float.class) {
                    f.set(null, 0f);
                } else if (List.class.isAssignableFrom(t)) {
                    ((List<?>) f.get(null)).clear();
                }
            }
        }
        Field instance = DBService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Template.context = null;
    }

    /** Runs the main looper for ms milliseconds of real time, so network replies get handled. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    public static <T extends Activity> T start(Intent intent, Class<T> cls) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until from opens a screen, checks that it is cls, and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextIntent(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(intent, cls);
    }

    public static Intent nextIntent(Activity from) {
        Intent[] found = new Intent[1];
        waitUntil("a screen opened by " + from.getClass().getSimpleName(),
                () -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        return found[0];
    }

    public static String waitForToast() {
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    public static String textIn(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String textIn(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A short random word of capitals and digits, to tell this test's data from the server's other rows. */
    protected String tag() {
        return Integer.toString(10000 + random.nextInt(90000), 36).toUpperCase();
    }

    /** A random mobile number: prefix and eight digits. */
    protected String phone(String prefix) {
        return prefix + String.format("%08d", random.nextInt(100000000));
    }

    /** Logs the demo shop in through the login screen and returns the home screen it opens. */
    public static MainActivity login() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edite_account, DEMO_ACCOUNT);
        type(login, R.id.edite_password, DEMO_PASSWORD);
        click(login, R.id.login_btn);
        return next(login, MainActivity.class);
    }

    /** Taps item of the context menu just opened. */
    public static void chooseFromMenu(int item) {
        idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle(50);
    }

    /** Saves what the activity's window shows as target/screens/name.png. */
    public static void screenshot(Activity a, String name) {
        screenshot(a.getWindow().getDecorView(), name);
    }

    /** Saves what root (a window's top view) draws as target/screens/name.png. */
    public static void screenshot(View root, String name) {
        idle(100);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Adds a member through the member list's add button and form; returns the form's screen. */
    public static VipAddActivity addMember(Activity list, String name, String phone, String car, String money) {
        click(list, R.id.iv_addmem);
        VipAddActivity add = next(list, VipAddActivity.class);
        type(add, R.id.input_name, name);
        type(add, R.id.input_phone, phone);
        type(add, R.id.input_car, car);
        type(add, R.id.input_money, money);
        click(add, R.id.tv_add);
        assertEquals("添加会员成功！", waitForToast());
        return add;
    }

    /** Gives the screen client for its requests and returns the one it had. */
    public static AsyncHttpClient http(Activity a, AsyncHttpClient client) {
        try {
            Field f = BaseActivity.class.getDeclaredField("mHttpc");
            f.setAccessible(true);
            AsyncHttpClient had = (AsyncHttpClient) f.get(a);
            f.set(a, client);
            return had;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cuts the screen off the server, as a failed connection does (nothing answers on port 9); returns its client. */
    public static AsyncHttpClient unreachable(Activity a) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setProxy("127.0.0.1", 9);
        client.setMaxRetriesAndTimeout(0, 1000);
        return http(a, client);
    }

    /** Records the URLs the screen posts its requests to. */
    public static List<String> urls(Activity a) {
        List<String> urls = new ArrayList<>();
        http(a, new AsyncHttpClient() {
            @Override
            public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
                urls.add(url);
                return super.post(url, params, handler);
            }
        });
        return urls;
    }

    /** Waits until the screen's requests have been answered and handled. */
    public static void settle(Activity a) {
        ThreadPoolExecutor pool;
        try {
            Field f = BaseActivity.class.getDeclaredField("mHttpc");
            f.setAccessible(true);
            pool = (ThreadPoolExecutor) ((AsyncHttpClient) f.get(a)).getThreadPool();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        int[] quiet = { 0 };
        waitUntil("the server's replies", () -> (quiet[0] = pool.getTaskCount() == pool.getCompletedTaskCount() ? quiet[0] + 1 : 0) > 3);
        idle(600);
    }

    /** Pulls the list's top (or bottom) into a refresh, as a drag released there does; returns its toast. */
    public static String pull(Activity a, boolean up) {
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) a.findViewById(R.id.pull_refresh_list);
        ShadowToast.reset();
        ptr.setmCurrentMode(up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
        ptr.setRefreshing(false);
        waitUntil("the refresh to end", () -> !ptr.isRefreshing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** The list inside the screen's pull-to-refresh list. */
    public static ListView listView(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The rows the list's own adapter holds (without the pull-to-refresh header and footer). */
    public static int rows(Activity a) {
        return ((HeaderViewListAdapter) listView(a).getAdapter()).getWrappedAdapter().getCount();
    }

    /** Row i as the list's own adapter draws it. */
    public static View row(Activity a, int i) {
        ListView lv = listView(a);
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i, null, lv);
    }

    /** Texts of row i's views with these ids, joined by spaces. */
    public static String rowText(Activity a, int i, int... ids) {
        View v = row(a, i);
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() == 0 ? "" : " ").append(textIn(v, id));
        }
        return s.toString();
    }

    public static void tapRow(Activity a, int i) {
        listView(a).performItemClick(null, i + 1, i + 1);
        idle(50);
    }

    /** Taps "add", types the name into the new row and touches outside it, which saves it. */
    public static void addType(Activity a, ViewGroup rows, String name) {
        click(a, R.id.tv_addType);
        edit(a, rows.getChildAt(rows.getChildCount() - 1), R.id.et_title, name);
    }

    /** Empties the note categories, then adds 甲t, 乙t and 丙t: a second 甲t is refused until renamed, and a fourth is refused. */
    public static void addThreeTypes(Activity a, ViewGroup rows, String t) {
        while (rows.getChildCount() > 0) {
            deleteFirst(a, rows);
        }
        addType(a, rows, "甲" + t);
        addType(a, rows, "乙" + t);
        addType(a, rows, "甲" + t);
        assertEquals("已有相同分类！", waitForToast());
        edit(a, rows.getChildAt(2), R.id.et_title, "丙" + t);
        click(a, R.id.tv_addType);
        assertEquals("每个商家最多有3种备注类型", waitForToast());
    }

    /** Adds a note per title (its content the title and t) with the add icon; one more is refused with refusal. */
    public static void addNotes(Activity a, ViewGroup notes, String t, String refusal, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            click(a, R.id.iv_addbeizhu);
            type(notes.getChildAt(i), R.id.et_title, titles[i]);
            type(notes.getChildAt(i), R.id.et_content, titles[i] + t);
            touchOutside(a);
        }
        click(a, R.id.iv_addbeizhu);
        assertEquals(refusal, waitForToast());
    }

    /** Taps into the row's field id, types text there and touches outside the row, which saves it. */
    public static void edit(Activity a, View row, int id, String text) {
        focus(a, row.findViewById(id));
        type(row, id, text);
        touchOutside(a);
    }

    /** Deletes the first row (a note or a category) with its delete icon and the dialog's OK. */
    public static void deleteFirst(Activity a, ViewGroup rows) {
        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        settle(a);
    }

    /** A tap into a text field; Robolectric's activity reports the focus only as set on its shadow. */
    public static void focus(Activity a, View field) {
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
    }

    /** Touches the screen at its top bar, outside any note or category row. */
    public static void touchOutside(Activity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle(a);
    }

    /**
     * Posts act to host as the app's screens do: the keys signed with their values (comname and session
     * filled in with the shop's, the values given standing for the other keys in order), and sign, act and
     * session sent. Returns the reply's text.
     */
    public static String send(String host, String act, String[] keys, String... values) {
        Context app = RuntimeEnvironment.getApplication();
        String[] all = new String[keys.length];
        for (int i = 0, v = 0; i < keys.length; i++) {
            all[i] = keys[i].equals("comname") ? Tools.getValue(app, "companyid") : keys[i].equals("session") ? Tools.getSession(app) : values[v++];
        }
        return send(host, ParameterTools.getRequestParams(new String[] { "sign", "act", "session" },
                new String[] { ParameterTools.getSign(keys, all), act, Tools.getSession(app) }));
    }

    /** Posts act as send does, checks that the server did it (error_code 0) and returns the reply's data. */
    public static JSONObject post(String host, String act, String[] keys, String... values) {
        String reply = send(host, act, keys, values);
        try {
            JSONObject o = new JSONObject(reply);
            assertEquals(reply, "0", o.getJSONObject("status").getString("error_code"));
            return o.getJSONObject("data");
        } catch (JSONException e) {
            throw new AssertionError(reply, e);
        }
    }

    /** Posts the request to host's app_com.php and returns the reply's text. */
    public static String send(String host, RequestParams params) {
        String[] body = new String[1];
        new SyncHttpClient().post(host + "/app_com.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] response) {
                body[0] = new String(response, StandardCharsets.UTF_8);
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] response, Throwable error) {
                fail("HTTP " + status + ": " + error);
            }
        });
        return body[0];
    }

    /** A value as the app's screens put it into a signed request. */
    public static String enc(String s) {
        return StringUtils.replaceSymbol(URLEncoder.encode(s));
    }

    /** What url gives (a page, a picture, a call of the local server's _admin). */
    public static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(url, e);
        }
    }

    public static String get(String url) {
        return new String(fetch(url), StandardCharsets.UTF_8);
    }

    /** The first column of the first row the query gives in the app's SQLite database, or null. */
    public static String one(String sql, String... args) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return s;
    }

    /** Opens the home screen again, as another device of the shop, until its sync makes the query answer want. */
    public static MainActivity sync(String want, String query, String... args) {
        MainActivity home = start(MainActivity.class);
        waitUntil(query + " to give " + want, () -> want.equals(one(query, args)));
        return home;
    }

    /** The position of the list row whose name (a category's or a product's) is name. */
    public static int position(ListView list, String name) {
        idle(50);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewById(R.id.tv_shoptype_name);
            if (name.equals((t != null ? t : (TextView) v.findViewById(R.id.tv_shopdec_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row of the list whose name is name. */
    public static void pick(ListView list, String name) {
        int i = position(list, name);
        list.performItemClick(null, i, i);
        idle(50);
    }

    /** The value of o's field name (one its own class declares), private or not. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** An NV21 camera frame, white, with the QR code of text in its middle (or its bottom right corner). */
    public static byte[] frame(String text, int w, int h, boolean corner) throws Exception {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        int side = Math.min(w, h) / 3, left = (w - side) / (corner ? 1 : 2), top = (h - side) / (corner ? 1 : 2);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (m.get(x, y)) {
                    nv21[(top + y) * w + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
