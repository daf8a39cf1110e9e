package com.privotix.unityplugin;

import android.content.Context;

/**
 * Holds the application context for local notifications and the name of the notification the
 * game was launched from, for the game to read.
 */
public class PushNotification {

	private static final PushNotification sInstance = new PushNotification();

	private volatile Context mContext = null;
	private volatile String mLaunchNotification = "";

	private PushNotification() {
	}

	public static PushNotification getInstance() {
		return sInstance;
	}

	/** Keeps the application context of the given context. */
	public void init(Context context) {
		if (context == null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		mContext = appContext != null ? appContext : context;
	}

	/** The context kept by init, or null before it. */
	public Context getContext() {
		return mContext;
	}

	/** The "name" of the notification that was tapped to open the game. */
	public void setLaunchNotification(String name) {
		mLaunchNotification = name == null ? "" : name;
	}

	public String getLaunchNotification() {
		return mLaunchNotification;
	}
}
