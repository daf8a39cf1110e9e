package com.cynorix.msdk.core.util;

import android.content.Context;
import android.util.Log;

public class BaseUtil {
	private static Context mContext = null;

	/**
	 * Set by the SDK's caller before anything reads the config through getContext().
	 */
	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static void MSDKLogD(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void MSDKLogE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
