package com.privotix.unityplugin;

import android.app.Activity;

public class ActivityInstanceManager {

	private static Activity mCurrentActivity = null;

	/**
	 * Each activity registers itself when it starts, so the path and asset helpers work from the
	 * one in front.
	 */
	public static void SetupEnvironment(Activity activity) {
		mCurrentActivity = activity;
	}

	public static Activity GetCurrentActivity() {
		return mCurrentActivity;
	}
}
