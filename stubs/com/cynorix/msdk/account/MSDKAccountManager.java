// Stand-in for the MSDK's sign-in service; that part of the SDK is not in this project.
package com.cynorix.msdk.account;

import android.content.Intent;
import android.util.Log;

public class MSDKAccountManager
{
	private static final String TAG = "MSDKAccountManager";

	private static MSDKAccountManager sInstance = null;

	public static synchronized MSDKAccountManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new MSDKAccountManager();
		}
		return sInstance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
	}
}
