/*
 * Robolectric tests of core helpers, with no screens involved. They check StatusModel's handling
 * of the cached session, bills stored through VipBillDao and read back with a paged query, a
 * member saved and reread through DBService with its notes, and the signed login request sent to
 * both API hosts. Each test runs against the Robolectric application's context, so ACache and the
 * database are the ones the app itself uses.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.rensavel.shop.activity.UILApplication;
import com.rensavel.shop.dao.VipBill;
import com.rensavel.shop.dao.VipBillDao;
import com.rensavel.shop.dao.VipExtraInfo;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.Tools;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusModelKeepsTheSessionAndDropsItWhenExpired() throws Exception {
        String session = "0123456789abcdef0123456789abcdef";
        // A reply with error code 0 and a 32-character session succeeds and caches the session.
        StatusModel sm = StatusModel.getStatusFromJson(new JSONObject("{\"error_code\":\"0\",\"session\":\"" + session + "\"}"), context);
        assertTrue(StatusModel.IfSucceed(sm));
        assertEquals(session, ACache.get(context).getAsString("session"));

        // A reply whose session is "short" is not a success and leaves the cached session
        // unchanged.
        sm = StatusModel.getStatusFromJson(new JSONObject("{\"error_code\":\"0\",\"session\":\"short\"}"), context);
        assertEquals(false, StatusModel.IfSucceed(sm));
        assertEquals(session, ACache.get(context).getAsString("session"));

        // Error code 1002 empties the cached session.
        StatusModel.getStatusFromJson(new JSONObject("{\"error_code\":\"1002\",\"error_desc\":\"x\"}"), context);
        assertEquals("", ACache.get(context).getAsString("session"));
    }

    @Test
    public void parsedBillsAreStoredAndReadBackWithTheScreensQuery() throws Exception {
        VipBillDao dao = UILApplication.getDaoSession(context).getVipBillDao();
        for (int i = 0; i < 3; i++) {
            // Three bills with ids 0 to 2 and money 10 to 12; the first two are on card K1, the
            // third on K2.
            VipBill bill = JsonParseUtils.parseVipBill(new JSONObject("{\"id\":\"" + i + "\",\"tradetype\":\"1\",\"money\":\"" + (10 + i)
                    + "\",\"Tdate\":\"2026-12-01\",\"Ttime\":\"10:00\"}"), context);
            bill.setShopid("demo");
            bill.setKahao(i < 2 ? "K1" : "K2");
            dao.insert(bill);
        }
        // Offset 1 and limit 10 over K1's two rows leave only the second, whose money is "11".
        List<VipBill> page = dao.queryRaw("where shopid=? and kahao=? limit ?,?", "demo", "K1", "1", "10");
        assertEquals(1, page.size());
        assertEquals("11", page.get(0).getMoney());
        assertEquals("2026-12-01", page.get(0).getTdate());
    }

    @Test
    public void memberWrittenThroughDbServiceReadsBackWithItsNotes() throws Exception {
        HashMap<String, List<VipExtraInfo>> notes = new HashMap<String, List<VipExtraInfo>>();
        // Besides returning the member, parseVipInfo fills notes, keyed by card number, from the
        // beizhu array.
        VipInfo vip = JsonParseUtils.parseVipInfo(new JSONObject("{\"kahao\":\"8001\",\"realname\":\"Li\",\"money\":\"50\",\"mobile\":\"13800000000\","
                + "\"kabaoMoney\":\"0\",\"carNumber\":\"A123\",\"id\":\"7\",\"beizhu\":[{\"cid\":\"3\",\"id\":\"9\",\"cname\":\"car\",\"beizhu\":\"blue\"}]}"),
                context, notes);
        DBService.getInstance(context).saveVipInfo(vip);
        VipInfo back = DBService.getInstance(context).queryVipInfo("where kahao=?", "8001").get(0);
        assertEquals("Li", back.getName());
        // getAllXiaoFei joins money, mobile, kabaoMoney and carNumber with underscores.
        assertEquals("50_13800000000_0_A123", back.getAllXiaoFei());
        assertEquals("blue", notes.get("8001").get(0).getContent());
    }

    private static JSONObject post(String host, String password) throws Exception {
        // The signature covers the account, the MD5 of the password and two empty fields, while
        // the request itself sends only sign and act.
        String sign = ParameterTools.getSign(new String[] { "comname", "password", "baiduuserid", "baiduchannelid" },
                new String[] { ShopTestBase.DEMO_ACCOUNT, Tools.MD5(password), "", "" });
        return new JSONObject(ShopTestBase.send(host, ParameterTools.getRequestParams(new String[] { "sign", "act" },
                new String[] { sign, "com_login" })));
    }

    @Test
    public void signedLoginReachesTheServerOverHttpAndHttps() throws Exception {
        // Each host must answer a correct login with a 32-character session and a non-empty
        // company id.
        for (String host : new String[] { "http://api.shop.example", "https://api.example" }) {
            JSONObject ok = post(host, ShopTestBase.DEMO_PASSWORD);
            assertEquals(32, ok.getJSONObject("status").getString("session").length());
            assertEquals(false, ok.getJSONObject("data").getString("companyid").isEmpty());
        }
        // A wrong password gives error code 7.
        JSONObject status = post("http://api.shop.example", "nope").getJSONObject("status");
        assertEquals("7", status.getString("error_code"));
        assertEquals("密码错误", status.getString("error_desc"));
    }
}
