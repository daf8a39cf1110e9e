package com.privotix.unityplugin;

import android.net.Uri;
import android.util.Log;

import com.muf.sdk.SDKReportClient;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A trace route built on the machine's ping: one ping per TTL, 1 up to the given number of hops.
 * Each hop goes to the Unity object UnityMessageObj through its "OnTraceRoute" method as
 * "<ttl> <address>", or "<ttl> *" when no one answered.
 */
public class TracRoute {

	private static final String TAG = "TracRoute";
	private static final String UNITY_METHOD = "OnTraceRoute";

	public String UnityMessageObj;

	private volatile boolean mRunning = false;
	private volatile java.lang.Process mPing = null;
	private final StringBuilder mRoute = new StringBuilder();

	public void StartTrac(final String url, final int times) {
		if (url == null || url.trim().length() == 0) {
			Log.e(TAG, "StartTrac, no url");
			return;
		}

		String host = Uri.parse(url.trim()).getHost();
		if (host == null || host.length() == 0) {
			host = url.trim();
		}
		final String target = host;

		mRunning = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				trace(target, times);
			}
		}, "TracRoute");
		thread.setDaemon(true);
		thread.start();
	}

	public void StopTrac(boolean success) {
		mRunning = false;
		java.lang.Process ping = mPing;
		if (ping != null) {
			ping.destroy();
		}

		if (!success) {
			String route;
			synchronized (mRoute) {
				route = mRoute.toString();
			}
			SDKReportClient.SendError("TraceRoute: " + route);
		}
	}

	private void trace(String host, int times) {
		for (int ttl = 1; ttl <= times && mRunning; ttl++) {
			String[] hop = ping(host, ttl);
			if (!mRunning || hop == null) {
				break;
			}

			String hopText = ttl + " " + (hop[0] != null ? hop[0] : "*");
			synchronized (mRoute) {
				if (mRoute.length() > 0) {
					mRoute.append(", ");
				}
				mRoute.append(hopText);
			}

			if (UnityMessageObj != null) {
				UnityPlayer.UnitySendMessage(UnityMessageObj, UNITY_METHOD, hopText);
			}

			if (hop[1] != null) {
				// The host itself answered.
				break;
			}
		}
		mRunning = false;
	}

	/**
	 * Runs one ping with the given TTL. Returns {address that answered or null, non-null when it
	 * was the host's own reply}, or null when ping could not be run.
	 */
	private String[] ping(String host, int ttl) {
		java.lang.Process process = null;
		try {
			process = new ProcessBuilder("ping", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host)
					.redirectErrorStream(true)
					.start();
			mPing = process;

			String[] hop = new String[2];
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// "64 bytes from 93.184.216.34: icmp_seq=1 ttl=56 time=10.1 ms"
					String reply = addressAfter(line, "bytes from ");
					if (reply != null) {
						hop[0] = reply;
						hop[1] = reply;
						continue;
					}
					// "From 10.0.0.1 icmp_seq=1 Time to live exceeded"
					String trimmed = line.trim();
					if (hop[0] == null && trimmed.startsWith("From ")) {
						hop[0] = addressAfter(trimmed, "From ");
					}
				}
			} finally {
				reader.close();
			}
			process.waitFor();
			return hop;
		} catch (Throwable t) {
			Log.e(TAG, "ping, ttl " + ttl + ", Throwable: " + t.toString());
			return null;
		} finally {
			mPing = null;
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * The address after key in line: "name (1.2.3.4):" gives 1.2.3.4, "1.2.3.4:" gives 1.2.3.4.
	 */
	private static String addressAfter(String line, String key) {
		int index = line.indexOf(key);
		if (index < 0) {
			return null;
		}
		String[] parts = line.substring(index + key.length()).trim().split("\\s+");
		if (parts.length == 0 || parts[0].length() == 0) {
			return null;
		}
		String address = parts[0];
		if (parts.length > 1 && parts[1].startsWith("(")) {
			address = parts[1];
		}
		if (address.endsWith(":")) {
			address = address.substring(0, address.length() - 1);
		}
		if (address.endsWith(")")) {
			address = address.substring(0, address.length() - 1);
		}
		if (address.startsWith("(")) {
			address = address.substring(1);
		}
		return address.length() > 0 ? address : null;
	}
}
