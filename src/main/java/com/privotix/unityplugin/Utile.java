/*
 * Reads and writes strings in the app's private "MobaGamePreferences" store, and deletes files or
 * folders. The deletes log the outcome under the caller's tag and catch every Throwable rather
 * than throwing.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Utile {

	private static final String PREFERENCES_NAME = "MobaGamePreferences";

	public static String GetSharedPreferences(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void SetSharedPreferences(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns, and the
		// calling thread blocks meanwhile.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void tryDeleteFile(String tag, String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				// A failed delete is only logged as false.
				boolean deleted = file.delete();
				Log.d(tag, "tryDeleteFile: " + path + ", deleted: " + deleted);
			}
		} catch (Throwable t) {
			Log.e(tag, "tryDeleteFile: " + path + ", Throwable: " + t.toString());
		}
	}

	public static void tryDeleteDirectory(String tag, String path) {
		try {
			File dir = new File(path);
			if (dir.exists()) {
				// Deletes children before their folder. The per-file delete results inside are not
				// checked, so this log line appears even if some entries remain.
				DirectoryUtil.DeleteDirectory(dir);
				Log.d(tag, "tryDeleteDirectory: " + path);
			}
		} catch (Throwable t) {
			Log.e(tag, "tryDeleteDirectory: " + path + ", Throwable: " + t.toString());
		}
	}
}
