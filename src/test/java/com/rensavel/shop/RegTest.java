/*
 * Drives the three registration screens and the session-expiry dialog against the local server,
 * with each screen reading and writing real views. openReg keeps the login screen's controller in
 * login. Each registration step finishes its screen, and backToLogin then resumes login and
 * expects it to open the next step. stepOne and stepTwo chain the first two steps so that later
 * tests start further in. photo opens a row's photo menu and hands back a JPEG, either through the
 * camera's output file or through the Gallery provider, whose static path it sets before each
 * gallery pick.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavel.shop.activity.LoginActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.RegActivity;
import com.rensavel.shop.activity.RegThreeActivity;
import com.rensavel.shop.activity.RegTwoActivity;
import com.rensavel.shop.activity.WebViewActivity;
import com.rensavel.shop.activity.WelcomeActivity;
import com.rensavel.shop.util.Tools;

/**
 * Inherits idle, waitUntil, next, waitForToast and the other helpers from ShopTestBase, whose
 * resetStatics runs before each test.
 */
public class RegTest extends ShopTestBase {

    /** The login screen stays open under the registration screens and logs in again when one finishes. */
    private ActivityController<LoginActivity> login;

    @Test
    public void stepOneCreatesTheAccountFromTheSmsCodeAndLogsIn() throws Exception {
        RegActivity reg = openReg();
        screenshot(reg, "reg");
        // The recording client is installed before the code is asked for, so the code request is
        // the first URL in the list.
        List<String> urls = urls(reg);
        String phone = phone("139"), code = sendCode(reg, phone);
        // Picks a code that surely differs from the real one: a real code of 000000 is answered
        // with 111111, and any other code with 000000.
        fillReg(reg, code.equals("000000") ? "111111" : "000000", "secret1", "secret1");
        // waitForToast resets the toasts after reading one, so each assertion sees only the toast
        // its own tap raised.
        assertEquals("验证码输入不正确", waitForToast());
        fillReg(reg, code, "secret1", "secret2");
        assertEquals("两次密码输入不一致", waitForToast());
        fillReg(reg, code, "secret1", "secret1");
        // The finished registration screen hands back to login, which must then open step two.
        backToLogin(reg, RegTwoActivity.class);
        // After registering, the login screen's account field holds the phone that was just
        // registered.
        assertEquals(phone, text(login.get(), R.id.edite_account));
        // The phone, the code and the password go over https.
        assertEquals("[https://api.example/app_com.php, https://api.example/app_com.php]", urls.toString());
    }

    @Test
    public void stepTwoSavesCategoryAndRegionAndLogsIn() throws Exception {
        RegTwoActivity two = stepOne();
        fillShop(two, "张三", "汽车维修");
        assertEquals("汽车维修", text(two, R.id.button_type));
        pickRegion(two, "北京市", "朝阳区", "望京");
        screenshot(two, "regtwo");
        pickRegion(two, "上海市", "浦东新区", "张江");
        assertEquals("上海市浦东新区张江", text(two, R.id.button_place));
        // Opening the region picker and leaving it through rl_type_black without a choice puts the
        // button back to its prompt, so registering is refused.
        click(two, R.id.button_place);
        click(two, R.id.rl_type_black);
        assertEquals("选择地区", text(two, R.id.button_place));
        click(two, R.id.tv_register);
        assertEquals("地区不能为空", waitForToast());
        pickRegion(two, "北京市", "海淀区", "五道口");
        click(two, R.id.tv_register);
        backToLogin(two, RegThreeActivity.class);
    }

