/*
 * Robolectric tests of the coupon screens against the local server under stubs/server. They cover
 * the per-activity coupon list with its title picker and paging, scanning a coupon's QR code from
 * camera preview frames, and entering a code by hand. The server is restarted once before the
 * class, so the seeded coupons are unused again. A shadowed SurfaceView hands out a holder with a
 * real Surface; the test fires its callbacks so the scan screen opens its camera, then feeds it
 * frames and waits on dialogs, toasts and the server log.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.rensavel.shop.activity.I1_ScanActivity;
import com.rensavel.shop.activity.I2_HandWriteQuanActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.QuanListActivity;
import com.rensavel.shop.util.Tools;

/** Jobs 33-35: the coupon list per activity, scanning a coupon, entering one by hand. */
// Robolectric no-ops System.loadLibrary in instrumented classes: the zbar stand-in needs no libiconv
@Config(shadows = CouponsTest.LiveSurfaceView.class, instrumentedPackages = "com.rensavel.shop.activity.I1_ScanActivity")
public class CouponsTest extends ShopTestBase {

    /** A used coupon is used for good, so each run starts from the seed's sold coupons. */
    @BeforeClass
    public static void seededServer() throws Exception {
        String pid = "stubs/server/work/server.pid";
        // Kills the pid the server wrote and polls every 0.2 s until that process is gone, so the
        // new server does not start beside the old one; it then runs the start script, and waitFor
        // blocks until the script returns.
        new ProcessBuilder("bash", "-c", "p=$(cat " + pid + " 2>/dev/null) && kill $p; while kill -0 $p 2>/dev/null;"
                + " do sleep 0.2; done; bash stubs/server/run").inheritIO().start().waitFor();
    }

    /**
     * The first activity shows three sold coupons, each either checked or not. Picking the third
     * activity loads 20 of its 21 coupons and stores it as default_huodong. One pull-up brings the
     * 21st, and the next gets the no-more toast.
     */
    @Test
    public void listShowsAnActivitysCouponsPageByPageAndThePickerSwitchesActivity() throws Exception {
        QuanListActivity list = openList();
        assertEquals("精洗五折券", toggle(list).getText().toString());
        assertEquals("3", text(list, R.id.tv_alreadysale));
        assertEquals(3, count(list, R.id.tv_alreadycheck) + count(list, R.id.tv_notcheck));
        assertTrue(rowsShow(list, "王小明", "Q202405021015", "A7K2M9Q4X8B3", "2024-05-02 10:15"));
        screenshot(list, "coupons_list");

        toggle(list).performClick();
        // Lets the popup open before its list is read.
        idle(300);
        ListView picker = picker(list);
        screenshot(picker.getRootView(), "coupons_picker");
        assertEquals(3, picker.getAdapter().getCount());
        picker.getChildAt(2).performClick();
        waitUntil("the third activity's first page", () -> rows(list) == 20);
        assertEquals("洗车季卡", toggle(list).getText().toString());
        assertEquals("21", text(list, R.id.tv_alreadysale));
        assertEquals("503", Tools.getValue(app, "default_huodong"));
        // The 21st coupon is not on the first page of 20.
        assertTrue(!rowsShow(list, "季卡顾客01", "Q202406010901"));
        pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
        waitUntil("the second page", () -> rows(list) == 21);
        assertTrue(rowsShow(list, "季卡顾客01", "Q202406010901", "S00000000801", "2024-06-02 09:01"));
        // the last page ends with END: a pull-up asks no more
        pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
        assertEquals(app.getString(R.string.nomore_tips), waitForToast());
    }

