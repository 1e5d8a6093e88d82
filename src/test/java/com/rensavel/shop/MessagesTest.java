/*
 * Drives the shop app's message list, reply screen, More screen and feedback screen in
 * Robolectric, after creating customer messages on the local server. Each test logs in, opens a
 * screen from the home activity and acts through touch events that tap and pullDown dispatch from
 * the window root. It then waits on the activity's private "msgCells" list, which is read by
 * reflection on every check. row finds a message in that list by id, and rowView scrolls the
 * ListView until that message's child view is laid out. confirm clears Robolectric's record of
 * alert dialogs after pressing OK, so the next call waits for a new dialog.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.afinal.simplecache.ACache;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rensavel.shop.activity.H1_MessageListActivity;
import com.rensavel.shop.activity.J1_MessageReplyActivity;
import com.rensavel.shop.activity.K1_MoreActivity;
import com.rensavel.shop.activity.K2_SuggestActivity;
import com.rensavel.shop.activity.LoginActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.WebViewActivity;
import com.rensavel.shop.dao.QandA;
import com.rensavel.shop.util.Tools;

/** Jobs 36-39: customer messages, the reply, the More screen and feedback. */
public class MessagesTest extends ShopTestBase {

    /**
     * Server path of one voice clip. The play test joins it to the storage host to get the
     * streaming source, and hashes it with Tools.MD5 to get the cache file name; the ":1" that
     * customerMsg appends shows in the row as 1".
     */
    private static final String CLIP = "/voice/msg702.amr";

    /**
     * One message stays open and the other is answered after the list has loaded, so "done" can
     * only leave the unanswered rows once a filter tap brings a fresh list.
     */
    @Test
    public void filtersListTheirMessages() {
        String open = customerMsg("0", "周末营业吗 " + UUID.randomUUID()), done = customerMsg("0", "能开发票吗 " + UUID.randomUUID());
        H1_MessageListActivity h1 = openMessages(open, done);
        reply(done, "可以开");
        screenshot(h1, "h1_messages");

        tap(h1.findViewById(R.id.ll_not_answer));
        // allReplied checks every loaded row, including messages left by other tests, so the
        // filter must hold for the whole list and not just these two ids.
        waitUntil("unanswered only", () -> row(h1, open) != null && row(h1, done) == null && allReplied(h1, "0"));
        assertTrue(((CheckBox) h1.findViewById(R.id.iv_no_answer_circle)).isChecked());
        assertFalse(((CheckBox) h1.findViewById(R.id.iv_all_circle)).isChecked());
        assertEquals(Color.RED, ((TextView) rowView(h1, open).findViewById(R.id.tv_question)).getCurrentTextColor());

        tap(h1.findViewById(R.id.ll_answered));
        waitUntil("answered only", () -> row(h1, done) != null && row(h1, open) == null && allReplied(h1, "1"));
        TextView answer = rowView(h1, done).findViewById(R.id.tv_answer);
        assertEquals("可以开", answer.getText().toString());
        // Answer text is opaque grey (0xFF808080), while an open question's text is red.
        assertEquals(0xFF808080, answer.getCurrentTextColor());

        tap(h1.findViewById(R.id.ll_all));
        waitUntil("both", () -> row(h1, done) != null && row(h1, open) != null);
    }

