/*
 * Schedules local notifications from a string map. AddPush parses the map at once, then a
 * main-thread Handler calls postNotification after the delay; postNotification builds the channel,
 * the tap intent and the notification, and posts them. The context comes from PushNotification, so
 * its init must run before the delay ends. Missing keys read as empty strings, and bad numbers
 * fall back to defaults.
 */
package com.privotix.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/**
 * Posts local notifications. Tapping one opens the launcher with the bundle extra
 * "NotificationClickReceiver-bundle" holding the notification's "name", which the launcher hands on
 * to the game activity (MobaGameUnityActivity.ParseDeeplink).
 */
public class PushNotifacationManager {

	private static final String TAG = "PushNotifacationManager";
	private static final String CHANNEL_ID = "push";
	private static final String BUNDLE_KEY = "NotificationClickReceiver-bundle";

	/**
	 * Posts a notification after config "delay" seconds. Keys: "name" (the id: its int value, else
	 * its hash), "title", "body", "priority" (-2..2), "badge" (the count shown), "sound" (empty =
	 * silent, else a sound Uri). Other keys are ignored.
	 */
	public static void AddPush(HashMap<String, String> config) {
		// This is null until PushNotification.init has run. A null context fails only later,
		// inside the delayed post, where the error is caught and logged.
		final Context appContext = PushNotification.getInstance().getContext();
		final String name = valueOf(config, "name");
		final String title = valueOf(config, "title");
		final String body = valueOf(config, "body");
		final String sound = valueOf(config, "sound");
		// Clamped to -2..2: "5" gives 2, "-9" gives -2, and a missing or non-numeric value gives
		// 0.
		final int priority = Math.max(Notification.PRIORITY_MIN, Math.min(Notification.PRIORITY_MAX, parseInt(valueOf(config, "priority"), 0)));
		final int badge = parseInt(valueOf(config, "badge"), 0);

		// Fractional seconds work, so "1.5" gives 1500 ms. A missing or non-numeric delay throws
		// here, before anything is scheduled.
		long delayMillis = (long) (Double.parseDouble(valueOf(config, "delay")) * 1000.0);
		// Runs on the main thread whatever thread AddPush was called from, and only while the
		// process stays alive until the delay ends.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					postNotification(appContext, name, title, body, priority, badge, sound);
				} catch (Throwable t) {
					// For example, no notification permission on API 33+.
					Log.e(TAG, "AddPush, notify failed: " + t.toString());
				}
			}
		}, delayMillis);
	}

	private static void postNotification(Context context, String name, String title, String body, int priority, int badge, String sound) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A numeric name is its own id, so "42" gives 42. Any other name uses its hashCode. The
		// same name always gives the same id, so it replaces the earlier notification.
		int id = parseInt(name, name.hashCode());

		Uri soundUri = sound.length() > 0 ? Uri.parse(sound) : null;

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Every notification shares the one "push" channel, which is named after the title, or
			// "push" when the title is empty.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					title.length() > 0 ? title : CHANNEL_ID, importanceOf(priority));
			channel.setShowBadge(true);
			// Audio attributes are built only when there is a sound. With a null Uri the channel
			// gets no sound.
			channel.setSound(soundUri, soundUri != null ? new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build() : null);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			// Before API 26 there are no channels, so the sound goes on the builder and the
			// priority alone ranks the notification.
			builder = new Notification.Builder(context);
			if (soundUri != null) {
				builder.setSound(soundUri);
			}
		}

		// Falls back to a system icon when the application declares none, because a notification
		// needs a small icon.
		int icon = context.getApplicationInfo().icon;
		if (icon == 0) {
			icon = android.R.drawable.ic_dialog_info;
		}

		// The tap opens the launcher in a new task, because this context is the application's and
		// not an activity.
		Intent intent = new Intent(context, MobaGameMainActivityWithExtractor.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		intent.putExtra(BUNDLE_KEY, bundle);

		// With the id as request code, FLAG_UPDATE_CURRENT keeps one PendingIntent per id, and its
		// extras follow the latest post.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(body)
				.setPriority(priority)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// A badge of 0 or less, or a non-numeric one, leaves the count unset.
		if (badge > 0) {
			builder.setNumber(badge);
		}

		manager.notify(id, builder.build());
		Log.d(TAG, "postNotification, id: " + id + ", title: " + title);
	}

	/** Notification.PRIORITY_MIN..PRIORITY_MAX are -2..2, the same scale as the config. */
	private static int importanceOf(int priority) {
		// PRIORITY_HIGH and PRIORITY_MAX both map to IMPORTANCE_HIGH. Values outside -2..2 would
		// too, but AddPush's clamp rules them out.
		switch (priority) {
			case Notification.PRIORITY_MIN:
				return NotificationManager.IMPORTANCE_MIN;
			case Notification.PRIORITY_LOW:
				return NotificationManager.IMPORTANCE_LOW;
			case Notification.PRIORITY_DEFAULT:
				return NotificationManager.IMPORTANCE_DEFAULT;
			default:
				return NotificationManager.IMPORTANCE_HIGH;
		}
	}

	private static String valueOf(HashMap<String, String> config, String key) {
		String value = config.get(key);
		// Missing keys and null values both become "", so the later length checks and parses need
		// no null test.
		return value == null ? "" : value;
	}

	private static int parseInt(String value, int fallback) {
		try {
			// Whitespace is trimmed first, so " 3 " gives 3, and an empty value takes the
			// fallback.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
