package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies the APK asset to destDir/destName, creating destDir. False on any failure, a missing
	 * asset or a full disk alike.
	 */
	public static boolean CopyAsset(AssetManager assetManager, String asset, String destDir, String destName) {
		try {
			File dir = new File(destDir);
			if (!dir.exists())
				dir.mkdirs();

			CopyStream(assetManager.open(asset), new File(dir, destName));
			return true;
		} catch (Throwable t) {
			Log.e("Utils", "CopyAsset " + asset + " failed: " + t.toString());
			return false;
		}
	}

	/**
	 * Writes all of in to the file and closes both.
	 */
	public static void CopyStream(InputStream in, File to) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = input.read(buffer)) != -1)
				out.write(buffer, 0, len);
		}
	}
}