    /**
     * Confirming a scanned code consumes it, the customer is told, and a refresh counts one more
     * checked coupon. Showing the same frame during the consume must not start a second check.
     */
    @Test
    public void scanningACouponConfirmsAndConsumesIt() throws Exception {
        QuanListActivity list = openList();
        int checked = count(list, R.id.tv_alreadycheck);
        I1_ScanActivity scan = openScanner(list);
        screenshot(scan, "coupons_scan");
        // false puts the code in the middle of the frame, inside the finder window.
        byte[] frame = frame(scan, "snliancode:A7K2M9Q4X8B3", false);
        show(scan, frame);
        press(waitForDialog("确认验证该券"));
        // the code is still before the camera while it is being consumed: no second check
        show(scan, frame);
        waitForDialog("验证成功");
        idle(1500);
        // After 1.5 s the latest dialog is still the success dialog, so the repeated frame raised
        // no new one.
        assertEquals("验证成功", message(ShadowAlertDialog.getLatestAlertDialog()));
        waitUntil("the customer told", () -> log().contains("told: coupon A7K2M9Q4X8B3 used"));

        pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
        // The refresh reloads the counts; the checked count is awaited because it arrives with the
        // server's reply.
        waitUntil("one more checked", () -> count(list, R.id.tv_alreadycheck) == checked + 1);
    }

    /**
     * A code outside the window is ignored, and a code without the expected prefix is refused.
     * Autofocus resumes once the refusal is dismissed. After a connection failure the same frame
     * can be read again, and a used coupon's dialog gives when it was used.
     */
    @Test
    public void scanningRejectsOtherCodesAndTellsWhyAUsedCouponFails() throws Exception {
        I1_ScanActivity scan = openScanner(openList());
        // only the window in the finder is read
        show(scan, frame(scan, "snliancode:B3N8P2R6T4W9", true));
        // Idles long enough that any decode of the corner frame would already have raised a
        // dialog.
        idle(1500);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        show(scan, frame(scan, "https://example.com/A7K2M9Q4X8B3", false));
        AlertDialog refused = waitForDialog("券号不符合规则");
        // the camera goes on focusing once the answer is dismissed
        Camera camera = camera(scan);
        // Autofocus completes while the refusal is still showing; a new focus request is expected
        // only after it is pressed.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(refused);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // the network is down for the check: the scanner reads the code again once it is back
        AsyncHttpClient online = unreachable(scan);
        byte[] used = frame(scan, "snliancode:C5D9F3G7H2J6", false);
        show(scan, used);
        assertEquals(app.getString(R.string.exception_connect_faile), waitForToast());
        http(scan, online);
        // The same frame as before the failure now reaches the server.
        show(scan, used);
        waitForDialog("该券已于 2024-05-04 09:40 使用");
    }

    /**
     * An 11-character code is refused with a toast. Twelve characters raise a confirm dialog
     * naming the code and then a success dialog, and submitting the same code again reports it as
     * already used.
     */
    @Test
    public void handEntryChecksTwelveCharactersThenConsumes() throws Exception {
        I1_ScanActivity scan = openScanner(openList());
        click(scan, R.id.iv_hand);
        I2_HandWriteQuanActivity hand = next(scan, I2_HandWriteQuanActivity.class);
        type(hand, R.id.et_pingjia, "D4E8G2K6M3P");
        click(hand, R.id.tv_submit);
        assertEquals("请填写正确的券号", waitForToast());
        type(hand, R.id.et_pingjia, "D4E8G2K6M3P7");
        screenshot(hand, "coupons_hand");
        click(hand, R.id.tv_submit);
        press(waitForDialog("券号:D4E8G2K6M3P7"));
        waitForDialog("验证成功");
        waitUntil("the customer told", () -> log().contains("told: coupon D4E8G2K6M3P7 used"));
        click(hand, R.id.tv_submit);
        waitForDialog("该券已于");
    }

    private QuanListActivity openList() {
        MainActivity home = login();
        click(home, R.id.quan_layout);
        QuanListActivity list = next(home, QuanListActivity.class);
        // Waits for more than one row, since the list fills only after the server answers.
        waitUntil("the coupons", () -> rows(list) > 1);
        return list;
    }