    @Test
    public void voiceRowPlaysItsClipThenStopsThenPlaysItFromTheCache() throws Exception {
        // Every data source reports 60000 ms of length and no prepare delay, so playback only
        // completes when the looper is idled 60 seconds further on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String id = customerMsg("1", CLIP + ":1");
        H1_MessageListActivity h1 = openMessages(id);
        ImageView voice = rowView(h1, id).findViewById(R.id.iv_voice_play);
        assertEquals("1\"", ((TextView) rowView(h1, id).findViewById(R.id.tv_time)).getText().toString());
        // The activity's own player is read by reflection so that its shadow state can be checked
        // after each tap.
        MediaPlayer player = (MediaPlayer) field(h1, "mMediaPlayer");

        tap(voice);
        // With nothing cached yet, the first tap streams from the storage host.
        assertEquals(DataSource.toDataSource("http://storage.shop.example" + CLIP), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(((AnimationDrawable) voice.getDrawable()).isRunning());
        screenshot(h1, "h1_voice");
        // The cache path is external storage, the app folder, then the MD5 of the server path plus
        // ".amr"; it must match the name the activity writes.
        File cached = new File(Environment.getExternalStorageDirectory() + "/snlianshop/voice/" + Tools.MD5(CLIP) + ".amr");
        waitUntil("the clip downloaded", () -> cached.length() > 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/seed/msg702.amr").toPath()), Files.readAllBytes(cached.toPath()));

        // A tap during playback stops the player and swaps the running animation for a still
        // drawable.
        tap(voice);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertFalse(voice.getDrawable() instanceof AnimationDrawable);

        // The clip is now on disk, so the third tap plays the cached file instead of the URL.
        tap(voice);
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After completion the next tap must start playback again, not treat the player as still
        // playing.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        tap(voice);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void selectedMessagesAreDeletedHereAndOnTheServer() {
        // Eight messages are created so that the list is long enough to scroll.
        String[] ids = new String[8];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = customerMsg("0", "删 " + i + " " + UUID.randomUUID());
        }
        String a = ids[7], b = ids[6], keep = ids[5];
        H1_MessageListActivity h1 = openMessages(ids);
        tap(h1.findViewById(R.id.iv_delete));
        assertEquals(View.VISIBLE, h1.findViewById(R.id.tv_delete).getVisibility());
        // Deleting with nothing checked still asks for confirmation first, and only then refuses
        // with a toast.
        tap(h1.findViewById(R.id.tv_delete));
        confirm("确定要删除所选消息？");
        assertEquals("请选择删除项", waitForToast());

        tap(rowView(h1, a).findViewById(R.id.ck_checkbox));
        tap(rowView(h1, b).findViewById(R.id.ck_checkbox));
        // In selection mode a checkbox tap must not open the reply screen.
        assertNull(shadowOf(h1).getNextStartedActivity());
        // Scrolling to the first id and back to b rebuilds b's row, so its checked state must come
        // from the data rather than from a reused view.
        rowView(h1, ids[0]);
        assertTrue(((CheckBox) rowView(h1, b).findViewById(R.id.ck_checkbox)).isChecked());
        screenshot(h1, "h1_select");
        tap(h1.findViewById(R.id.tv_delete));
        confirm("确定要删除所选消息？");
        waitUntil("the two rows gone", () -> row(h1, a) == null && row(h1, b) == null);
        for (int i = 0; i < 6; i++) {
            assertTrue(row(h1, ids[i]) != null);
        }

        idle(600);
        // The row object is kept so that identity can be compared: after the "all" tap reloads
        // from the server, a different QandA for keep shows that a fresh list arrived, and a and b
        // missing from it means the server deleted them too.
        QandA cached = row(h1, keep);
        tap(h1.findViewById(R.id.ll_all));
        waitUntil("the server's list", () -> row(h1, keep) != null && row(h1, keep) != cached);
        assertNull(row(h1, a));
        assertNull(row(h1, b));
    }

    @Test
    public void replyIsSavedAndShowsAfterAPull() {
        String id = customerMsg("0", "洗车多少钱 " + UUID.randomUUID());
        H1_MessageListActivity h1 = openMessages(id);
        tap(rowView(h1, id));
        J1_MessageReplyActivity j1 = next(h1, J1_MessageReplyActivity.class);
        // The reply screen shows the same question text as the list row.
        assertEquals(row(h1, id).getMsgcontent(), text(j1, R.id.tv_question));
        assertEquals("顾客", text(j1, R.id.tv_name));
        screenshot(j1, "j1_reply");

        // A whitespace-only reply must do nothing visible: no new dialog appears and the screen
        // stays open.
        Dialog before = ShadowDialog.getLatestDialog();
        type(j1, R.id.et_reply, "   ");
        click(j1, R.id.tv_answer);
        idle(300);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(j1.isFinishing());

        // The "&" checks that the reply is encoded correctly on its way to the server.
        type(j1, R.id.et_reply, "普洗 30 元 & 精洗 80 元");
        click(j1, R.id.tv_answer);
        assertEquals("回复成功！", waitForToast());
        assertTrue(j1.isFinishing());
        // The list's local copy is not updated by replying; only the pull-to-refresh below brings
        // isreply "1".
        assertEquals("0", row(h1, id).getIsreply());

        pullDown(list(h1));
        waitUntil("the answer", () -> "1".equals(row(h1, id).getIsreply()));
        assertEquals("普洗 30 元 & 精洗 80 元", row(h1, id).getRecontent());
    }

    @Test
    public void voiceMessageWithoutItsTextPlaysNothing() {
        // Only the id and the voice type are passed, with no message text, so the screen has no
        // clip to play and the player must stay IDLE.
        J1_MessageReplyActivity j1 = start(new Intent(app, J1_MessageReplyActivity.class).putExtra("msgid", "1")
                .putExtra("msgtype", "1"), J1_MessageReplyActivity.class);
        click(j1, R.id.iv_voice_play);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf((MediaPlayer) field(j1, "mMediaPlayer")).getState());
    }

