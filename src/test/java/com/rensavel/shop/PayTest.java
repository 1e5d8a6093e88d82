/*
 * Drives payment and goods screens: keypad amount entry, the pay-code QR, paying by scanning a
 * customer code from a fake camera frame, the goods cart with its pay types, and stored-value
 * payment by a member. Data is created by posting to the local API server (categories, products,
 * members), and results are read back from its non-member bill and member lists. The per-test tag
 * makes every created name unique, so rows left by other tests cannot be matched. shop waits until
 * the home sync has copied the goods into SQLite, then builds L1_ShopList through a controller so
 * that tests can pause and resume it around server changes.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rensavel.shop.activity.L1_ShopDecActivity;
import com.rensavel.shop.activity.L1_ShopList;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.SaomaActivity;
import com.rensavel.shop.activity.SearchVipListActivity;
import com.rensavel.shop.activity.ShouKuanActivity;
import com.rensavel.shop.activity.ShouKuanCodeActivity;

public class PayTest extends ShopTestBase {

    /**
     * A random number from 0 to 999999 per instance. JUnit 4 makes a new instance for each test
     * method, so each test gets its own tag.
     */
    private final String tag = "" + random.nextInt(1000000);

    @Test
    public void keypadAmountGivesAPayCodeWhosePaymentIsANonMemberBill() throws Exception {
        ShouKuanActivity keypad = keypad(R.id.shoukuan_code_layout);
        assertEquals("客户扫", text(keypad, R.id.top_title));
        // 0.5 is below the Alipay minimum, which keypad waited for before opening the screen.
        keys(keypad, "0.5");
        click(keypad, R.id.tv_number_alipay);
        assertEquals("支付宝最低收款金额为1.0元", waitForToast());
        // The delete key clears the whole entry: the display afterwards shows exactly the newly
        // typed amount.
        click(keypad, R.id.tv_number_delete);
        // An amount from 10 to 99 with ".25", such as "37.25".
        String amount = (10 + random.nextInt(90)) + ".25";
        keys(keypad, amount);
        assertEquals("￥" + amount, text(keypad, R.id.tv_number));
        screenshot(keypad, "pay_keypad");
        click(keypad, R.id.tv_number_rensavel);
        // The serial from the own-brand key is kept, to check that the WeChat key gets a different
        // one.
        String own = next(keypad, ShouKuanCodeActivity.class).getIntent().getStringExtra("sn");
        click(keypad, R.id.tv_number_wx);
        ShouKuanCodeActivity code = next(keypad, ShouKuanCodeActivity.class);
        String url = code.getIntent().getStringExtra("url"), sn = code.getIntent().getStringExtra("sn");
        assertNotEquals(own, sn);
        assertEquals("http://pay.shop.example/pay/" + sn, url);
        // Decoding the displayed QR bitmap must give back exactly the pay URL.
        assertEquals(url, qr(((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap()));
        assertEquals("￥" + amount, text(code, R.id.tv_price));
        screenshot(code, "pay_code");

        // Opening the URL on the local pay server counts as the customer paying; the newest
        // non-member bill must then carry that serial, paytype "2" and the amount.
        HttpURLConnection paid = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, paid.getResponseCode());
        JSONObject bill = newestNonMemberBill();
        assertEquals(sn, bill.getString("ordercode"));
        assertEquals("2", bill.getString("paytype"));
        assertEquals(amount, bill.getString("money"));
    }

    @Test
    public void keypadKeepsTwoDecimalsAndRefusesWhatIsNotAnAmount() throws Exception {
        ShouKuanActivity keypad = keypad(R.id.shoukuan_code_layout);
        // An empty entry is refused as not a number.
        click(keypad, R.id.tv_number_alipay);
        assertEquals("您输入的不是一个数字，请完善后重试", waitForToast());
        // Typed keys 0,5,.,6,7,8,. show as 0.67: the digit after a leading 0 is ignored, the first
        // point is kept, only two decimals are kept, and the second point is ignored.
        keys(keypad, "05.678.");
        assertEquals("￥0.67", text(keypad, R.id.tv_number));
        click(keypad, R.id.tv_number_delete);
        keys(keypad, "0");
        click(keypad, R.id.tv_number_wx);
        assertEquals("收款金额不能为0", waitForToast());
        // A lone point is also refused as not a number.
        keys(keypad, ".");
        click(keypad, R.id.tv_number_rensavel);
        assertEquals("您输入的不是一个数字，请完善后重试", waitForToast());
    }

    @Test
    public void cameraFrameWithTheCustomersCodePays() throws Exception {
        ShouKuanActivity keypad = keypad(R.id.saoma_layout);
        assertEquals("扫客户", text(keypad, R.id.top_title));
        String amount = (10 + random.nextInt(90)) + ".5";
        keys(keypad, amount);
        click(keypad, R.id.tv_number_alipay);
        // In scan mode the Alipay and own-brand keys start nothing; only the WeChat key opens the
        // scanner.
        click(keypad, R.id.tv_number_rensavel);
        assertNull(shadowOf(keypad).getNextStartedActivity());
        screenshot(keypad, "pay_keypad_scan");
        click(keypad, R.id.tv_number_wx);
        SaomaActivity saoma = next(keypad, SaomaActivity.class);
        screenshot(saoma, "pay_saoma");

        SurfaceView surface = (SurfaceView) saoma.findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric creates no real surface, so the test calls each surface callback itself, and
        // the activity can then open its camera.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
        }
        Camera camera = (Camera) field(saoma, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // "13" followed by 16 digits: 1e15 plus less than 8e15 stays below 9e15, so the code is
        // always 18 digits long.
        String customer = "13" + (1000000000000000L + (long) (random.nextDouble() * 8e15));
        shadowOf(camera).invokePreviewCallback(frame(customer, size.width, size.height, false));
        assertEquals("收款成功", waitForToast());
        assertTrue(saoma.isFinishing());
        JSONObject bill = newestNonMemberBill();
        assertEquals("2", bill.getString("paytype"));
        // The server stores money with two decimals, so "37.5" comes back as "37.50".
        assertEquals(amount + "0", bill.getString("money"));
    }

    @Test
    public void goodsCartCountsClearsAndChecksOut() throws Exception {
        login();
        catalogue("Cat" + tag, "Soap" + tag + "|12.5", "Wax" + tag + "|3");
        L1_ShopList shop = shop("Soap" + tag, "Wax" + tag).get();
        click(shop, R.id.btn_js);
        assertEquals("结算商品数量不能为0", waitForToast());
        pick((ListView) shop.findViewById(R.id.listview_fenlei), "Cat" + tag);
        ListView goods = (ListView) shop.findViewById(R.id.listview_shangpin);
        View soap = row(goods, "Soap" + tag), wax = row(goods, "Wax" + tag);
        // The minus button stays hidden until the product has a count.
        assertEquals(View.INVISIBLE, soap.findViewById(R.id.iv_shopdec_jianshao).getVisibility());
        // Soap gets +2 and wax gets +1, −1, +1, which leaves 3 items costing 2 × 12.5 + 3 = 28.0.
        soap.findViewById(R.id.iv_shopdec_zengjia).performClick();
        soap.findViewById(R.id.iv_shopdec_zengjia).performClick();
        wax.findViewById(R.id.iv_shopdec_zengjia).performClick();
        wax.findViewById(R.id.iv_shopdec_jianshao).performClick();
        wax.findViewById(R.id.iv_shopdec_zengjia).performClick();
        assertEquals("3", text(shop, R.id.iv_shop_gwc_num));
        assertEquals("￥28.0", text(shop, R.id.iv_shop_total_price));
        click(shop, R.id.iv_shop_tj);
        // With goods in the cart, this key is refused with a toast.
        assertEquals("结算列表不能含有商品", waitForToast());
        screenshot(shop, "pay_shoplist");

        click(shop, R.id.btn_js);
        ListView cart = (ListView) shop.findViewById(R.id.listview_car);
        assertEquals(2, cart.getAdapter().getCount());
        // Wax had a count of 1, so its minus removes the row and leaves 2 × 12.5 = 25.0.
        row(cart, "Wax" + tag).findViewById(R.id.iv_shopdec_jianshao).performClick();
        assertEquals(1, cart.getAdapter().getCount());
        assertEquals("￥25.0", text(shop, R.id.iv_car_price));
        screenshot(shop, "pay_cart");
        click(shop, R.id.ll_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_ok).performClick();
        assertEquals("0", text(shop, R.id.iv_shop_gwc_num));
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.rl_car).getVisibility());

        row(goods, "Soap" + tag).findViewById(R.id.iv_shopdec_zengjia).performClick();
        ListView payTypes = checkout(shop);
        screenshot(shop, "pay_paytypes");
        // The list is read after the click, and pay type 0 must have made exactly one request, to
        // the card endpoint, before it settles.
        List<String> urls = urls(shop);
        payTypes.performItemClick(null, 0, 0);
        assertEquals("结算成功", waitForToast());
        assertEquals("[https://card.shopapp.example/app_com.php]", urls.toString());
        assertEquals("0", text(shop, R.id.iv_shop_gwc_num));
        row(goods, "Soap" + tag).findViewById(R.id.iv_shopdec_zengjia).performClick();
        checkout(shop).performItemClick(null, 1, 1);
        ShouKuanActivity keypad = next(shop, ShouKuanActivity.class);
        String order = keypad.getIntent().getStringExtra("goodsorder");
        assertTrue(order.startsWith("goods"));
        keys(keypad, "9");
        // Typing on the keypad cannot change a goods order: the amount stays at the cart total.
        assertEquals("￥12.5", text(keypad, R.id.tv_number));
        click(keypad, R.id.tv_number_alipay);
        assertEquals("http://pay.shop.example/pay/" + order, next(keypad, ShouKuanCodeActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void goodsListSurvivesGoodsAddedAndCategoriesDeletedWhileAway() throws Exception {
        login();
        catalogue("Keep" + tag, "Brush" + tag + "|2");
        String gone = catalogue("Gone" + tag, "Foam" + tag + "|4");
        ActivityController<L1_ShopList> away = shop("Brush" + tag, "Foam" + tag);
        L1_ShopList shop = away.get();
        ListView cats = (ListView) shop.findViewById(R.id.listview_fenlei);
        pick(cats, "Gone" + tag);
        // The category that will be deleted is the last in the list, and it is the one selected.
        assertEquals("Gone" + tag, category(cats, cats.getAdapter().getCount() - 1).getText().toString());

        // The screen is stopped while a product is added and the sync puts it into SQLite; on
        // resume the new product must be listed.
        away.pause().stop();
        products(gone, "Mop" + tag + "|6");
        sync("1", "select count(*) from shinn_shopdec where name = ?", "Mop" + tag);
        away.restart().start().resume();
        row((ListView) shop.findViewById(R.id.listview_shangpin), "Mop" + tag).findViewById(R.id.iv_shopdec_zengjia).performClick();
        checkout(shop).performItemClick(null, 0, 0);
        assertEquals("结算成功", waitForToast());

        away.pause().stop();
        post("http://api.shop.example", "com_catmanage", new String[] { "comname", "acttype", "catid", "session" }, "del", gone);
        // After the category is deleted and gone from SQLite, resuming must move the selection
        // highlight to the first category.
        sync("0", "select count(*) from shinn_shoptype where id = ?", gone);
        away.restart().start().resume();
        assertEquals(shop.getResources().getColor(R.color.shoplist_word_select_color), category(cats, 0).getCurrentTextColor());
    }

    @Test
    public void storedValueCheckoutChargesTheMemberPickedInTheSearch() throws Exception {
        login();
        // "139" plus 8 digits from 10000000 to 99999999 makes an 11-digit number.
        String phone = "139" + (10000000 + random.nextInt(89999999));
        post("http://api.shop.example", "com_adduser", new String[] { "comname", "mobile", "realname", "money", "carNumber", "session" },
                phone, enc("Card" + tag), "50", enc("A" + tag));
        catalogue("Card" + tag, "Wash" + tag + "|30");
        ActivityController<L1_ShopList> away = shop("Wash" + tag);
        L1_ShopList shop = away.get();
        pick((ListView) shop.findViewById(R.id.listview_fenlei), "Card" + tag);
        View wash = row((ListView) shop.findViewById(R.id.listview_shangpin), "Wash" + tag);
        wash.findViewById(R.id.iv_shopdec_zengjia).performClick();
        // Two washes at 30 make 60, more than the 50 stored on the card, so the first attempt is
        // refused.
        wash.findViewById(R.id.iv_shopdec_zengjia).performClick();
        ListView payTypes = checkout(shop);
        payTypes.performItemClick(null, 3, 3);
        Intent pickMember = nextIntent(shop);
        assertEquals("1", pickMember.getStringExtra("isShop"));
        // The shop screen is stopped while the member search runs in front of it, and resumed when
        // the search finishes.
        away.pause().stop();
        SearchVipListActivity search = start(pickMember, SearchVipListActivity.class);
        type(search, R.id.ev_keyword, phone);
        ((TextView) search.findViewById(R.id.ev_keyword)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        ListView members = listView(search);
        waitUntil("the member found", () -> members.getAdapter().getCount() == 3);
        screenshot(search, "pay_member_search");
        members.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());

        away.restart().start().resume();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("姓名：Card" + tag + "\n手机号：" + phone + "\n消费金额：60.0元", textIn(confirm, R.id.tv_menu_title));
        confirm.findViewById(R.id.btn_menu_ok).performClick();
        waitUntil("the refusal", () -> ShadowToast.showedToast("储值余额不足，当前余额50.00元"));
        ShadowToast.reset();
        // Taking one wash away leaves 30, which the balance covers; 50 − 30 leaves "20.00" on the
        // card.
        row((ListView) shop.findViewById(R.id.listview_car), "Wash" + tag).findViewById(R.id.iv_shopdec_jianshao).performClick();
        payTypes.performItemClick(null, 3, 3);
        confirm = ShadowDialog.getLatestDialog();
        assertTrue(textIn(confirm, R.id.tv_menu_title).endsWith("消费金额：30.0元"));
        confirm.findViewById(R.id.btn_menu_ok).performClick();
        assertEquals("结算成功", waitForToast());
        assertEquals("0", text(shop, R.id.iv_shop_gwc_num));
        assertEquals("20.00", post("http://api.shop.example", "com_memlist", new String[] { "comname", "page", "key", "session" }, "1", phone)
                .getJSONArray("com_memlist").getJSONObject(0).getString("kabaoMoney"));
    }

    @Test
    public void productRowOpensItsPage() throws Exception {
        login();
        catalogue("Page" + tag, "Polish" + tag + "|8");
        L1_ShopList shop = shop("Polish" + tag).get();
        pick((ListView) shop.findViewById(R.id.listview_fenlei), "Page" + tag);
        ((ListView) shop.findViewById(R.id.listview_shangpin)).performItemClick(null, 0, 0);
        L1_ShopDecActivity page = next(shop, L1_ShopDecActivity.class);
        assertEquals("商品详情", text(page, R.id.top_title));
        String html = shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadDataWithBaseURL().data;
        // The page HTML must contain the details text and the image path that products posted.
        assertTrue(html, html.contains("Polish" + tag + " details"));
        assertTrue(html, html.contains("http://storage.shopapp.example/uploads/"));
        screenshot(page, "pay_product");
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, waits for the home sync's minimum amounts and opens the keypad from the tile. */
    private static ShouKuanActivity keypad(int tile) {
        MainActivity home = login();
        // AppConfig.MONEY_ALIPAY is filled by the home sync; before that there is no minimum for
        // the keypad to enforce.
        waitUntil("the minimum amounts", () -> AppConfig.MONEY_ALIPAY > 0);
        click(home, tile);
        return next(home, ShouKuanActivity.class);
    }

    private static final int[] DIGITS = { R.id.tv_number_0, R.id.tv_number_1, R.id.tv_number_2, R.id.tv_number_3, R.id.tv_number_4,
            R.id.tv_number_5, R.id.tv_number_6, R.id.tv_number_7, R.id.tv_number_8, R.id.tv_number_9 };

    private static void keys(Activity keypad, String keys) {
        for (char c : keys.toCharArray()) {
            // Only digits and '.' are valid: any other character gives an index outside DIGITS and
            // throws.
            click(keypad, c == '.' ? R.id.tv_number_point : DIGITS[c - '0']);
        }
    }

    private static String qr(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Pixels become luminance, are binarized and then decoded as a QR code; a bitmap without a
        // readable code throws.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))))
                .getText();
    }

    private JSONObject newestNonMemberBill() throws Exception {
        JSONArray rows = post("http://api.shop.example", "com_nonmembill", new String[] { "comname", "page", "session" }, "1")
                .getJSONArray("com_nonmembill");
        // Takes the first row of page 1 as the newest, which relies on the server listing bills
        // newest first.
        return rows.getJSONObject(0);
    }

    /** A category with its products ("name|price"), posted as the goods screens post them; returns its id. */
    private String catalogue(String category, String... products) throws Exception {
        String cat = post("http://api.shop.example", "com_catmanage", new String[] { "comname", "acttype", "title", "session" }, "add",
                enc(category)).getJSONObject("com_catmanage").getString("id");
        products(cat, products);
        return cat;
    }

    private void products(String cat, String... products) throws Exception {
        for (String p : products) {
            // The "|" is escaped because split takes a regex. The name gives the title, the
            // picture path "/uploads/<name>.jpg" and the details "<name> details", which
            // productRowOpensItsPage looks for.
            String[] np = p.split("\\|");
            post("http://api.shop.example", "com_promanage_new", new String[] { "acttype", "comname", "title", "picurl", "price", "sort",
                    "cat", "details", "session" }, "add", enc(np[0]), "/uploads/" + np[0] + ".jpg", np[1], "1", cat, enc(np[0] + " details"));
        }
    }

    /** Opens the home screen again, whose sync brings the goods into SQLite, and its goods tile. */
    private ActivityController<L1_ShopList> shop(String... goods) {
        // One "?" per name, so two names give "?,?"; the home screen is reopened until the count
        // equals the number of names. At least one name is needed, since repeat(-1) throws.
        MainActivity home = sync("" + goods.length, "select count(*) from shinn_shopdec where name in (" + "?,".repeat(goods.length - 1)
                + "?)", goods);
        click(home, R.id.scan_layout);
        // Built from the intent the tile started, through a controller, so that tests can stop and
        // restart the screen.
        return Robolectric.buildActivity(L1_ShopList.class, nextIntent(home)).setup();
    }

    /** Opens the cart and its checkout; returns the list of pay types. */
    private static ListView checkout(L1_ShopList shop) {
        click(shop, R.id.btn_js);
        // The first button opens the cart and the second opens the list of pay types.
        click(shop, R.id.btn_js_enter);
        return (ListView) shop.findViewById(R.id.listview_js);
    }

    private static TextView category(ListView list, int i) {
        // Builds a fresh view for position i from the adapter, so the category need not be on
        // screen.
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_shoptype_name);
    }

    /** The shown row of a goods or cart list with that name. */
    private static View row(ListView list, String name) {
        // Only shown children are searched; a row scrolled out of view counts as missing and fails
        // with an AssertionError.
        idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_shopdec_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " among " + list.getChildCount());
    }
}
