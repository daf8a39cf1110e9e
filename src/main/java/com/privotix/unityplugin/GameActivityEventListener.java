package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Implemented by other plug-ins that need the game activity's results; they register with
 * MobaGameUnityActivity.AddGameActivityEventListener.
 */
public interface GameActivityEventListener {

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
