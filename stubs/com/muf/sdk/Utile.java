// Stand-in for the maker's SDK utilities (com.muf.sdk); that SDK is not part of this project.
package com.muf.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class Utile
{
	private static final String DEFAULT_TAG = "MUFSDK";

	// The intent extra that carries a tag between activities (see MobaGameMainActivity.SendTag2Activity).
	public static final String BUNDLE_TAG_KEY = "__BUNDLE_TAG__";

	private static boolean sDebug = false;

	public static boolean isDebug()
	{
		return sDebug;
	}

	public static void LogDebug(String msg)
	{
		Log.d(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void LogDebug(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void LogError(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	public static void LogWarn(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
	}

	public static boolean isAppInForeground(Context context, String packageName)
	{
		if (context == null || packageName == null)
		{
			return false;
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null)
		{
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null)
		{
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes)
		{
			if (packageName.equals(process.processName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}
		return false;
	}

	// False when the activity was launched again from the recent tasks list.
	public static boolean canRestart(Activity activity)
	{
		Intent intent = activity.getIntent();
		if (intent == null)
		{
			return true;
		}
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
	}

	public static int GetAndroidVersionCode()
	{
		return Build.VERSION.SDK_INT;
	}

	public static int GetBuddleTag(Activity activity)
	{
		Intent intent = activity.getIntent();
		if (intent == null)
		{
			return 0;
		}
		return intent.getIntExtra(BUNDLE_TAG_KEY, 0);
	}

	public static void ResetBuddleTag(Activity activity)
	{
		Intent intent = activity.getIntent();
		if (intent != null)
		{
			intent.removeExtra(BUNDLE_TAG_KEY);
		}
	}
}
