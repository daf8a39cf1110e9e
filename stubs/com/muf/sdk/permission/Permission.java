// Stand-in for the maker's permission helper (com.muf.sdk); that SDK is not part of this project.
package com.muf.sdk.permission;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class Permission
{
	private static final String TAG = "Permission";

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.d(TAG, "onRequestPermissionsResult, requestCode: " + requestCode
				+ ", permissions: " + Arrays.toString(permissions)
				+ ", grantResults: " + Arrays.toString(grantResults));
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
	}
}
