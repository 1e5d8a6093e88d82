/*
 * Robolectric tests of the bill screens, driven against the shop server that the shared base posts
 * to. They cover the member bills screen with its card and normal tabs, the bill detail's notes
 * and note categories, the non-member bills and the income bills. Each test logs in, then creates
 * its own data with signed server calls: members with a top-up, card payments, pay codes and a
 * product sale. It then drives the screens and compares totals and row texts with values read
 * before that data existed, so the assertions hold whatever the demo account already holds.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavel.shop.activity.BillBeizhuTypeListActivity;
import com.rensavel.shop.activity.BillMainActivity;
import com.rensavel.shop.activity.E1_AllVipBillsActivity;
import com.rensavel.shop.activity.F1_AllIncomeBillsActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.NoMemberBillActivity;
import com.rensavel.shop.activity.NoMemberDecActivity;
import com.rensavel.shop.activity.VipListActivity;
import com.rensavel.shop.activity.VipMainActivity;

/**
 * Login, navigation, posting, pulling and view-reading helpers, and the random and app fields, are
 * inherited from ShopTestBase.
 */
public class BillsTest extends ShopTestBase {

    /**
     * Reads both tabs' totals, then adds a member with a 50 top-up who spends 12.50 by card. The
     * card tab must grow by 12.50 spent and 50.00 stored, and the normal tab by 12.50 spent and
     * one member. Only normal-tab rows open the bill detail.
     */
    @Test
    public void memberBillsShowBothTabsWithTheirTotalsAndOpenTheBillDetail() {
        MainActivity home = login();
        click(home, R.id.huiyuan_bill_layout);
        E1_AllVipBillsActivity bills = next(home, E1_AllVipBillsActivity.class);
        settle(bills);
        // The screen opens on the card tab, as the title checked later shows, so these are the
        // card spend and the stored total; num strips the 元 suffix.
        BigDecimal cardSpent = num(bills, R.id.tv_inorout_value), stored = num(bills, R.id.tv_vipnum);
        click(bills, R.id.btn_noraml);
        settle(bills);
        BigDecimal spent = num(bills, R.id.tv_inorout_value), members = num(bills, R.id.tv_vipnum);
        // The tagged name lets row 0 be matched to this run's member.
        String name = "账" + tag(), phone = phone("138");
        addMember(home, name, phone, "50");
        // Both calls go straight to the server, so the open screen shows them only once a tab is
        // clicked and reloads.
        payByCard(phone, "12.50");

        click(bills, R.id.btn_card);
        settle(bills);
        screenshot(bills, "e1_allvipbilllist_card");
        assertEquals("总储值:", text(bills, R.id.tv_vipnum_title));
        // Newest first: row 0 is the 12.50 spend, row 1 the 50.00 top-up, whose trade text is
        // drawn in red.
        assertEquals(cardSpent.add(new BigDecimal("12.50")), num(bills, R.id.tv_inorout_value));
        assertEquals(stored.add(new BigDecimal("50.00")), num(bills, R.id.tv_vipnum));
        assertEquals(name + " 消费 12.50", rowText(bills, 0, R.id.tv_name, R.id.tv_trade, R.id.tv_money));
        assertEquals(name + " 储值 50.00", rowText(bills, 1, R.id.tv_name, R.id.tv_trade, R.id.tv_money));
        assertEquals(Color.RED, ((TextView) row(bills, 1).findViewById(R.id.tv_trade)).getCurrentTextColor());
        tapRow(bills, 0);
        // Card-tab rows start no activity.
        assertNull(shadowOf(bills).getNextStartedActivity());

        click(bills, R.id.btn_noraml);
        settle(bills);
        screenshot(bills, "e1_allvipbilllist");
        assertEquals("会员数:", text(bills, R.id.tv_vipnum_title));
        assertEquals(spent.add(new BigDecimal("12.50")), num(bills, R.id.tv_inorout_value));
        assertEquals(members.add(BigDecimal.ONE), num(bills, R.id.tv_vipnum));
        assertEquals(name + " 消费 12.50", rowText(bills, 0, R.id.tv_name, R.id.tv_trade, R.id.tv_money));
        // Date and time joined by a space, kept to compare with the detail screen's time field.
        String when = rowText(bills, 0, R.id.tv_date, R.id.tv_time);
        tapRow(bills, 0);
        BillMainActivity bill = next(bills, BillMainActivity.class);
        settle(bill);
        assertEquals(name + " 12.50 " + when, text(bill, R.id.tv_xiaofeiren) + " " + text(bill, R.id.tv_xiaofei) + " "
                + text(bill, R.id.tv_time));
    }

