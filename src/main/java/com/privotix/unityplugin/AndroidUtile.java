package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

public class AndroidUtile {

	private static final String TAG = "AndroidUtile";

	public static String GPMGameActivity = null;
	public static boolean GPMIsGameProcess = false;

	/**
	 * The performance monitor's SDK is not part of this project: the first call records the game
	 * activity and the process kind, and later calls are ignored.
	 */
	public static void initGPM(Application application, String gameActivity, boolean isGameProcess) {
		if (GPMGameActivity != null)
			return;

		GPMGameActivity = gameActivity;
		GPMIsGameProcess = isGameProcess;
		Log.d(TAG, "initGPM, gameActivity: " + gameActivity + ", isGameProcess: " + isGameProcess);
	}

	/**
	 * From API 28 a WebView data folder can serve one process only, so a process other than the
	 * main one gets its own suffix.
	 */
	public static void webviewSetPath(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return;

		try {
			String processName = Application.getProcessName();
			if (processName != null && !processName.equals(activity.getPackageName()))
				WebView.setDataDirectorySuffix(processName);
		} catch (Throwable t) {
			Log.e(TAG, "webviewSetPath, Throwable: " + t.toString());
		}
	}
}
