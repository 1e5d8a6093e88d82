package com.rensavel.shop;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import com.rensavel.shop.activity.WelcomeActivity;

/** Starts the app as its launcher does and saves the screen the splash leads to: mvn test -Dtest=StartApp */
public class StartApp extends ShopTestBase {

    @Test
    public void run() throws Exception {
        Activity splash = start(WelcomeActivity.class);
        screenshot(splash, "welcome");
        Intent intent = nextIntent(splash);
        Activity screen = start(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
        idle(2000);
        screenshot(screen, "start");
        System.out.println("started " + screen.getClass().getSimpleName() + "; screenshot target/screens/start.png");
    }
}