    private I1_ScanActivity openScanner(QuanListActivity list) {
        click(list, R.id.iv_scan);
        I1_ScanActivity scan = next(list, I1_ScanActivity.class);
        // the device makes the preview surface: the camera opens and previews into it
        LiveSurfaceView surface = Shadow.extract(scan.findViewById(R.id.surface_view));
        for (SurfaceHolder.Callback c : surface.holder.getCallbacks()) {
            c.surfaceCreated(surface.holder);
        }
        // The size change follows creation, the order a device reports them in.
        surface.holder.emitSurfaceChanged(ImageFormat.NV21, 480, 640);
        return scan;
    }

    /** A preview frame as the scanner's camera gives it, the QR code of text in the middle or a corner. */
    private static byte[] frame(I1_ScanActivity scan, String text, boolean corner) throws Exception {
        // The frame is built at the camera's own preview size, so it matches what the scanner's
        // preview callback expects.
        Camera.Size size = camera(scan).getParameters().getPreviewSize();
        return frame(text, size.width, size.height, corner);
    }

    private static void show(I1_ScanActivity scan, byte[] frame) throws Exception {
        shadowOf(camera(scan)).invokePreviewCallback(frame);
    }

    private static Camera camera(I1_ScanActivity scan) {
        return (Camera) field(scan, "mCamera");
    }

    private static AlertDialog waitForDialog(String message) {
        // Matches on the message's start, so a caller can pass just a prefix of a message that
        // carries a date or code.
        waitUntil("a dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d) {
        // Idles 100 ms after the click so that the button's handler and anything it posts can run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a null message into "null", so startsWith in waitForDialog does not
        // throw.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static boolean rowsShow(Activity list, String... texts) {
        for (int i = 0; i < rows(list); i++) {
            View row = row(list, i);
            // A row matches on name and bill number, and also on coupon number and date when those
            // are given, so texts needs at least two entries.
            if (texts[0].equals(textIn(row, R.id.tv_name)) && texts[1].equals(textIn(row, R.id.tv_billnumber))
                    && (texts.length < 3 || texts[2].equals(textIn(row, R.id.tv_couponnumber)))
                    && (texts.length < 4 || texts[3].equals(textIn(row, R.id.tv_date)))) {
                return true;
            }
        }
        return false;
    }

    private static int count(Activity a, int id) {
        return Integer.parseInt(text(a, id));
    }

    private static android.widget.ToggleButton toggle(Activity list) {
        RelativeLayout bar = list.findViewById(R.id.ll_select_titlelayout);
        // The toggle is the first child of the first child of the title bar.
        return (android.widget.ToggleButton) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
    }

    private static void pull(QuanListActivity list, PullToRefreshBase.Mode mode) {
        PullToRefreshListView ptr = list.findViewById(R.id.pull_refresh_list);
        // Waits for any running refresh to end, then sets the direction and starts a refresh
        // without the scroll animation.
        waitUntil("the last refresh done", () -> !ptr.isRefreshing());
        ptr.setmCurrentMode(mode);
        ptr.setRefreshing(false);
    }

    /** The activities' list in the title drop-down's popup. */
    private static ListView picker(QuanListActivity list) throws Exception {
        // viewRight is the popup's content view; its list has one row per activity.
        return ((View) field(list, "viewRight")).findViewById(R.id.listView);
    }

    private static String log() {
        try {
            // The log is read afresh on each call, so polling with waitUntil sees lines written
            // since the last read; checked exceptions are wrapped so the method can be used inside
            // the lambdas.
            return new String(Files.readAllBytes(Paths.get("stubs/server/work/server.log")), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's preview surface exists: Robolectric's holder gives none. */
    @Implements(SurfaceView.class)
    public static class LiveSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadow, so the callbacks the test fires are the ones the activity
         * registered; getSurface returns a new Surface because Robolectric's own holder gives
         * none.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
