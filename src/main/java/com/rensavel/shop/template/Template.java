package com.rensavel.shop.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.rensavel.shop.AppConfig;
import com.rensavel.shop.R;
import com.rensavel.shop.activity.IMService;
import com.rensavel.shop.activity.MainActivity;
import com.rensavel.shop.activity.UILApplication;
import com.rensavel.shop.util.Tools;
import com.umeng.socialize.controller.UMServiceFactory;

import org.afinal.simplecache.ACache;

/** What every screen does the same way. */
public class Template {

	/** The home screen while it is shown (MainActivity.onResume). */
	public static Context context;

	/**
	 * Gets what IMService reads from the push socket: something is new, so the home screen, when
	 * it is the current one, asks com_newdata again (as its onResume does).
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Tools.log("push: " + msg.obj);
			if (context instanceof MainActivity) {
				((MainActivity) context).getVersionAndNew();
			}
		}
	};

	/** The third argument names the screen only; it changes nothing. */
	public static void initMe(Activity activity, int layoutResId, Class<?> cls) {
		activity.setContentView(layoutResId);
	}

	public static void setActivityAnimIn(Activity activity) {
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/** Opens cls on top of activity, which stays open. */
	public static void goToActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		setActivityAnimIn(activity);
	}

	/** Back on a root screen (welcome, login, home) ends the app. */
	public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((UILApplication) activity.getApplication()).exit();
			return true;
		}
		return false;
	}

	/** Forgets the session (prefs and cache) and stops the push service. */
	public static void logout(Context context) {
		Tools.setValue(context, "session", "");
		ACache.get(context).put("session", "");
		context.stopService(new Intent(context, IMService.class));
		AppConfig.service_connect = false;
	}

	/** from names the screen that shares; the text carries the link. */
	public static void shareMe(Activity activity, String title, String content, String url, String from) {
		UMServiceFactory.getUMSocialService("com.umeng.share").openShare(activity, title, content + " " + url);
	}

	/** A copy of bitmap with corners of radius pixels; a radius of half the side or more gives a circle. */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
