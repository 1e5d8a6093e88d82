/*
 * Static helpers shared by screens: string settings in the private "shop" SharedPreferences file,
 * values from the ACache disk cache, toasts and logging, and MD5 hashing. It also covers network
 * and keyboard checks, member level badges, voice clip playback and download, and image saving
 * under the snlianshop folder on external storage. The only state kept between calls is the two
 * badge tables.
 */
package com.rensavel.shop.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

import org.afinal.simplecache.ACache;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensavel.shop.R;

public class Tools {

	private static final String TAG = "shop";
	private static final String PREFS = "shop";

	/**
	 * The index is the member level, 0 through 7; getLevelResourceID clamps into this range.
	 */
	private static final int[] LEVEL_VIP = { R.drawable.v0, R.drawable.v1, R.drawable.v2,
			R.drawable.v3, R.drawable.v4, R.drawable.v5, R.drawable.v6, R.drawable.v7 };
	private static final int[] LEVEL_NORMAL = { R.drawable.n0, R.drawable.n1, R.drawable.n2,
			R.drawable.n3, R.drawable.n4, R.drawable.n5, R.drawable.n6, R.drawable.n7 };

	public static String getValue(Context context, String key) {
		// An absent key reads as "", never null.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setValue(Context context, String key, String value) {
		// commit writes synchronously and blocks until the file is saved.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The session StatusModel keeps from the server's replies. */
	public static String getSession(Context context) {
		String session = ACache.get(context).getAsString("session");
		// An absent cache entry reads as "".
		return session == null ? "" : session;
	}

	public static JSONObject getJsonObj(Context context, String key) {
		return ACache.get(context).getAsJSONObject(key);
	}

	public static void toastStr(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public static void log(String str) {
		Log.d(TAG, "" + str);
	}

	public static String MD5(String str) {
		try {
			// The 16-byte digest becomes 32 lowercase hex digits; b & 0xff gives the unsigned
			// value 0 to 255, so each byte prints as exactly two digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean NetIsLive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 11 dp at density 1.5 is
		// 16.5, plus 0.5 gives 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The badge of a member's level: vip badges for usertype "1", else the normal ones; "" is level 0. */
	public static int getLevelResourceID(String usertype, String level) {
		int[] ids = "1".equals(usertype) ? LEVEL_VIP : LEVEL_NORMAL;
		int i = 0;
		try {
			// A null, blank or non-numeric level falls through the catch to 0, so "" gives the n0
			// or v0 badge.
			i = Integer.parseInt(level.trim());
		} catch (Exception e) {
			i = 0;
		}
		// Out-of-range levels are clamped: "9" gives index 7 and "-2" gives index 0.
		return ids[Math.max(0, Math.min(ids.length - 1, i))];
	}

	/** Plays the clip from its start; when it ends the icon is voice3 again. */
	public static void playSound(MediaPlayer mMediaPlayer, String path, final AnimationDrawable ad,
			final ImageView iv) {
		try {
			// reset returns the player to its idle state, which setDataSource requires, so one
			// player can be reused clip after clip.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (ad != null) {
						ad.stop();
					}
					iv.clearAnimation();
					iv.setImageResource(R.drawable.voice3);
				}
			});
			// prepare blocks the calling thread until the source is ready; any failure here or
			// above is only printed, and nothing plays.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopPlaySound(MediaPlayer mMediaPlayer) {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	public static void call(String number, Context context) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		// Lets a context that is not an Activity start the call screen, which needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Saves the clip at url as snlianshop/voice/MD5(path).amr, path being url without its host. */
	public static boolean downloadFileMethod(String url) {
		// The regex strips the scheme and host, so the same path on http or https, or on another
		// host, maps to the same file name.
		String path = url.replaceFirst("^https?://[^/]+", "");
		File file = new File(Environment.getExternalStorageDirectory() + "/snlianshop/voice/" + MD5(path) + ".amr");
		try {
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download leaves no partial file behind.
			file.delete();
			return false;
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/snlianshop/");
		dir.mkdirs();
		try {
			// An existing file with the same name is overwritten.
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			// JPEG at quality 90; any transparency in the bitmap is lost.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void closeKeyBoard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused there is no window token to hide the keyboard from, so nothing
		// happens.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
