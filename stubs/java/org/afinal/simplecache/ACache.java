/*
 * Stand-in for the ASimpleCache library's ACache (not served by any registry this build reaches):
 * the members the app calls, each value kept in a file of the app's cache folder.
 */
package org.afinal.simplecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

import android.content.Context;

public class ACache {

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	public synchronized void put(String key, String value) {
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key.hashCode() + ""));
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void put(String key, JSONObject value) {
		put(key, value.toString());
	}

	/** null when nothing is kept under key. */
	public synchronized String getAsString(String key) {
		File file = new File(dir, key.hashCode() + "");
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int n = 0;
			while (n < data.length) {
				n += in.read(data, n, data.length - n);
			}
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String s = getAsString(key);
			return s == null ? null : new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}
}
