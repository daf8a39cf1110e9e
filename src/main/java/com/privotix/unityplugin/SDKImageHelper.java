package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/**
 * Receives the result of an image pick started with REQUEST_CODE_PICK_IMAGE and copies the picked
 * image to the persistent data path as IMAGE_FILE_NAME.
 */
public class SDKImageHelper {

	public static final int REQUEST_CODE_PICK_IMAGE = 0x5D1;

	private static final String IMAGE_FILE_NAME = "sdk_image.png";

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;

		File target = new File(DeviceEnvironment.GetPersistentDataPath(), IMAGE_FILE_NAME);
		try {
			Utils.CopyStream(ActivityInstanceManager.GetCurrentActivity().getContentResolver().openInputStream(data.getData()), target);
			Log.d("SDKImageHelper", "onActivityResult, image copied to " + target.getAbsolutePath());
		} catch (Throwable t) {
			Log.e("SDKImageHelper", "onActivityResult, copy failed: " + t.toString());
			target.delete();
		}
	}
}
