/*
 * Checks whether a file exists in the APK's assets, using an AssetManager that SetAssetManager
 * must supply first.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.InputStream;

public class FileUtile {

	private static AssetManager mAssetManager = null;

	public static void SetAssetManager(AssetManager assetManager) {
		mAssetManager = assetManager;
	}

	/**
	 * True when the APK holds the asset file at assetPath.
	 */
	public static boolean IsFileExist(String assetPath) {
		// Any failure counts as absent, including having no manager set yet.
		try {
			InputStream inputStream = mAssetManager.open(assetPath);
			inputStream.close();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
