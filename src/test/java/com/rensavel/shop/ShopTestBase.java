package com.rensavel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rensavel.shop.activity.LoginActivity;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.util.DBService;

/** Runs the app's screens against the local server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShopTestBase {

    public static final String DEMO_ACCOUNT = "demo";
    public static final String DEMO_PASSWORD = "demo123";

    protected Context app;

    /** The app keeps state in statics, which outlive one test in the same sandbox. */
    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { AppConfig.class, StaticValues.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(null, "");
                } else if (t == boolean.class) {
                    f.set(null, f.getName().equals("first_load_nomember"));
                } else if (t == int.class) {
                    f.set(null, f.getName().equals("page_nomember") ? 1 : 0);
                } else if (t == float.class) {
                    f.set(null, 0f);
                } else if (List.class.isAssignableFrom(t)) {
                    ((List<?>) f.get(null)).clear();
                }
            }
        }
        Field instance = DBService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Template.context = null;
    }

    /** Runs the main looper for ms milliseconds of real time, so network replies get handled. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    public static <T extends Activity> T start(Intent intent, Class<T> cls) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until from opens a screen, checks that it is cls, and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextIntent(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(intent, cls);
    }

    public static Intent nextIntent(Activity from) {
        Intent[] found = new Intent[1];
        waitUntil("a screen opened by " + from.getClass().getSimpleName(),
                () -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        return found[0];
    }

    public static String waitForToast() {
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs the demo shop in through the login screen and returns the home screen it opens. */
    public static MainActivity login() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edite_account, DEMO_ACCOUNT);
        type(login, R.id.edite_password, DEMO_PASSWORD);
        click(login, R.id.login_btn);
        return next(login, MainActivity.class);
    }

    /** Saves what the activity's window shows as target/screens/name.png. */
    public static void screenshot(Activity a, String name) {
        idle(100);
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
