package com.privotix.unityplugin;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds files to the app's APK assets for one test: they are zipped into an asset-only APK that
 * the app's AssetManager takes up, as the game's Unity build would ship them.
 */
public class TestAssets {

	public static void add(Map<String, byte[]> assets) throws Exception {
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
				out.putNextEntry(new ZipEntry("assets/" + asset.getKey()));
				out.write(asset.getValue());
				out.closeEntry();
			}
		}
		android.content.res.AssetManager.class.getMethod("addAssetPath", String.class)
				.invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getAbsolutePath());
	}
}
