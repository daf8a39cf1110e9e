package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the result of an image pick started with REQUEST_CODE_PICK_IMAGE and copies the picked
 * image to the persistent data path as IMAGE_FILE_NAME.
 */
public class SDKImageHelper {

	private static final String TAG = "SDKImageHelper";

	public static final int REQUEST_CODE_PICK_IMAGE = 0x5D1;

	private static final String IMAGE_FILE_NAME = "sdk_image.png";

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Uri uri = data.getData();
		if (uri == null) {
			return;
		}

		Activity activity = ActivityInstanceManager.GetCurrentActivity();
		if (activity == null) {
			Log.e(TAG, "onActivityResult, no current activity");
			return;
		}

		File target = new File(DeviceEnvironment.GetPersistentDataPath(), IMAGE_FILE_NAME);
		boolean writing = false;
		boolean copied = false;
		try {
			File parent = target.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}

			InputStream in = activity.getContentResolver().openInputStream(uri);
			if (in == null) {
				Log.e(TAG, "onActivityResult, cannot open " + uri);
				return;
			}
			try {
				writing = true;
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = in.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
					out.flush();
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			copied = true;
			Log.d(TAG, "onActivityResult, image copied to " + target.getAbsolutePath());
		} catch (Throwable t) {
			Log.e(TAG, "onActivityResult, copy failed: " + t.toString());
		} finally {
			if (writing && !copied) {
				// A partial copy is not left behind.
				target.delete();
			}
		}
	}
}
