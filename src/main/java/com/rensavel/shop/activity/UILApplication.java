/*
 * Sets the app up once at start. It initialises the image loader that BaseActivity fetches, and
 * registers lifecycle callbacks that keep a list of every activity created and not yet destroyed.
 * exit() uses that list to finish them all before killing the process. getDaoSession lazily opens
 * the greenDAO database "shop-db", a separate file from DatabaseHelper's, and hands every caller
 * the same session.
 */
package com.rensavel.shop.activity;

import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rensavel.shop.dao.DaoMaster;
import com.rensavel.shop.dao.DaoSession;

public class UILApplication extends Application {

	private DaoSession daoSession;
	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/** One session over the app's database. */
	public static synchronized DaoSession getDaoSession(Context context) {
		// The method is synchronized and static, so two callers cannot both find the session null
		// and open two of them. Any Context works, because the method goes through the application
		// context.
		UILApplication app = (UILApplication) context.getApplicationContext();
		if (app.daoSession == null) {
			DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(app, "shop-db", null);
			app.daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
		}
		return app.daoSession;
	}

	/** Finishes every open screen and ends the app. */
	public void exit() {
		// The loop runs over a copy, so removals made by onActivityDestroyed cannot disturb the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		Process.killProcess(Process.myPid());
	}
}
