/*
 * Drives the splash and login screens through the ShopTestBase helpers on the shared app context.
 * The splash picks its next screen by whether a session is cached. Logging in with the demo
 * account stores the account, a 32-character session and a company id. An empty login form is
 * rejected with the no-account message before a wrong password gets its own toast.
 */
package com.rensavel.shop;

import static org.junit.Assert.assertEquals;

import org.afinal.simplecache.ACache;
import org.junit.Test;

import com.rensavel.shop.activity.LoginActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.WelcomeActivity;
import com.rensavel.shop.util.Tools;

public class StartTest extends ShopTestBase {

    @Test
    public void splashOpensLoginWithoutSessionAndHomeWithOne() {
        next(start(WelcomeActivity.class), LoginActivity.class);
        // Caching a 32-character value under "session" in ACache makes the second splash start
        // route to MainActivity instead of LoginActivity.
        ACache.get(app).put("session", "0123456789abcdef0123456789abcdef");
        next(start(WelcomeActivity.class), MainActivity.class);
    }

    @Test
    public void demoShopLogsIn() {
        login();
        assertEquals(DEMO_ACCOUNT, Tools.getValue(app, "account"));
        assertEquals(32, Tools.getValue(app, "session").length());
        // Tools.getSession has to return the same value that is stored under the "session" key.
        assertEquals(Tools.getValue(app, "session"), Tools.getSession(app));
        assertEquals(false, Tools.getValue(app, "companyid").isEmpty());
    }

    @Test
    public void loginChecksTheFormThenTheServer() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_btn);
        assertEquals(app.getString(R.string.exception_no_account), waitForToast());
        type(login, R.id.edite_account, DEMO_ACCOUNT);
        type(login, R.id.edite_password, "wrongpass");
        click(login, R.id.login_btn);
        assertEquals("密码错误", waitForToast());
    }
}