    @Test
    public void moreShowsTheShopAndOpensHelpShareAndTheServiceLine() {
        K1_MoreActivity k1 = openMore();
        assertEquals("演示洗车店", text(k1, R.id.iv_company_name));
        assertEquals(app.getString(R.string.version), text(k1, R.id.tv_version));
        assertEquals(app.getString(R.string.copyright).replace("|", "\n"), text(k1, R.id.tv_copyright));
        screenshot(k1, "k1_more");

        tap(k1.findViewById(R.id.ll_help));
        Intent help = nextIntent(k1);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("5", help.getStringExtra("index"));

        tap(k1.findViewById(R.id.ll_share));
        Intent chooser = nextIntent(k1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must end with the shop page query that carries this shop's companyid.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("act=showshangjia&id=" + Tools.getValue(app, "companyid")));

        tap(k1.findViewById(R.id.ll_kefu));
        // The service line is only dialled after a confirmation, and then as an ACTION_CALL with a
        // tel: URI.
        confirm("确定拨打：4001234567");
        Intent call = nextIntent(k1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4001234567", call.getDataString());

        tap(k1.findViewById(R.id.iv_back));
        assertTrue(k1.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() {
        K1_MoreActivity k1 = openMore();
        // The session is saved before logout so that it can be planted again later.
        String session = Tools.getSession(app);
        tap(k1.findViewById(R.id.ll_logout));
        confirm("确定要退出登录？");
        next(k1, LoginActivity.class);
        assertTrue(k1.isFinishing());
        assertEquals("", Tools.getSession(app));
        assertEquals("", Tools.getValue(app, "session"));

        // The old session is put back into ACache, so the feedback request carries a session that
        // the server has already ended, and the expired-session dialog must appear.
        ACache.get(app).put("session", session);
        K2_SuggestActivity k2 = start(K2_SuggestActivity.class);
        type(k2, R.id.et_pingjia, "旧会话");
        click(k2, R.id.tv_submit);
        waitUntil("the expired-session dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("登陆状态已过期,是否重新登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void feedbackIsSentAndEmptyTextIsRefused() {
        K1_MoreActivity k1 = openMore();
        tap(k1.findViewById(R.id.ll_suggestions));
        K2_SuggestActivity k2 = next(k1, K2_SuggestActivity.class);
        screenshot(k2, "k2_suggest");
        // Whitespace counts as empty and is refused with a toast; the text with "&" is accepted
        // and closes the screen.
        type(k2, R.id.et_pingjia, "  ");
        click(k2, R.id.tv_submit);
        assertEquals("请填入反馈内容", waitForToast());
        type(k2, R.id.et_pingjia, "希望能导出 账单 & 报表");
        click(k2, R.id.tv_submit);
        assertEquals("反馈已提交", waitForToast());
        assertTrue(k2.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** A customer writes to the demo shop (through the local server); returns the message id. */
    private static String customerMsg(String type, String content) {
        // Type "0" is used for text messages and "1" for voice messages; name and content are
        // URL-encoded as UTF-8. The response body is trimmed to give the bare id.
        return get("http://api.shop.example/_admin/msg?shop=10001&name=" + URLEncoder.encode("顾客", StandardCharsets.UTF_8)
                + "&type=" + type + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)).trim();
    }

    /**
     * Logs in, opens the list from the home tile and waits until every given id is loaded and no
     * refresh is running. With no ids, it only waits for the refresh to end.
     */
    private H1_MessageListActivity openMessages(String... ids) {
        MainActivity home = login();
        click(home, R.id.message_layout);
        H1_MessageListActivity h1 = next(home, H1_MessageListActivity.class);
        waitUntil("the messages", () -> {
            for (String id : ids) {
                if (row(h1, id) == null) return false;
            }
            return !list(h1).isRefreshing();
        });
        idle(600);
        return h1;
    }

    private K1_MoreActivity openMore() {
        MainActivity home = login();
        click(home, R.id.iv_set);
        return next(home, K1_MoreActivity.class);
    }

    /** Answers the message through the reply screen, started as a row tap starts it. */
    private void reply(String id, String text) {
        J1_MessageReplyActivity j1 = start(new Intent(app, J1_MessageReplyActivity.class).putExtra("msgid", id)
                .putExtra("msgtype", "0"), J1_MessageReplyActivity.class);
        type(j1, R.id.et_reply, text);
        click(j1, R.id.tv_answer);
        assertEquals("回复成功！", waitForToast());
    }

    /**
     * Takes any Activity, but only activities with a pull_refresh_list view yield a list.
     */
    private static PullToRefreshListView list(Activity h1) {
        return h1.findViewById(R.id.pull_refresh_list);
    }

    @SuppressWarnings("unchecked")
    private static List<QandA> rows(H1_MessageListActivity h1) {
        // Reads the field again on every call, so it always returns whatever list the activity
        // holds after its latest reload.
        return (List<QandA>) field(h1, "msgCells");
    }

    /**
     * Linear search by qaid; returns null when the id is not loaded. id must not be null.
     */
    private static QandA row(H1_MessageListActivity h1, String id) {
        for (QandA qa : rows(h1)) {
            if (id.equals(qa.getQaid())) return qa;
        }
        return null;
    }

    private static boolean allReplied(H1_MessageListActivity h1, String isreply) {
        // False while a refresh is running. On an empty list allMatch is true, so no rows also
        // passes.
        return !list(h1).isRefreshing() && rows(h1).stream().allMatch(qa -> isreply.equals(qa.getIsreply()));
    }

    /** The list row that shows message id, scrolled into view. */
    private static View rowView(H1_MessageListActivity h1, String id) {
        ListView lv = listView(h1);
        // Data index plus header count gives the ListView position; with 1 header and the message
        // at index 4, the position is 5. The id must be loaded, otherwise indexOf gives -1.
        int position = rows(h1).indexOf(row(h1, id)) + lv.getHeaderViewsCount();
        lv.setSelection(position);
        idle(100);
        View[] found = new View[1];
        // Child indexes count from the first visible position, so with position 5 and first
        // visible 3 the child is at index 2; the wait also requires that child to have a height,
        // meaning it has been laid out.
        waitUntil("row " + id, () -> (found[0] = lv.getChildAt(position - lv.getFirstVisiblePosition())) != null
                && found[0].getHeight() > 0);
        return found[0];
    }

    /** A finger tap in the middle of v, dispatched from the window as the touch screen does. */
    private static void tap(View v) {
        idle(50);
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // The centre is taken in window coordinates; a view at (100, 200) sized 80×40 gives (140,
        // 220).
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching from the root lets parent views and lists handle the event as a real touch,
        // rather than calling the click listener directly.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows 50 ms after the down at the same point, which gives a tap rather than a
        // long press or a drag.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 300 ms of looper time lets the click handler and any work it posts run before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A finger drag down from the top of the list, far enough to release into a refresh. */
    private static void pullDown(PullToRefreshListView ptr) {
        int[] xy = new int[2];
        ptr.getLocationInWindow(xy);
        // Starts 10 px below the top edge so that the drag begins on the list itself.
        float x = xy[0] + ptr.getWidth() / 2f, y = xy[1] + 10;
        long t = SystemClock.uptimeMillis();
        View root = ptr.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, each 40 px lower, end 400 px down; the release comes at 250
            // ms, and 1 s of idling lets the refresh start.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y + 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Checks the open dialog's message and presses its OK button. */
    private static void confirm(String message) {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing the record means the next confirm waits for a new dialog and does not match
        // this one.
        ShadowAlertDialog.reset();
        idle(100);
    }
}