    /**
     * Twenty-one card payments exceed one page of 20 rows. After a tab switch, and again after a
     * pause and resume, the list must start over from page one, newest first.
     */
    @Test
    public void memberBillsStartAgainFromTheFirstPageAfterATabSwitchAndOnReturn() {
        MainActivity home = login();
        String name = "页" + tag(), phone = phone("138"), newest = name + " 消费 0.30";
        addMember(home, name, phone, "30");
        // cents runs from 10 to 30, so there are 21 payments from "0.10" to "0.30" totalling 4.20,
        // which the 30 top-up covers; the last one, 0.30, is the newest row.
        for (int cents = 10; cents <= 30; cents++) {
            payByCard(phone, "0." + cents);
        }
        // Built through a controller, not from the home screen, so that it can be paused and
        // resumed later.
        ActivityController<E1_AllVipBillsActivity> screen = Robolectric.buildActivity(E1_AllVipBillsActivity.class).setup();
        E1_AllVipBillsActivity bills = screen.get();
        settle(bills);
        assertEquals(newest, rowText(bills, 0, R.id.tv_name, R.id.tv_trade, R.id.tv_money));
        // Keeps pulling up while each pull returns null; every page loaded must already show more
        // than the first 20 rows.
        while (pull(bills, true) == null) {
            assertTrue(rows(bills) > 20);
        }
        click(bills, R.id.btn_noraml);
        settle(bills);
        assertEquals(newest, rowText(bills, 0, R.id.tv_name, R.id.tv_trade, R.id.tv_money));
        // A single pull-up here again loads past 20 rows, which shows that the tab switch
        // restarted paging from the first page.
        assertNull(pull(bills, true));
        assertTrue(rows(bills) > 20);
        screen.pause().resume();
        settle(bills);
        // After resuming, only the first page is shown again: exactly 20 rows, newest first.
        assertEquals(20, rows(bills));
        assertEquals(newest, rowText(bills, 0, R.id.tv_name, R.id.tv_trade, R.id.tv_money));
    }

