package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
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

			try (InputStream in = assetManager.open(asset);
				 OutputStream out = new FileOutputStream(new File(dir, destName))) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
			}
			return true;
		} catch (Throwable t) {
			Log.e("Utils", "CopyAsset " + asset + " failed: " + t.toString());
			return false;
		}
	}
}