    /** A short screen, so the shop-photo row is scrolled in and reuses another row's view. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void stepThreeUploadsThePhotosAndLogsIn() throws Exception {
        // stepOne and stepTwo leave a fresh account sitting on step three.
        RegThreeActivity three = stepTwo(stepOne());
        screenshot(three, "regthree");
        // Row 3 is the shop-photo row, and finishing with no photos at all is refused for the
        // missing logo first.
        click(row(three, 3), R.id.addreg_finish);
        assertEquals("请上传LOGO图片", waitForToast());
        row(three, 1).findViewById(R.id.addreg_add_1).performClick();
        chooseFromMenu(0);
        // Until external storage is set to mounted, choosing the camera (item 0) ends in the
        // no-SD-card toast.
        assertEquals("没有检测到SD卡", waitForToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shop photo first: its row then leaves the screen and comes back in a reused view. The
        // logo by long-press, after a tap on another slot.
        photo(three, 3, R.id.addreg_add_1, false, false);
        // Row 0 holds the logo, taken here with the camera through a long-press.
        photo(three, 0, R.id.addreg_add_1, true, true);
        photo(three, 1, R.id.addreg_add_1, false, false);
        photo(three, 2, R.id.addreg_add_1, false, true);
        photo(three, 2, R.id.addreg_add_2, false, false);
        screenshot(three, "regthree_photos");
        click(row(three, 3), R.id.addreg_close_1);
        // Closing a photo brings that slot's add button back.
        assertEquals(View.VISIBLE, row(three, 3).findViewById(R.id.addreg_add_1).getVisibility());
        click(row(three, 3), R.id.addreg_finish);
        assertEquals("请上传店面图片", waitForToast());
        photo(three, 3, R.id.addreg_add_1, false, true);
        // Four shop photos, the second and third deleted: the fourth stays shown, with its X.
        photo(three, 3, R.id.addreg_add_2, false, false);
        photo(three, 3, R.id.addreg_add_3, false, false);
        photo(three, 3, R.id.addreg_add_4, false, false);
        click(row(three, 3), R.id.addreg_close_2);
        click(row(three, 3), R.id.addreg_close_3);
        assertTrue(row(three, 3).findViewById(R.id.addreg_close_4).isShown());
        click(row(three, 3), R.id.addreg_finish);
        // A completed step three sends login on to the home screen.
        backToLogin(three, MainActivity.class);
    }

    /** The system may end the screen while the camera app is open; the photo still reaches its slot. */
    @Test
    public void stepThreeTakesTheCameraPhotoAfterTheScreenWasRecreated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<RegThreeActivity> three = Robolectric.buildActivity(RegThreeActivity.class).setup();
        row(three.get(), 1).findViewById(R.id.addreg_add_1).performClick();
        chooseFromMenu(0);
        ShadowActivity.IntentForResult asked = shadowOf(three.get()).getNextStartedActivityForResult();
        // Writes the picture where the camera intent asked for it, before the screen is rebuilt.
        writeJpeg(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // recreate destroys the activity and builds a new instance, so three.get() returns a
        // different object from here on.
        three.recreate();
        // The result carries an empty Intent, because the camera's photo lives only in the output
        // file.
        shadowOf(three.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent());
        waitUntil("the uploaded preview", () -> row(three.get(), 1).findViewById(R.id.addreg_src_1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anEndedSessionAsksToLogInAgainOrExits() throws Exception {
        // A fresh random MD5 on every run, stored both in ACache and in the app's values, so that
        // the server knows no such session.
        String stale = Tools.MD5("ended" + random.nextLong());
        ACache.get(app).put("session", stale);
        Tools.setValue(app, "session", stale);
        MainActivity main = next(start(WelcomeActivity.class), MainActivity.class);
        AlertDialog dialog = expiredDialog();
        // The session is already cleared by the time the dialog shows.
        assertEquals("", Tools.getSession(app));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(main, LoginActivity.class);
        assertEquals("", Tools.getValue(app, "session"));

        // Puts the stale session back so that the home screen raises the dialog a second time.
        Tools.setValue(app, "session", stale);
        main = start(MainActivity.class);
        expiredDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(main.isFinishing());
        // The negative button finishes the screen and kills the process, which ShadowProcess
        // records instead of ending the test.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theAgreementPageComesFromTheServer() throws Exception {
        RegActivity reg = openReg();
        click(reg, R.id.tv_license);
        WebViewActivity web = next(reg, WebViewActivity.class);
        screenshot(web, "webview");
        assertEquals("注册协议", text(web, R.id.top_title));
        String url = shadowOf((WebView) web.findViewById(R.id.wv_webview)).getLastLoadedUrl();
        assertEquals("http://card.example/txt.php?n=comregagree", url);
        assertTrue(get(url).contains("商家服务协议"));
    }

    // ------------------------------------------------------------------ helpers

    private RegActivity openReg() {
        // Kept in the login field, because backToLogin resumes this same controller.
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.reg_btn);
        return next(login.get(), RegActivity.class);
    }

    /** Asks for a code and reads it, as a tester does, from the server's SMS outbox. */
    private String sendCode(RegActivity reg, String phone) throws Exception {
        type(reg, R.id.ev_phone, phone);
        click(reg, R.id.btn_yzm);
        assertEquals("验证码已发送", waitForToast());
        String code = null;
        // Each outbox line reads "phone code". The loop keeps the last match, so a repeated
        // request returns the newest code, and a phone with no line returns null. For example,
        // "13912345678 482913" yields "482913".
        for (String line : Files.readAllLines(new File("stubs/server/work/sms.txt").toPath())) {
            if (line.startsWith(phone + " ")) {
                code = line.substring(phone.length() + 1).trim();
            }
        }
        return code;
    }

    private void fillReg(RegActivity reg, String code, String pwd, String pwd2) {
        type(reg, R.id.ev_yzm, code);
        type(reg, R.id.ev_pwd, pwd);
        type(reg, R.id.ev_pwd_2, pwd2);
        click(reg, R.id.tv_register);
    }

    private <T extends Activity> T backToLogin(Activity finished, Class<T> cls) {
        // Registration screens finish on their own once the server replies, so this polls instead
        // of checking once.
        waitUntil(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        // Discards what the finished screen started, so it is not read later as if it were a new
        // screen.
        shadowOf(finished).clearNextStartedActivities();
        // The pause and resume run login's resume path, which is what opens the next screen.
        login.pause().resume();
        return next(login.get(), cls);
    }

    private RegTwoActivity stepOne() throws Exception {
        RegActivity reg = openReg();
        fillReg(reg, sendCode(reg, phone("139")), "secret1", "secret1");
        return backToLogin(reg, RegTwoActivity.class);
    }

    private RegThreeActivity stepTwo(RegTwoActivity two) {
        fillShop(two, "李四", "洗车美容");
        pickRegion(two, "上海市", "徐汇区", "徐家汇");
        click(two, R.id.tv_register);
        return backToLogin(two, RegThreeActivity.class);
    }

    /** Fills step two's shop name, contact and licence number and picks the shop's category. */
    private void fillShop(RegTwoActivity two, String contact, String category) {
        // Random suffixes (0–999 for the name, up to six digits for the licence) keep repeated
        // runs from colliding with earlier rows.
        type(two, R.id.ev_name, "洗车店" + random.nextInt(1000));
        type(two, R.id.ev_contackname, contact);
        type(two, R.id.ev_zhizhaohao, "L" + random.nextInt(1000000));
        click(two, R.id.button_type);
        pick(two, category);
    }

    private static void pickRegion(RegTwoActivity two, String... names) {
        click(two, R.id.button_place);
        for (String name : names) {
            pick(two, name);
        }
        // After the last level is chosen the picker hides, and the button shows the names joined
        // with no separator, e.g. 上海市 + 徐汇区 + 徐家汇 gives 上海市徐汇区徐家汇.
        assertEquals(View.INVISIBLE, two.findViewById(R.id.rl_type).getVisibility());
        assertEquals(String.join("", names), text(two, R.id.button_place));
    }

    /** Taps the picker row named name once the picker shows it. */
    private static void pick(RegTwoActivity two, String name) {
        ListView list = (ListView) two.findViewById(R.id.listview_type);
        // A one-element array, because the lambda cannot assign a local.
        int[] at = { -1 };
        waitUntil("picker row " + name, () -> {
            ListAdapter a = list.getAdapter();
            // Rows are only looked for while the picker is visible, so a list still holding the
            // previous level before its reload is not matched.
            for (int i = 0; i < a.getCount() && two.findViewById(R.id.rl_type).getVisibility() == View.VISIBLE; i++) {
                // getView with no recycled view builds the row anew, and each picker row is itself
                // a TextView.
                if (name.equals(((TextView) a.getView(i, null, list)).getText().toString())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // at[0] is set, because waitUntil fails the test before returning without a match.
        list.performItemClick(null, at[0], at[0]);
        idle(50);
    }

    /**
     * Overloads the base class's click(Activity, int) for views inside list rows, and idles 50 ms
     * of real time instead of running the looper once.
     */
    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle(50);
    }

    /** The list row at position, scrolled into view as a finger does (rows leaving the screen are reused). */
    private static View row(RegThreeActivity three, int position) {
        ListView list = (ListView) three.findViewById(R.id.listview);
        // Scrolls 40 px at a time towards the row until the row lies between the first and last
        // visible positions.
        while (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.scrollListBy(position < list.getFirstVisiblePosition() ? -40 : 40);
        }
        idle(50);
        // Child views are indexed from the first visible row: with the first visible at 2,
        // position 3 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Opens the photo menu on a row's add button (a tap, or a long-press), chooses camera or gallery,
     * and hands back what that app would return; then waits for the upload to show the preview.
     */
    private void photo(RegThreeActivity three, int position, int addId, boolean camera, boolean longPress) throws Exception {
        View add = row(three, position).findViewById(addId);
        if (longPress) {
            add.performLongClick();
        } else {
            add.performClick();
        }
        chooseFromMenu(camera ? 0 : 1);
        ShadowActivity.IntentForResult asked;
        // Each call takes one pending request, so requests from earlier photos are not seen again.
        do { // the screens started earlier are on this list too, with request code -1
            asked = shadowOf(three).getNextStartedActivityForResult();
        } while (asked.requestCode < 0);
        // A random file under the storage directory for a gallery pick; the camera branch replaces
        // it with the path the intent asked for.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + random.nextInt(1000000) + ".jpg");
        Intent result = new Intent();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
            picture = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        } else {
            assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
            // Gallery.path is static, so the provider created next reads this picture's path from
            // its query.
            Gallery.path = picture.getPath();
            // Registers Gallery under the authority "media", so the content Uri below resolves to
            // it.
            Robolectric.setupContentProvider(Gallery.class, "media");
            result.setData(Uri.parse("content://media/external/images/media/" + random.nextInt(1000)));
        }
        writeJpeg(picture);
        // receiveResult matches asked.intent to its pending request and delivers the result to the
        // screen.
        shadowOf(three).receiveResult(asked.intent, Activity.RESULT_OK, result);
        // Maps an add button's resource name to its preview, e.g. addreg_add_2 to addreg_src_2,
        // and looks up the id by name.
        int src = app.getResources().getIdentifier(app.getResources().getResourceEntryName(addId).replace("_add_", "_src_"), "id",
                app.getPackageName());
        // Fetches the row again on each poll, because scrolling may have moved the slot into a
        // reused view.
        waitUntil("the uploaded preview", () -> row(three, position).findViewById(src).getVisibility() == View.VISIBLE);
    }

    private void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 320×200 image whose red channel is random, so that each file differs; it is written as
        // a JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(random.nextInt(256), 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static AlertDialog expiredDialog() {
        // Waits until the latest dialog is an AlertDialog that is actually showing, not an earlier
        // dismissed one.
        waitUntil("the session dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("登陆状态已过期,是否重新登录？", shadowOf(d).getMessage().toString());
        return d;
    }

    /** The media provider the gallery's content Uri points at: one row whose DATA is the picture's path. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            c.addRow(new Object[] { path });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The same type is reported for every Uri.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
