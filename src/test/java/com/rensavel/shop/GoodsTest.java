/*
 * Drives the goods screens under Robolectric against the shop's test server: categories, the
 * products of one category, and the form that adds or edits a product. Each test logs in, moves
 * between screens by tapping views and following the next started intent, then checks toasts, list
 * rows and the local SQLite tables. To prove that a change reached the server, a test alters the
 * local row with sql and waits for the home sync to put it back or take it away. Names carry a
 * random tag so runs that share the server don't collide. Pictures come from a faked gallery
 * result, and the saved file is compared byte for byte with what the storage host serves.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavel.shop.activity.AddProductActivity;
import com.rensavel.shop.activity.L1_ShopList;
import com.rensavel.shop.activity.L1_ShopTypeListActivity;
import com.rensavel.shop.activity.L1_ShopType_DecListActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.util.Tools;

public class GoodsTest extends ShopTestBase {

    /**
     * A random number from 0 to 999999 appended to every name this test creates, so rows from
     * earlier runs on the same server are not matched.
     */
    private final String tag = "" + random.nextInt(1000000);

    /** Job 30. Each change also reaches a device that missed it, through the home screen's sync. */
    @Test
    public void categoriesAreAddedRenamedAndDeleted() throws Exception {
        L1_ShopList shop = shopList();
        click(shop, R.id.iv_shop_gl);
        L1_ShopTypeListActivity types = next(shop, L1_ShopTypeListActivity.class);
        assertEquals("添加分类", text(types, R.id.iv_shop_type_tj));
        ListView list = (ListView) types.findViewById(R.id.listview_type);
        // The built-in 未分类 row hides its edit icon, so the default category cannot be renamed from
        // this list.
        assertEquals(View.INVISIBLE, rowView(list, "未分类").findViewById(R.id.iv_shoptype_edit).getVisibility());

        click(types, R.id.iv_shop_type_tj);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("添加分类名称", textIn(d, R.id.tv_menu_title));
        // nameCategory first submits an empty name and expects the refusal toast, so every
        // category created here also checks that rule.
        nameCategory(d, "Cat" + tag);
        assertEquals("添加成功", waitForToast());
        assertFalse(d.isShowing());
        // A new category starts with no products, and its row counts them as 共0件商品.
        assertEquals("共0件商品", textIn(rowView(list, "Cat" + tag), R.id.tv_shoptype_num));
        screenshot(types, "goods_types");
        // The server id is kept so that later checks can find the row after the list has renamed
        // or removed it.
        String id = one("select id from shinn_shoptype where name = ?", "Cat" + tag);

        rowView(list, "Cat" + tag).findViewById(R.id.iv_shoptype_edit).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("Cat" + tag, textIn(d, R.id.et_menu_dec));
        nameCategory(d, "Kat " + tag);
        assertEquals("修改成功", waitForToast());
        assertEquals("共0件商品", textIn(rowView(list, "Kat " + tag), R.id.tv_shoptype_num));
        // Removing the local row and then syncing shows where the rename lives: the sync can only
        // bring back the name Kat from the server.
        sql("delete from shinn_shoptype where id = ?", id);
        sync("Kat " + tag, "select name from shinn_shoptype where id = ?", id);

        // The opposite check: after the delete, a row put back by hand must be removed again by
        // the next sync, which shows the server no longer has it.
        delete(rowView(list, "Kat " + tag), R.id.iv_shoptype_delete, "确定要删除该分类吗？");
        assertEquals("0", one("select count(*) from shinn_shoptype where id = ?", id));
        sql("insert into shinn_shoptype (id, name, sort) values (?, ?, 1)", id, "Kat " + tag);
        sync("0", "select count(*) from shinn_shoptype where id = ?", id);
        click(types, R.id.iv_back);
        assertTrue(types.isFinishing());
    }

    /** Job 31, and a product's edit from its row, which keeps its picture. */
    @Test
    public void categoryListsItsProductsWhichAreEditedAndDeleted() throws Exception {
        L1_ShopList shop = shopList();
        // The server is given values only for the names other than comname and session, here
        // acttype add and the encoded title. The reply's com_catmanage.id is the new category id.
        String cat = post("http://api.shop.example", "com_catmanage", new String[] { "comname", "acttype", "title", "session" }, "add",
                enc("Shelf" + tag)).getJSONObject("com_catmanage").getString("id");
        for (String p : new String[] { "Soap|12.5|2", "Wax|3|1" }) {
            // The pipe is escaped because split takes a regex, so "Soap|12.5|2" gives the name
            // Soap, the price 12.5 and the sort 2.
            String[] f = p.split("\\|");
            post("http://api.shop.example", "com_promanage_new", new String[] { "acttype", "comname", "title", "picurl", "price", "sort",
                    "cat", "details", "session" }, "add", enc(f[0] + tag), "/uploads/" + f[0] + ".jpg", f[1], f[2], cat, enc(f[0] + " details"));
        }
        // The list screen reads local tables, so the test waits until the sync has stored both
        // products under the new category.
        sync("2", "select count(*) from shinn_shopdec where cate = ?", cat);
        click(shop, R.id.iv_shop_gl);
        L1_ShopTypeListActivity types = next(shop, L1_ShopTypeListActivity.class);
        ListView list = (ListView) types.findViewById(R.id.listview_type);
        assertEquals("共2件商品", textIn(rowView(list, "Shelf" + tag), R.id.tv_shoptype_num));
        pick(list, "Shelf" + tag);
        // A controller is kept here, not just the activity, so that pause and resume can later
        // make the screen reload its rows after an edit.
        ActivityController<L1_ShopType_DecListActivity> away = Robolectric.buildActivity(L1_ShopType_DecListActivity.class, nextIntent(types)).setup();
        L1_ShopType_DecListActivity goods = away.get();
        ListView rows = (ListView) goods.findViewById(R.id.listview_dec);
        assertEquals("添加商品", text(goods, R.id.iv_shop_type_tj));
        // Soap, posted with sort 2, is expected above Wax, posted with sort 1.
        assertEquals(0, position(rows, "Soap" + tag));
        assertEquals("￥12.5/份", textIn(rowView(rows, "Soap" + tag), R.id.tv_shopdec_price));
        assertEquals("总销量0", textIn(rowView(rows, "Soap" + tag), R.id.tv_shopdec_num));
        screenshot(goods, "goods_products");
        click(goods, R.id.iv_shop_type_tj);
        // 添加 on a category's goods screen opens the form with that category already selected.
        assertEquals("Shelf" + tag, text(next(goods, AddProductActivity.class), R.id.btn_addproduct_type_select));

        // Tapping the first row, which is Soap, opens the same form in edit mode with the saved
        // details filled in.
        rows.performItemClick(null, 0, 0);
        AddProductActivity edit = next(goods, AddProductActivity.class);
        assertEquals("修改商品", text(edit, R.id.top_title));
        assertEquals("Soap details", text(edit, R.id.addproduct_inputdec));
        type(edit, R.id.addproduct_inputprice, "11");
        click(edit, R.id.tv_finishzhanshi);
        assertEquals("修改成功", waitForToast());
        assertTrue(edit.isFinishing());
        // The edit form has finished, so cycling the goods screen through pause and resume reloads
        // it, and the new price appears.
        away.pause().resume();
        assertEquals("￥11/份", textIn(rowView(rows, "Soap" + tag), R.id.tv_shopdec_price));
        String soap = one("select id from shinn_shopdec where name = ?", "Soap" + tag);
        sql("delete from shinn_shopdec where id = ?", soap);
        // SQL || joins the price and the picture url, so the restored row reads "11
        // /uploads/Soap.jpg". The edit was saved on the server and the picture from the row was
        // kept.
        sync("11 /uploads/Soap.jpg", "select price || ' ' || url from shinn_shopdec where id = ?", soap);

        String wax = one("select id from shinn_shopdec where name = ?", "Wax" + tag);
        delete(rowView(rows, "Wax" + tag), R.id.iv_shopdec_delete, "确定要删除该商品吗？");
        // Only Soap is left in the adapter after the confirmed delete.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("0", one("select count(*) from shinn_shopdec where id = ?", wax));
        // Wax is put back locally with price '3'. The next sync must drop it, which shows the
        // server deleted it.
        sql("insert into shinn_shopdec (id, name, price, cate) values (?, ?, '3', ?)", wax, "Wax" + tag, cat);
        sync("0", "select count(*) from shinn_shopdec where id = ?", wax);
        click(goods, R.id.iv_back);
        assertTrue(goods.isFinishing());
    }

    /** Job 32: from the goods screen's 添加, a new product with a gallery picture and a new category, then edited. */
    @Test
    public void productIsAddedWithAPictureThenEditedAndSold() throws Exception {
        L1_ShopList shop = shopList();
        click(shop, R.id.iv_shop_tj);
        AddProductActivity add = next(shop, AddProductActivity.class);
        // Collects the request urls the form sends, so they can be checked once the product is
        // saved.
        List<String> urls = urls(add);
        assertEquals("添加商品", text(add, R.id.top_title));
        assertEquals("选择分类", text(add, R.id.btn_addproduct_type_select));
        // The picture is checked first, so before a picture is picked the form stops at that
        // toast.
        click(add, R.id.tv_finishzhanshi);
        assertEquals("商品图片不能为空", waitForToast());
        File first = pickFromGallery(add);
        // Each row holds the toast expected on save and, if present, a field id and a value to
        // type first. After the picture, save asks for the title. Typing Brush then asks for the
        // price, typing 12.345 asks for the details, and typing Soft asks for the category.
        String[][] fields = { { "商品标题不能为空" }, { "商品价格不能为空", "" + R.id.addproduct_inputname, "Brush" + tag },
                { "商品详情不能为空", "" + R.id.addproduct_inputprice, "12.345" }, { "商品类型不能为空", "" + R.id.addproduct_inputdec, "Soft" } };
        for (String[] f : fields) {
            if (f.length > 1) {
                type(add, Integer.parseInt(f[1]), f[2]);
            }
            click(add, R.id.tv_finishzhanshi);
            assertEquals(f[0], waitForToast());
        }
        // The price field holds 12.345 as 12.34, two decimals.
        assertEquals("12.34", text(add, R.id.addproduct_inputprice));

        // A category can be created from inside the form. It then shows up in the form's own
        // category list.
        click(add, R.id.btn_addproduct_type_add);
        Dialog d = ShadowDialog.getLatestDialog();
        nameCategory(d, "Tools" + tag);
        assertEquals("添加成功", waitForToast());
        click(add, R.id.btn_addproduct_type_select);
        ListView cats = (ListView) add.findViewById(R.id.listview_type);
        screenshot(add, "goods_add_category");
        pick(cats, "Tools" + tag);
        assertEquals("Tools" + tag, text(add, R.id.btn_addproduct_type_select));
        // Picking a category closes the rl_type panel that held the list.
        assertEquals(View.INVISIBLE, add.findViewById(R.id.rl_type).getVisibility());
        screenshot(add, "goods_add");
        click(add, R.id.tv_finishzhanshi);
        assertEquals("添加成功", waitForToast());
        assertTrue(add.isFinishing());
        // the category, the picture and the product go over https
        assertEquals(Collections.nCopies(3, "https://api.shop.example/app_com.php"), urls);
        // The product's stored url, joined to the storage host, must serve exactly the bytes of
        // the file the form saved.
        String id = one("select id from shinn_shopdec where name = ?", "Brush" + tag), url = one("select url from shinn_shopdec where id = ?", id);
        // The upload file is read here, before the next pick, because pickFromGallery returns the
        // same uploadtmp.jpg path each time.
        assertArrayEquals(Files.readAllBytes(first.toPath()), fetch("http://storage.shop.example" + url));

        click(shop, R.id.iv_shop_gl);
        L1_ShopTypeListActivity types = next(shop, L1_ShopTypeListActivity.class);
        ListView list = (ListView) types.findViewById(R.id.listview_type);
        pick(list, "Tools" + tag);
        L1_ShopType_DecListActivity goods = next(types, L1_ShopType_DecListActivity.class);
        ((ListView) goods.findViewById(R.id.listview_dec)).performItemClick(null, 0, 0);
        AddProductActivity edit = next(goods, AddProductActivity.class);
        assertEquals("12.34", text(edit, R.id.addproduct_inputprice));
        screenshot(edit, "goods_edit");
        // Closing the picture asks for confirmation. After ok the add icon is visible again, and
        // the picture check on save applies once more.
        click(edit, R.id.addproduct_close);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_ok).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.addproduct_icon).getVisibility());
        click(edit, R.id.tv_finishzhanshi);
        assertEquals("商品图片不能为空", waitForToast());
        File second = pickFromGallery(edit);
        type(edit, R.id.addproduct_inputprice, "8.5");
        click(edit, R.id.tv_finishzhanshi);
        assertEquals("修改成功", waitForToast());
        String newUrl = one("select url from shinn_shopdec where id = ?", id);
        // A new picture gets a new url instead of overwriting the old one.
        assertNotEquals(url, newUrl);
        assertArrayEquals(Files.readAllBytes(second.toPath()), fetch("http://storage.shopapp.example" + newUrl));

        sql("delete from shinn_shopdec where id = ?", id);
        // sync returns the home screen it ran on. That screen is used to reach the sale screen and
        // check that it shows the synced price.
        MainActivity home = sync("8.5", "select price from shinn_shopdec where id = ?", id);
        click(home, R.id.scan_layout);
        shop = next(home, L1_ShopList.class);
        ListView fenlei = (ListView) shop.findViewById(R.id.listview_fenlei);
        // On the sale screen, picking a category in listview_fenlei fills listview_shangpin with
        // that category's products.
        pick(fenlei, "Tools" + tag);
        ListView shown = (ListView) shop.findViewById(R.id.listview_shangpin);
        assertEquals("￥8.5/份", textIn(rowView(shown, "Brush" + tag), R.id.tv_shopdec_price));
    }

    /** A save the server refuses (its category was deleted on another device) keeps the form and stores nothing. */
    @Test
    public void refusedSaveKeepsTheForm() throws Exception {
        L1_ShopList shop = shopList();
        click(shop, R.id.iv_shop_tj);
        AddProductActivity add = next(shop, AddProductActivity.class);
        click(add, R.id.btn_addproduct_type_add);
        // ok sends the name directly, without the empty-name check that nameCategory makes first.
        ok(ShadowDialog.getLatestDialog(), "Gone" + tag);
        assertEquals("添加成功", waitForToast());
        click(add, R.id.btn_addproduct_type_select);
        ListView cats = (ListView) add.findViewById(R.id.listview_type);
        pick(cats, "Gone" + tag);
        pickFromGallery(add);
        type(add, R.id.addproduct_inputname, "Lost" + tag);
        type(add, R.id.addproduct_inputprice, "5");
        type(add, R.id.addproduct_inputdec, "Gone");
        // The category is deleted on the server while the form still has it selected, so the save
        // that follows refers to a category that no longer exists.
        post("http://api.shop.example", "com_catmanage", new String[] { "comname", "acttype", "catid", "session" }, "del",
                one("select id from shinn_shoptype where name = ?", "Gone" + tag));
        click(add, R.id.tv_finishzhanshi);
        // The save fails with both 添加失败,请稍后重新尝试 and the server's 分类不存在. The form stays open and no
        // local product row is written.
        waitUntil("the refusal", () -> ShadowToast.showedToast("添加失败,请稍后重新尝试"));
        assertTrue(ShadowToast.showedToast("分类不存在"));
        assertFalse(add.isFinishing());
        assertEquals("0", one("select count(*) from shinn_shopdec where name = ?", "Lost" + tag));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, waits for the home sync and opens the goods screen from its tile 收账. */
    private static L1_ShopList shopList() {
        MainActivity home = login();
        // prolist_time is written by the home sync, so an empty value means the sync has not
        // finished yet.
        waitUntil("the home sync", () -> !Tools.getValue(home, "prolist_time").isEmpty());
        click(home, R.id.scan_layout);
        return next(home, L1_ShopList.class);
    }

    /**
     * Opens the photo menu, chooses 选择本地图片 and hands back what the gallery returns for a crop with
     * return-data: the 300x300 picture in the extra "data". Returns the file the screen saved it to.
     */
    private File pickFromGallery(AddProductActivity a) throws Exception {
        click(a, R.id.addproduct_icon);
        chooseFromMenu(1);
        // Robolectric records the pick request instead of starting a gallery. The test checks that
        // it is a GET_CONTENT request for images.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The red channel is random, so two picks in one test are unlikely to give the same bytes.
        // Without that, the new url's file could not be told apart from the old one.
        picture.eraseColor(Color.rgb(random.nextInt(256), 90, 160));
        // Delivering RESULT_OK with a Bitmap under "data" runs the form's result handler. That
        // shows the picture, shows the close icon and hides the add icon.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals(View.VISIBLE, a.findViewById(R.id.addproduct_src).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.addproduct_close).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.addproduct_icon).getVisibility());
        return new File(AddProductActivity.PHOTO_DIR, "uploadtmp.jpg");
    }

    /**
     * Types text into the dialog's field and presses its ok button, with no check of the outcome.
     */
    private static void ok(Dialog d, String text) {
        ((TextView) d.findViewById(R.id.et_menu_dec)).setText(text);
        d.findViewById(R.id.btn_menu_ok).performClick();
    }

    /** Submits the category name dialog empty, which it refuses, then with name. */
    private static void nameCategory(Dialog d, String name) {
        ok(d, "");
        assertEquals("分类名称不能为空", waitForToast());
        ok(d, name);
    }

    /** Taps the row's delete icon and confirms the dialog's question; the screen says it deleted. */
    private static void delete(View row, int icon, String question) {
        row.findViewById(icon).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(question, textIn(d, R.id.tv_menu_title));
        d.findViewById(R.id.btn_menu_ok).performClick();
        assertEquals("删除成功", waitForToast());
    }

    private static View rowView(ListView list, String name) {
        // Builds the row afresh from the adapter with no recycled view, so it reflects the
        // adapter's current data and its click listeners. The views on screen are not used.
        return list.getAdapter().getView(position(list, name), null, list);
    }

    private void sql(String sql, Object... args) {
        // Opens the app's own DatabaseHelper so that rows can be changed without the app knowing,
        // and closes the database after each statement.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }
}
