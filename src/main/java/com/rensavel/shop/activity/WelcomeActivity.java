/*
 * Splash screen that fades its layout in over one second. It also makes sure the app's folders
 * exist on external storage and records the screen size in StaticValues. getInfo waits three
 * seconds in the background. It then opens LoginActivity when no session string is cached, or
 * MainActivity when one is.
 */
package com.rensavel.shop.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.template.Template;

import java.io.File;

import org.afinal.simplecache.ACache;

public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.activity_welcome,WelcomeActivity.class);
		Template.setActivityAnimIn(this);
		getInfo();
		RelativeLayout rl_parent = (RelativeLayout)findViewById(R.id.rl_parent);
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		anim.setDuration(1000);
		rl_parent.startAnimation(anim);
		// mkdir creates only one directory level, so the parent folder has to be made before the
		// voice subfolder below. The boolean results are ignored.
		File file = new File(Environment.getExternalStorageDirectory()+"/snlianshop/");
		if(!file.exists() || !file.isDirectory()){
			file.mkdir();
		}
		
		File file2 = new File(Environment.getExternalStorageDirectory()+"/snlianshop/voice/");
		if(!file2.exists() || !file2.isDirectory()){
			file2.mkdir();
		}
		// All three branches end up storing the raw pixel count. When density is exactly 1.0,
		// multiplying by it leaves the value unchanged: for example, 720 × 1.0 stores 720, the
		// same as the other two branches.
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.density > 1.0f) {
			StaticValues.screenW = dm.widthPixels;
		} else if (dm.density < 1.0f) {
			StaticValues.screenW = dm.widthPixels;
		} else {
			StaticValues.screenW = (int) (dm.widthPixels * dm.density);
		}
		if (dm.density > 1.0f) {
			StaticValues.screenH = dm.heightPixels;
		} else if (dm.density < 1.0f) {
			StaticValues.screenH = dm.heightPixels;
		} else {
			StaticValues.screenH = (int) (dm.heightPixels * dm.density);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Every key press is forwarded to Template.onKeyDown. Returning false reports the event as not
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Template.onKeyDown(this, keyCode, event);
		return false;
	}

	public void getInfo() {
		// doInBackground sleeps 3000 ms off the main thread. onPostExecute then runs on the main
		// thread, where it reads the cache and starts the next screen.
		AsyncTask as = new AsyncTask() {
			protected Object doInBackground(Object... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				String session = ACache.get(WelcomeActivity.this).getAsString("session");
				// TextUtils.isEmpty treats a missing cache entry (null) and an empty string the
				// same way, so both lead to the login screen.
				if(TextUtils.isEmpty(session)){
					Template.goToActivity(WelcomeActivity.this, LoginActivity.class);
				}else{
					Template.goToActivity(WelcomeActivity.this, MainActivity.class);
				}
			}
		};
		as.execute("");
	}
}
