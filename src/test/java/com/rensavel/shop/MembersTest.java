/*
 * Checks the member screens under Robolectric against the test server: the paged member list,
 * search, adding a member, the detail screen and what it opens, top-up, a member's order lists,
 * notes and note categories, and picking a member for a sale. memberList keeps a controller, so
 * that pause and resume reload the list after a form finishes. Data is made through the screens or
 * through direct server posts, with random tags and phones so that earlier runs don't interfere.
 * The detail and sale screens pass the chosen member through StaticValues' static fields, which
 * the tests read and sometimes reset.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rensavel.shop.activity.L1_ShopList;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.MemberCardOrderActivity;
import com.rensavel.shop.activity.MemberNormalOrderActivity;
import com.rensavel.shop.activity.SearchVipListActivity;
import com.rensavel.shop.activity.VipAddActivity;
import com.rensavel.shop.activity.VipBeizhuTypeListActivity;
import com.rensavel.shop.activity.VipDetailActivity;
import com.rensavel.shop.activity.VipListActivity;
import com.rensavel.shop.activity.VipMainActivity;
import com.rensavel.shop.activity.VipMoneyAddActivity;

public class MembersTest extends ShopTestBase {

    @Test
    public void memberListPagesToTheEnd() {
        ActivityController<VipListActivity> c = memberList();
        VipListActivity list = c.get();
        // Ensures more than one page of 20: with 5 rows, 16 members are added to make 21, and with
        // 20 or more, one more is added.
        for (int n = rows(list) < 20 ? 21 - rows(list) : 1; n > 0; n--) {
            addMember(c, "页" + tag(), phone("139"), "A" + tag(), "10");
        }
        screenshot(list, "c1_viplist");
        // A pull from the top reloads only the first page, so exactly 20 rows show.
        pull(list, false);
        assertEquals(20, rows(list));
        // pull returns null while another page loads and something else once the list is done. The
        // loop ends there, and the latest toast must then be nomore_tips.
        for (int pages = 2; pull(list, true) == null; pages++) {
            // Each page adds up to 20 rows. After page 2 the count is 21 to 40, after page 3 it is
            // 41 to 60, and so on.
            assertTrue(rows(list) > 20 * (pages - 1) && rows(list) <= 20 * pages);
        }
        assertEquals(app.getString(R.string.nomore_tips), ShadowToast.getTextOfLatestToast());
        List<String> phones = new ArrayList<String>();
        for (int i = 0; i < rows(list); i++) {
            // No phone may appear twice, so pages don't overlap when they are joined.
            assertFalse(phones.contains(rowText(list, i, R.id.tv_account)));
            phones.add(rowText(list, i, R.id.tv_account));
        }
        assertTrue(phones.size() > 20);
        // back from a member's detail: page 1 again, and paging goes on from there
        c.pause().resume();
        settle(list);
        assertEquals(phones.get(0), rowText(list, 0, R.id.tv_account));
        pull(list, true);
        assertTrue(rows(list) > 20);
        pull(list, false);
        assertEquals(20, rows(list));
    }

    @Test
    public void searchFindsAMemberByPhoneAndItsDetailOpensItsOrders() {
        ActivityController<VipListActivity> c = memberList();
        String name = "搜" + tag(), phone = phone("139");
        addMember(c, name, phone, "B" + tag(), "40");
        click(c.get(), R.id.iv_search);
        SearchVipListActivity search = next(c.get(), SearchVipListActivity.class);
        // The search screen starts empty until a keyword is searched.
        assertEquals(0, rows(search));
        type(search, R.id.ev_keyword, phone);
        click(search, R.id.iv_search);
        settle(search);
        screenshot(search, "c1_viplist_search");
        assertEquals(1, rows(search));
        assertEquals(name, rowText(search, 0, R.id.tv_name));
        tapRow(search, 0);
        VipDetailActivity detail = next(search, VipDetailActivity.class);
        click(detail, R.id.rl_card);
        MemberCardOrderActivity orders = next(detail, MemberCardOrderActivity.class);
        settle(orders);
        assertEquals(1, rows(orders));
        // The member's first deposit of 40 is that member's only card record and its stored total.
        assertEquals("40.00", text(orders, R.id.tv_total_chuzhi));
    }

    @Test
    public void aNewSearchPagesOnAfterThePreviousSearchReachedItsEnd() {
        login();
        // 21 members share one name but each has its own phone. phone ends up as the last one's.
        String name = "翻" + tag(), phone = null;
        for (int i = 0; i < 21; i++) {
            phone = phone("139");
            post("https://api.example", "com_adduser", new String[] { "comname", "mobile", "realname", "money", "carNumber", "session" },
                    phone, enc(name), "0", enc("J" + tag()));
        }
        SearchVipListActivity search = start(new Intent(app, SearchVipListActivity.class), SearchVipListActivity.class);
        type(search, R.id.ev_keyword, phone);
        click(search, R.id.iv_search);
        settle(search);
        // The first search, by one phone, gets a single row, and the search screen records that
        // this search reached its end.
        assertEquals(1, rows(search));
        type(search, R.id.ev_keyword, name);
        click(search, R.id.iv_search);
        settle(search);
        assertEquals(20, rows(search));
        // The name search fills 20 rows. The bottom pull must still fetch the 21st, so the end
        // reached by the earlier search does not carry over to this one.
        assertEquals(null, pull(search, true));
        assertEquals(21, rows(search));
    }

    @Test
    public void addingAMemberChecksTheFormAndListsItWithItsStoredValue() {
        ActivityController<VipListActivity> c = memberList();
        String name = "张" + tag(), phone = phone("139"), car = "京A" + tag();
        // A first member takes this phone, so the form's duplicate check refuses it below with
        // 该手机号已是会员 and keeps the form open.
        addMember(c, "李" + tag(), phone, "C" + tag(), "5");
        click(c.get(), R.id.iv_addmem);
        VipAddActivity add = next(c.get(), VipAddActivity.class);
        // With every field empty, the name is checked first.
        click(add, R.id.tv_add);
        assertEquals("姓名不能为空", waitForToast());
        type(add, R.id.input_name, name);
        type(add, R.id.input_phone, phone);
        type(add, R.id.input_car, car);
        type(add, R.id.input_money, "50");
        screenshot(add, "c1_viplist_add");
        click(add, R.id.tv_add);
        assertEquals("该手机号已是会员", waitForToast());
        assertFalse(add.isFinishing());
        phone = phone("139");
        type(add, R.id.input_phone, phone);
        click(add, R.id.tv_add);
        assertEquals("添加会员成功！", waitForToast());
        assertTrue(add.isFinishing());
        c.pause().resume();
        settle(c.get());
        // The member added last is the first row. The deposit of 50 shows as 50.00元.
        assertEquals(name, rowText(c.get(), 0, R.id.tv_name));
        assertEquals(phone, rowText(c.get(), 0, R.id.tv_account));
        assertEquals(car, rowText(c.get(), 0, R.id.tv_car));
        assertEquals("50.00元", rowText(c.get(), 0, R.id.tv_balance));
    }

    @Test
    public void detailShowsTheMemberAndOpensItsScreensForIt() {
        ActivityController<VipListActivity> c = memberList();
        String name = "王" + tag(), phone = phone("139"), car = "粤B" + tag();
        addMember(c, name, phone, car, "20");
        Intent intent = openRow(c.get(), phone);
        VipDetailActivity detail = start(intent, VipDetailActivity.class);
        screenshot(detail, "c1_viplist_detail");
        assertEquals(name, text(detail, R.id.tv_name));
        assertEquals("手机号：" + phone, text(detail, R.id.tv_phone));
        click(detail, R.id.rl_card);
        assertEquals(MemberCardOrderActivity.class.getName(), nextIntent(detail).getComponent().getClassName());
        // rl_card passes the card number (kahao) through StaticValues.global_member_id. It is
        // cleared before rl_normal, so the next check shows that rl_normal sets it too.
        assertEquals(intent.getStringExtra("kahao"), StaticValues.global_member_id);
        StaticValues.global_member_id = "";
        click(detail, R.id.rl_normal);
        assertEquals(MemberNormalOrderActivity.class.getName(), nextIntent(detail).getComponent().getClassName());
        assertEquals(intent.getStringExtra("kahao"), StaticValues.global_member_id);
        click(detail, R.id.btn_chuzhi);
        Intent topUp = nextIntent(detail);
        assertEquals(VipMoneyAddActivity.class.getName(), topUp.getComponent().getClassName());
        // The top-up screen gets the name, phone and car as extras. They are joined so that one
        // assert covers all three.
        assertEquals(name + phone + car, topUp.getStringExtra("name") + topUp.getStringExtra("phone") + topUp.getStringExtra("car"));
        click(detail, R.id.btn_xiaofei);
        // 消费 on the detail screen opens the sale screen. The member is put in the global card
        // fields, but global_card_open stays false.
        assertEquals(L1_ShopList.class.getName(), nextIntent(detail).getComponent().getClassName());
        assertEquals(name + phone, StaticValues.global_card_name + StaticValues.global_card_phone);
        assertFalse(StaticValues.global_card_open);
    }

    @Test
    public void topUpRaisesTheBalance() {
        ActivityController<VipListActivity> c = memberList();
        String phone = phone("139");
        addMember(c, "赵" + tag(), phone, "D" + tag(), "50");
        VipDetailActivity detail = start(openRow(c.get(), phone), VipDetailActivity.class);
        click(detail, R.id.btn_chuzhi);
        VipMoneyAddActivity topUp = next(detail, VipMoneyAddActivity.class);
        assertEquals(phone, text(topUp, R.id.input_phone));
        // The phone comes from the detail screen and cannot be edited.
        assertFalse(topUp.findViewById(R.id.input_phone).isEnabled());
        click(topUp, R.id.tv_add);
        assertEquals("储值金额不能为空", waitForToast());
        type(topUp, R.id.input_money, "30");
        screenshot(topUp, "c1_viplist_money_add");
        click(topUp, R.id.tv_add);
        assertEquals("储值成功！", waitForToast());
        assertTrue(topUp.isFinishing());
        c.pause().resume();
        settle(c.get());
        // 50 at signup plus the 30 top-up gives 80.00元. rowOf finds the row again, since other
        // members may sort above it.
        assertEquals("80.00元", rowText(c.get(), rowOf(c.get(), R.id.tv_account, phone), R.id.tv_balance));
    }

    @Test
    public void cardAndNormalOrdersListThisMembersRecords() throws Exception {
        ActivityController<VipListActivity> c = memberList();
        String phone = phone("139");
        addMember(c, "钱" + tag(), phone, "E" + tag(), "60");
        Intent intent = openRow(c.get(), phone);
        // The payment is made before the detail opens, so both order lists already include it.
        payWithMemberCode(intent.getStringExtra("kahao"), "12.50");
        VipDetailActivity detail = start(intent, VipDetailActivity.class);
        click(detail, R.id.rl_card);
        MemberCardOrderActivity card = next(detail, MemberCardOrderActivity.class);
        settle(card);
        screenshot(card, "membercardorder");
        assertEquals(1, rows(card));
        // The card list holds only the deposit. The 12.50 paid with the member code appears as a
        // normal order, and card spending stays 0.00.
        assertEquals("储值 60.00", rowText(card, 0, R.id.tv_trade, R.id.tv_money));
        assertEquals("60.00 0.00", text(card, R.id.tv_total_chuzhi) + " " + text(card, R.id.tv_total_xiaofei));
        click(detail, R.id.rl_normal);
        MemberNormalOrderActivity normal = next(detail, MemberNormalOrderActivity.class);
        settle(normal);
        screenshot(normal, "membernormalorder");
        assertEquals(1, rows(normal));
        assertEquals("消费 12.50", rowText(normal, 0, R.id.tv_trade, R.id.tv_money));
    }

    @Test
    public void memberPageAddsEditsAndDeletesNotes() {
        ActivityController<VipListActivity> c = memberList();
        String name = "孙" + tag(), phone = phone("139"), t = tag();
        addMember(c, name, phone, "F" + tag(), "15");
        Intent intent = memberPage(openRow(c.get(), phone), name);
        VipMainActivity page = start(intent, VipMainActivity.class);
        settle(page);
        assertEquals(name, text(page, R.id.tv_name));
        // pull_refresh_list on the member page holds a single entry.
        assertEquals(1, ((ListView) page.findViewById(R.id.pull_refresh_list)).getAdapter().getCount());
        ViewGroup notes = (ViewGroup) page.findViewById(R.id.rl_beizhu_layout);
        // Adds the three notes. The toast passed in is the one expected when the cap is hit.
        addNotes(page, notes, t, "每个会员最多有3条备注", "颜色", "喜好", "车况");
        edit(page, notes.getChildAt(2), R.id.et_content, "改" + t);
        screenshot(page, "d1_vipbill_list");
        // Deleting the first note twice leaves the third, 车况, with the content edited above.
        // Reopening the page shows the same single note, which proves it was stored.
        deleteFirst(page, notes);
        deleteFirst(page, notes);
        assertEquals(1, notes.getChildCount());
        page = start(intent, VipMainActivity.class);
        settle(page);
        notes = (ViewGroup) page.findViewById(R.id.rl_beizhu_layout);
        assertEquals(1, notes.getChildCount());
        assertEquals("车况 改" + t, textIn(notes.getChildAt(0), R.id.et_title) + " " + textIn(notes.getChildAt(0), R.id.et_content));
    }

    @Test
    public void noteCategoriesAreAddedRenamedAndDeleted() {
        ActivityController<VipListActivity> c = memberList();
        String name = "周" + tag(), phone = phone("139"), t = tag();
        addMember(c, name, phone, "G" + tag(), "0");
        VipMainActivity page = start(memberPage(openRow(c.get(), phone), name), VipMainActivity.class);
        click(page, R.id.iv_editType);
        VipBeizhuTypeListActivity types = next(page, VipBeizhuTypeListActivity.class);
        settle(types);
        ViewGroup rows = (ViewGroup) types.findViewById(R.id.rl_beizhutype_layout);
        addThreeTypes(types, rows, t);
        // The second row is renamed to 丁 and then removed by the second delete, so only the third
        // type, 丙, is left.
        edit(types, rows.getChildAt(1), R.id.et_title, "丁" + t);
        screenshot(types, "beizhutypelist");
        deleteFirst(types, rows);
        deleteFirst(types, rows);
        click(page, R.id.iv_editType);
        types = next(page, VipBeizhuTypeListActivity.class);
        settle(types);
        rows = (ViewGroup) types.findViewById(R.id.rl_beizhutype_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("丙" + t, textIn(rows.getChildAt(0), R.id.et_title));
        // The names that remain are also kept in StaticValues.autoStringsVip.
        assertEquals(Arrays.asList("丙" + t), StaticValues.autoStringsVip);
        unreachable(types);
        // With the server out of reach, a refresh from the top returns the connect-failure text.
        assertEquals(app.getString(R.string.exception_connect_faile), pull(types, false));
    }

    @Test
    public void shopModePicksTheMemberForACardPayment() {
        ActivityController<VipListActivity> c = memberList();
        String name = "吴" + tag(), phone = phone("139");
        addMember(c, name, phone, "H" + tag(), "25");
        // as L1_ShopList opens it when the sale has no member yet
        SearchVipListActivity shop = start(new Intent(app, SearchVipListActivity.class).putExtra("isShop", "1"),
                SearchVipListActivity.class);
        settle(shop);
        // Opened without a keyword in this mode, the list already shows members, and the newest
        // one is first.
        assertEquals(name, rowText(shop, 0, R.id.tv_name));
        type(shop, R.id.ev_keyword, name);
        click(shop, R.id.iv_search);
        settle(shop);
        assertEquals(1, rows(shop));
        tapRow(shop, 0);
        assertEquals(name + phone, StaticValues.global_card_name + StaticValues.global_card_phone);
        assertTrue(StaticValues.global_card_open);
        assertTrue(shop.isFinishing());
    }

    /** Logs in and opens the member list from its tile on the home screen. */
    private static ActivityController<VipListActivity> memberList() {
        MainActivity home = login();
        click(home, R.id.huiyuan_layout);
        Intent intent = nextIntent(home);
        assertEquals(VipListActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the list through its start-up calls. settle then waits until the first page
        // has loaded.
        ActivityController<VipListActivity> c = Robolectric.buildActivity(VipListActivity.class, intent).setup();
        settle(c.get());
        return c;
    }

    /**
     * Gives the index of the first row whose view id shows this text, or -1 when no row does.
     */
    private static int rowOf(Activity a, int id, String text) {
        for (int i = 0; i < rows(a); i++) {
            if (rowText(a, i, id).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a member through the list's add button and form; back on the list, it has reloaded. */
    private static void addMember(ActivityController<VipListActivity> list, String name, String phone, String car,
            String money) {
        // The unshown overload fills and submits the add form and returns it. The form must have
        // finished, which means the member was accepted.
        assertTrue(addMember(list.get(), name, phone, car, money).isFinishing());
        // Resuming the list makes it reload, so the new member is in the rows before the caller
        // looks.
        list.pause().resume();
        settle(list.get());
    }

    /** Taps the list's row of the member with this phone; returns the detail screen's intent. */
    private static Intent openRow(VipListActivity list, String phone) {
        tapRow(list, rowOf(list, R.id.tv_account, phone));
        Intent intent = nextIntent(list);
        assertEquals(VipDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The customer pays at the counter by showing the member's card code (SaomaActivity's com_pay). */
    private void payWithMemberCode(String kahao, String money) {
        // The reply is kept as raw text. The values follow the names other than comname and
        // session: money, paytype 2, an empty goodsorder, and the card number as authcode.
        String reply = send("https://api.example", "com_pay", new String[] { "comname", "money", "paytype", "session", "goodsorder", "authcode" },
                money, "2", "", kahao);
        assertTrue(reply, reply.contains("\"com_pay\":\"OK\""));
    }

    /** The member page as BillMainActivity's avatar opens it (its only opener): card number, name, avatar. */
    private static Intent memberPage(Intent detail, String name) {
        // The page is built from the detail intent's kahao, the name and an empty avatar, and the
        // tests start it directly.
        return new Intent(RuntimeEnvironment.getApplication(), VipMainActivity.class).putExtra("kahao",
                detail.getStringExtra("kahao")).putExtra("realName", name).putExtra("avatar", "");
    }
}
