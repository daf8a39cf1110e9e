// Stand-in for the maker's device information collector (com.muf.sdk); that SDK is not part of
// this project.
package com.muf.sdk;

import android.app.Activity;
import android.content.Context;

public class DeviceInformation
{
	private static Context sContext = null;
	private static Activity sActivity = null;

	public static void Init(Context context, Activity activity)
	{
		sContext = context;
		sActivity = activity;
	}
}