    /**
     * Fills a bill with its notes, edits the third, deletes two, checks that the avatar opens the
     * member, and checks that a rebuilt screen shows the one note left, both online and offline.
     */
    @Test
    public void billDetailAddsEditsAndDeletesNotes() {
        MainActivity home = login();
        String name = "注" + tag(), t = tag();
        BillMainActivity bill = memberBill(home, name);
        ViewGroup notes = (ViewGroup) bill.findViewById(R.id.rl_beizhu_layout);
        assertEquals(0, notes.getChildCount());
        addNotes(bill, notes, t, "每个账单最多有3条备注", "桌号", "车位", "洗法");
        edit(bill, notes.getChildAt(2), R.id.et_content, "改" + t);
        screenshot(bill, "billmain");
        // Two deletes from the front leave the third note, 洗法, whose content was just edited.
        deleteFirst(bill, notes);
        deleteFirst(bill, notes);
        assertEquals(1, notes.getChildCount());
        click(bill, R.id.iv_avatar);
        // The avatar starts the member screen, passing the member's name and a non-empty card
        // number as extras.
        Intent member = nextIntent(bill);
        assertEquals(VipMainActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(name, member.getStringExtra("realName"));
        assertTrue(member.getStringExtra("kahao").length() > 0);
        // A fresh screen built from the same intent loads the notes again rather than reusing the
        // old views.
        ActivityController<BillMainActivity> again = Robolectric.buildActivity(BillMainActivity.class, bill.getIntent()).setup();
        bill = again.get();
        settle(bill);
        notes = (ViewGroup) bill.findViewById(R.id.rl_beizhu_layout);
        assertEquals(1, notes.getChildCount());
        assertEquals("洗法 改" + t, textIn(notes.getChildAt(0), R.id.et_title) + " " + textIn(notes.getChildAt(0), R.id.et_content));
        // back to the screen with the network down: the cached note, once
        shadowOf(bill.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        again.pause().resume();
        assertEquals(1, notes.getChildCount());
    }

    /**
     * A note title typed on a bill becomes a category. On the category screen, three are added,
     * one is renamed while focus moves on, and two are deleted. A refresh then fails while
     * offline. The reopened list, the suggestion strings and the bill must all agree on what was
     * kept.
     */
    @Test
    public void billNoteCategoriesAreAddedRenamedAndDeletedWithTheirNotes() {
        MainActivity home = login();
        String name = "类" + tag(), t = tag();
        BillMainActivity bill = memberBill(home, name);
        ViewGroup notes = (ViewGroup) bill.findViewById(R.id.rl_beizhu_layout);
        click(bill, R.id.iv_addbeizhu);
        type(notes.getChildAt(0), R.id.et_title, "戊" + t);
        // Touching outside ends the edit; the typed title must then be among
        // StaticValues.autoStrings.
        touchOutside(bill);
        assertEquals(1, notes.getChildCount());
        click(bill, R.id.iv_editType);
        BillBeizhuTypeListActivity types = next(bill, BillBeizhuTypeListActivity.class);
        settle(types);
        ViewGroup rows = (ViewGroup) types.findViewById(R.id.rl_beizhutype_layout);
        assertTrue(StaticValues.autoStrings.contains("戊" + t));
        addThreeTypes(types, rows, t);
        // a rename whose reply comes after the first row's field was tapped
        focus(types, rows.getChildAt(1).findViewById(R.id.et_title));
        type(rows.getChildAt(1), R.id.et_title, "丁" + t);
        focus(types, rows.getChildAt(0).findViewById(R.id.et_title));
        touchOutside(types);
        // autoStrings must hold exactly these three titles in row order. The second row's rename
        // to 丁 still lands, although focus moved to row 0 before the reply arrived.
        assertEquals(Arrays.asList("甲" + t, "丁" + t, "丙" + t), StaticValues.autoStrings);
        screenshot(types, "beizhutypelist_bill");
        // Two deletes from the front leave only the 丙 category; the bill rebuilt at the end must
        // then show no notes.
        deleteFirst(types, rows);
        deleteFirst(types, rows);
        unreachable(types);
        // With the server unreachable, a refresh pull returns the connection-failure string.
        assertEquals(app.getString(R.string.exception_connect_faile), pull(types, false));
        // Reopening from the bill reloads the categories: only 丙 remains, on screen and in
        // autoStrings.
        click(bill, R.id.iv_editType);
        types = next(bill, BillBeizhuTypeListActivity.class);
        settle(types);
        rows = (ViewGroup) types.findViewById(R.id.rl_beizhutype_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("丙" + t, textIn(rows.getChildAt(0), R.id.et_title));
        assertEquals(Arrays.asList("丙" + t), StaticValues.autoStrings);
        bill = start(bill.getIntent(), BillMainActivity.class);
        settle(bill);
        assertEquals(0, ((ViewGroup) bill.findViewById(R.id.rl_beizhu_layout)).getChildCount());
    }

    /**
     * Fills the list past a page with paid codes, then adds one randomly priced paid code and one
     * 9.90 product sale. The sale is row 0 and opens nothing. The pay code is row 1, and its
     * detail shows the amount, the order number and the row's time.
     */
    @Test
    public void nonMemberBillsListPaidOrdersAndOpenTheirDetail() throws Exception {
        MainActivity home = login();
        // Twenty paid codes, so with the two added below the list has more than 20 rows.
        morePaidCodesThanAPage();
        // An amount from 1.10 to 8.99. For example, nextInt results 3 and 45 give "4" and "55",
        // hence "4.55"; this makes the run's row distinguishable from earlier ones.
        String money = (1 + random.nextInt(8)) + "." + (10 + random.nextInt(90));
        String sn = payCode("1", money, true);
        // Adds a 9.90 product, then sells one unit of it, goodslist being the product id followed
        // by "|1"; this sale becomes the newest row.
        JSONObject product = post("http://api.shop.example", "com_promanage_new", new String[] { "comname", "acttype", "title",
                "picurl", "price", "sort", "cat", "details", "session" }, "add", "蜡" + tag(), "", "9.90", "1", "0", "");
        post("http://card.shopapp.example", "com_sellgood", new String[] { "comname", "goodslist", "paytype", "session" },
                product.getJSONObject("com_promanage_new").getString("id") + "|1", "1");
        click(home, R.id.shoukuan_bill_layout);
        NoMemberBillActivity list = next(home, NoMemberBillActivity.class);
        settle(list);
        screenshot(list, "nomember");
        assertEquals("现金支付 9.90元", rowText(list, 0, R.id.tv_name, R.id.tv_money));
        assertEquals("支付宝支付 " + money + "元", rowText(list, 1, R.id.tv_name, R.id.tv_money));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_date).getVisibility());
        String when = rowText(list, 1, R.id.tv_date, R.id.tv_time);
        tapRow(list, 0);
        // The sale row starts no activity; only the pay-code row opens the detail.
        assertNull(shadowOf(list).getNextStartedActivity());
        tapRow(list, 1);
        NoMemberDecActivity detail = next(list, NoMemberDecActivity.class);
        screenshot(detail, "nomemberdec");
        assertEquals(money + "元", text(detail, R.id.tv_price));
        assertEquals("支付宝支付", text(detail, R.id.tv_name));
        assertEquals(sn, text(detail, R.id.tv_number));
        assertEquals(when, text(detail, R.id.tv_time));
        // After one pull-up the list shows more than a page, and StaticValues.nomemberlist has as
        // many distinct entries as rows shown, so no order appears twice.
        assertNull(pull(list, true));
        assertTrue(rows(list) > 20);
        assertEquals(rows(list), new HashSet<Object>(StaticValues.nomemberlist).size());
    }

    /**
     * Reads both totals, adds an unpaid code and a paid one, and checks that only the paid amount
     * is counted and that the paid code is the newest row. It then pages to the end, where the
     * no-more toast must appear.
     */
    @Test
    public void incomeBillsListPaidOrdersWithTheirTotals() throws Exception {
        login();
        morePaidCodesThanAPage();
        F1_AllIncomeBillsActivity income = start(new Intent(app, F1_AllIncomeBillsActivity.class),
                F1_AllIncomeBillsActivity.class);
        settle(income);
        BigDecimal canGet = num(income, R.id.tv_cangetnum), got = num(income, R.id.tv_alreadygotnum);
        String money = (1 + random.nextInt(8)) + "." + (10 + random.nextInt(90));
        // An unpaid 5.00 code: neither total may include it, so both grow by money alone.
        payCode("2", "5.00", false);
        String sn = payCode("2", money, true);
        // A refresh pull reloads the totals and puts the new paid code at row 0.
        pull(income, false);
        screenshot(income, "f1_shopbill_list");
        assertEquals(canGet.add(new BigDecimal(money)), num(income, R.id.tv_cangetnum));
        assertEquals(got.add(new BigDecimal(money)), num(income, R.id.tv_alreadygotnum));
        assertEquals("微信收款 " + sn + " " + money, rowText(income, 0, R.id.tv_titledesc, R.id.tv_money));
        assertEquals(View.VISIBLE, row(income, 0).findViewById(R.id.ll_date).getVisibility());
        int before = rows(income);
        // Each pull that returns null must have added rows; the loop ends at the first non-null
        // result, which must come with the no-more toast.
        while (pull(income, true) == null) {
            assertTrue(rows(income) > before);
            before = rows(income);
        }
        assertEquals(app.getString(R.string.nomore_tips), ShadowToast.getTextOfLatestToast());
    }

    /** Adds a member with a top-up through the member list, pays by its card, opens the bill from the member bills. */
    private BillMainActivity memberBill(MainActivity home, String name) {
        // The 30 top-up covers the 8.80 spend. The normal tab is chosen because only its rows open
        // the bill detail.
        String phone = phone("138");
        addMember(home, name, phone, "30");
        payByCard(phone, "8.80");
        click(home, R.id.huiyuan_bill_layout);
        E1_AllVipBillsActivity bills = next(home, E1_AllVipBillsActivity.class);
        settle(bills);
        click(bills, R.id.btn_noraml);
        settle(bills);
        assertEquals(name, rowText(bills, 0, R.id.tv_name));
        tapRow(bills, 0);
        BillMainActivity bill = next(bills, BillMainActivity.class);
        settle(bill);
        return bill;
    }

    private static void addMember(MainActivity home, String name, String phone, String money) {
        click(home, R.id.huiyuan_layout);
        // The plate field is "沪C" followed by the phone's characters from index 7 on, so the phone
        // must be at least 8 characters long.
        addMember(next(home, VipListActivity.class), name, phone, "沪C" + phone.substring(7), money);
    }

    /** A stored-value card payment, as L1_ShopList's checkout sends it (com_userconsum). */
    private void payByCard(String phone, String money) {
        // goodslist is left empty, so the spend consists only of money, charged to the card of the
        // member with this mobile.
        post("http://card.shopapp.example", "com_userconsum", new String[] { "comname", "goodslist", "mobile", "money", "session" },
                "", phone, money);
    }

    /** A pay code as ShouKuanActivity asks for it (com_pay); the customer pays it by opening its URL. */
    private String payCode(String paytype, String money, boolean pay) throws Exception {
        // The reply's orderSN is the code's order number. When pay is true its pay URL is
        // requested, paying it; otherwise the code stays unpaid.
        String sn = post("https://api.example", "com_pay", new String[] { "comname", "money", "paytype", "session" }, money, paytype)
                .getString("orderSN");
        if (pay) {
            get("http://pay.shop.example/pay/" + sn);
        }
        return sn;
    }

    /** Twenty pay codes paid, so that the lists of paid orders have a second page. */
    private void morePaidCodesThanAPage() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Each code is paytype "2" for 1.00.
            payCode("2", "1.00", true);
        }
    }

    private static BigDecimal num(Activity a, int id) {
        // Strips 元 so that "12.50元" parses as 12.50. BigDecimal.equals also compares scale, so
        // expected values must carry the same two decimals, as "12.50" and "50.00" do.
        return new BigDecimal(text(a, id).replace("元", ""));
    }
}
