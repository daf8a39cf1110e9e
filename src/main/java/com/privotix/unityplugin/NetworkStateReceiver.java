/*
 * Listens for connectivity broadcasts, looks up the active network and sends one log line naming
 * its type to the report client.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.muf.sdk.SDKReportClient;

/**
 * Registered by MobaGameUnityActivity for "android.net.conn.CONNECTIVITY_CHANGE": reports the
 * active network's type ("WIFI", "MOBILE", ...) or "none".
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions and null arguments are dropped without any report.
		if (context == null || intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}

		// Stays "none" when no network is connected or when the lookup throws, so a report is
		// still sent either way.
		String type = "none";
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
			if (info != null && info.isConnected()) {
				type = info.getTypeName();
			}
		} catch (Throwable t) {
			Log.e(TAG, "onReceive, Throwable: " + t.toString());
		}

		// Runs once for every matching broadcast, so repeated changes send repeated lines.
		SDKReportClient.SendLog("NetworkStateReceiver, network: " + type);
	}
}
