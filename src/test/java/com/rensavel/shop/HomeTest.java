/*
 * Checks the home screen's start-up work and its tiles under Robolectric, against the test server.
 * Logging in starts a sync that fills local tables (goods, categories, note categories), app
 * settings and the newlist cache. It also starts IMService, whose push of a new member runs the
 * sync again. Other tests check the update prompt set through the server's admin endpoint, that a
 * destroyed IMService stops its socket work, and the intent each tile sends. AppConfig and
 * StaticValues are static, so values set in one test stay for the next unless a test restores
 * them.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.Socket;
import java.net.URLEncoder;

import org.afinal.simplecache.ACache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.rensavel.shop.activity.E1_AllVipBillsActivity;
import com.rensavel.shop.activity.H1_MessageListActivity;
import com.rensavel.shop.activity.IMService;
import com.rensavel.shop.activity.K1_MoreActivity;
import com.rensavel.shop.activity.L1_ShopList;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.NoMemberBillActivity;
import com.rensavel.shop.activity.QuanListActivity;
import com.rensavel.shop.activity.ShouKuanActivity;
import com.rensavel.shop.activity.VipListActivity;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.Tools;

public class HomeTest extends ShopTestBase {

    /**
     * Always six digits, 100000 to 999999, so the phone built in addMember is always eleven digits
     * long.
     */
    private final String tag = "" + (100000 + random.nextInt(900000));

    @Test
    public void syncFillsGoodsNoteCategoriesLimitsAndAnimatesANewMember() throws Exception {
        MainActivity home = login();
        // newlist in ACache is written by the sync, so the test waits until it is present before
        // changing anything on the server.
        waitUntil("the first sync", () -> ACache.get(app).getAsJSONObject("newlist") != null);
        String cat = post("http://api.shop.example", "com_catmanage", new String[] { "comname", "acttype", "title", "session" },
                "add", enc("Cat " + tag)).getJSONObject("com_catmanage").getString("id");
        String pro = post("http://api.shop.example", "com_promanage_new", new String[] { "acttype", "comname", "title", "picurl", "price",
                "sort", "cat", "details", "session" }, "add", enc("Wax " + tag), "", "12.50", "1", cat, enc("shiny"))
                .getJSONObject("com_promanage_new").getString("id");
        // btype 1 makes a member note category and btype 2 a bill note category. The checks below
        // find them in VipType and BillType under the same typeid.
        String memNote = post("http://api.shop.example", "com_beizhucateadd", new String[] { "btype", "catename", "comname", "session" },
                "1", enc("Car " + tag)).getString("com_beizhucateadd");
        String billNote = post("http://shop.example", "com_beizhucateadd", new String[] { "btype", "catename", "comname", "session" },
                "2", enc("Job " + tag)).getString("com_beizhucateadd");
        addMember();

        // Back on home (here: the app started again with its session) it asks for what changed since.
        home = sync("Cat " + tag, "select name from shinn_shoptype where id = ?", cat);
        // The fields are joined with | so one assert covers them all, for example "Wax
        // 123456|12.50|<cat id>|shiny". The price is stored as the text 12.50.
        assertEquals("Wax " + tag + "|12.50|" + cat + "|shiny", row("shinn_shopdec", pro, "name") + "|"
                + row("shinn_shopdec", pro, "price") + "|" + row("shinn_shopdec", pro, "cate") + "|" + row("shinn_shopdec", pro, "dec"));
        assertEquals("Car " + tag, DBService.getInstance(app).getmDaoSession().getVipTypeDao()
                .queryRaw("where shopid=? and typeid=?", DEMO_ACCOUNT, memNote).get(0).getName());
        assertEquals(1, DBService.getInstance(app).getmDaoSession().getBillTypeDao()
                .queryRaw("where shopid=? and typeid=?", DEMO_ACCOUNT, billNote).size());
        // Besides data, the sync stores limits: beizhu_mem_con_max 3, and the three payment rates
        // in AppConfig's static fields.
        assertEquals("3", Tools.getValue(app, "beizhu_mem_con_max"));
        assertEquals(1.0f, AppConfig.MONEY_ALIPAY, 0);
        assertEquals(1.0f, AppConfig.MONEY_WX, 0);
        assertEquals(0.1f, AppConfig.MONEY_RENSAVEL, 0);
        // The member added on the server is not yet in the local VipInfo table, so the user icon
        // is visible and its animation is running.
        assertTrue(playing(home, R.id.iv_user_animation));

        // Once the newest member is in the local cache and the product is deleted, the next sync drops
        // the product and the icon stops.
        VipInfo known = new VipInfo();
        known.setShopid(DEMO_ACCOUNT);
        // The newest member id from the cached newlist is stored as a known member. The next sync
        // then has nothing new to show.
        known.setVipid(ACache.get(app).getAsJSONObject("newlist").getString("mem_id"));
        DBService.getInstance(app).getmDaoSession().getVipInfoDao().insert(known);
        post("http://api.shop.example", "com_promanage_new", new String[] { "comname", "acttype", "proid", "session" }, "del", pro);
        MainActivity again = start(MainActivity.class);
        // row maps a missing row to "", so this wait can call isEmpty once the deleted product is
        // gone.
        waitUntil("the product deleted", () -> row("shinn_shopdec", pro, "name").isEmpty());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_user_animation).getVisibility());
        // The category is untouched. Only the product that was deleted on the server is dropped.
        assertEquals("Cat " + tag, row("shinn_shoptype", cat, "name"));
        // Only the first sync after the login starts the push service.
        assertEquals(IMService.class.getName(), shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf((Application) app).getNextStartedService());
        screenshot(home, "home");
    }

    @Test
    public void newerVersionAsksToUpdateAndOkOpensItsUrl() throws Exception {
        String url = "http://shop.example/download/shop-9.9." + tag + ".apk";
        get("http://api.example/_admin/version?v=9.9&url=" + URLEncoder.encode(url, "UTF-8"));
        try {
            MainActivity home = login();
            waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("检测到新版本,是否更新", shadowOf(dialog).getMessage().toString());
            // procat_time is still empty when the dialog shows.
            assertEquals("", Tools.getValue(app, "procat_time"));
            // OK opens the download url with ACTION_VIEW, finishes the home screen and kills the
            // process. idle(100) lets that work run before the checks.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
            assertTrue(home.isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            get("http://api.example/_admin/version?v=&url=");
        }
    }

    @Test
    public void pushedNewMemberRunsTheSyncAgain() throws Exception {
        login();
        waitUntil("the first sync", () -> ACache.get(app).getAsJSONObject("newlist") != null);
        String before = ACache.get(app).getAsJSONObject("newlist").getString("mem_id");
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(IMService.class.getName(), started.getComponent().getClassName());
        // The push server address in AppConfig. destroyedServiceStopsTryingToConnect changes the
        // port and sets it back to 8900.
        assertEquals("push.shop.example:8900", AppConfig.server_ip + ":" + AppConfig.server_port);
        // The service is built from the intent recorded at login, so it runs just as the app
        // started it.
        ServiceController<IMService> service = Robolectric.buildService(IMService.class, started).create();
        try {
            // A non-zero lastHeartTime shows the service is connected and has exchanged a
            // heartbeat, so a push can now arrive.
            waitUntil("the first heartbeat", () -> (Long) field(service.get(), "lastHeartTime") != 0);
            idle(300);
            addMember();
            // The pushed new member starts a sync, and the sync replaces newlist's mem_id with the
            // new member's id.
            waitUntil("a sync after the push", () -> !before.equals(ACache.get(app).getAsJSONObject("newlist").optString("mem_id")));
        } finally {
            service.destroy();
        }
        // After destroy the socket is closed. Within 1.5 s nothing replaces it, so the service has
        // not reconnected.
        Socket socket = (Socket) field(service.get(), "socket");
        idle(1500);
        assertTrue(socket.isClosed());
        assertSame(socket, field(service.get(), "socket"));
    }

    @Test
    public void destroyedServiceStopsTryingToConnect() {
        AppConfig.server_ip = "push.shop.example";
        // Port 8901 is unreachable, so the service keeps trying to connect.
        AppConfig.server_port = "8901"; // the push server is unreachable for a while
        ServiceController<IMService> service = Robolectric.buildService(IMService.class).create();
        idle(1500);
        service.destroy();
        // The port is set back before the wait. A service that kept trying would now succeed and
        // leave an open socket.
        AppConfig.server_port = "8900";
        idle(2500);
        Socket socket = (Socket) field(service.get(), "socket");
        assertTrue(socket == null || socket.isClosed());
    }

    @Test
    public void tilesOpenTheirScreensAndBackExits() {
        MainActivity home = login();
        StaticValues.global_card_name = "old";
        StaticValues.global_card_open = true;
        // tiles and screens are matched by index. The two ShouKuanActivity entries differ only in
        // the "type" extra, "1" from saoma_layout and "0" from shoukuan_code_layout.
        int[] tiles = { R.id.huiyuan_layout, R.id.scan_layout, R.id.huiyuan_bill_layout, R.id.shoukuan_bill_layout,
                R.id.shoukuan_code_layout, R.id.saoma_layout, R.id.message_layout, R.id.quan_layout, R.id.iv_set };
        Class<?>[] screens = { VipListActivity.class, L1_ShopList.class, E1_AllVipBillsActivity.class, NoMemberBillActivity.class,
                ShouKuanActivity.class, ShouKuanActivity.class, H1_MessageListActivity.class, QuanListActivity.class, K1_MoreActivity.class };
        for (int i = 0; i < tiles.length; i++) {
            click(home, tiles[i]);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (screens[i] == ShouKuanActivity.class) {
                assertEquals(tiles[i] == R.id.saoma_layout ? "1" : "0", intent.getStringExtra("type"));
            }
        }
        // The card state, set to "old" and true before the taps, is cleared by the tiles.
        assertEquals("", StaticValues.global_card_name);
        assertFalse(StaticValues.global_card_open);

        // Back on the home screen finishes it and kills the app's process.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private boolean playing(Activity a, int id) {
        ImageView iv = (ImageView) a.findViewById(id);
        // Visible alone is not enough: the drawable must be an AnimationDrawable that is running.
        return iv.getVisibility() == View.VISIBLE && ((AnimationDrawable) iv.getDrawable()).isRunning();
    }

    private static String row(String table, String id, String column) {
        // one gives null when no row matches, and that is turned into "".
        String value = one("select " + column + " from " + table + " where id = ?", id);
        return value == null ? "" : value;
    }

    private void addMember() throws Exception {
        // The server is given values only for the names other than comname and session. With tag
        // 123456 the phone is 13912345601, the realname is the encoded "Home 123456", money is 0
        // and carNumber is empty.
        post("https://api.example", "com_adduser", new String[] { "comname", "mobile", "realname", "money", "carNumber", "session" },
                "139" + tag + "01", enc("Home " + tag), "0", enc(""));
    }
}
