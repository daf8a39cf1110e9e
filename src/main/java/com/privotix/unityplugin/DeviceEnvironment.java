package com.privotix.unityplugin;

import android.app.Activity;

import java.io.File;

public class DeviceEnvironment {

	/**
	 * The current activity's external files folder, or its internal one when there is no external
	 * storage.
	 */
	public static String GetPersistentDataPath() {
		Activity activity = ActivityInstanceManager.GetCurrentActivity();
		File dir = activity.getExternalFilesDir(null);
		if (dir == null)
			dir = activity.getFilesDir();

		return dir.getAbsolutePath();
	}

	/**
	 * Ends with a slash: callers append "comlibs/..." and "_extractor_2019_" directly.
	 */
	public static String GetPersistentAssetsDataPath() {
		return GetPersistentDataPath() + "/dragon2019/assets/";
	}

	// Implemented by the game's engine library; callers catch their absence.
	public static native int NativeGetCPUArchitecture();

	public static native int NativeGetIL2CPPVersion();
}
