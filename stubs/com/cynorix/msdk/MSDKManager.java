// Stand-in for the MSDK's session service; that part of the SDK is not in this project.
package com.cynorix.msdk;

import android.util.Log;

public class MSDKManager
{
	private static final String TAG = "MSDKManager";

	private static MSDKManager sInstance = null;

	// The last value given to onApplicationPause.
	public boolean paused = false;

	public static synchronized MSDKManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new MSDKManager();
		}
		return sInstance;
	}

	public void onApplicationPause(boolean pause)
	{
		paused = pause;
		Log.d(TAG, "onApplicationPause: " + pause);
	}
}
