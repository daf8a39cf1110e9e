/*
 * Starts the app the way the Android launcher would and checks that it reaches the game. It finds
 * the launcher activity from the manifest's launch intent and builds it. It then advances the main
 * looper until that activity starts another one, and finally builds the game activity from the
 * exact intent it was given.
 */
package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: Robolectric plays the Android host. It launches the manifest's LAUNCHER activity,
 * runs the main looper until the launcher starts the game, then launches the game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to standard output so the app's logs show in the test run.
		ShadowLog.stream = System.out;
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The launcher class is loaded from the component of the package's launch intent, so the
		// test follows whatever the manifest names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		Intent game = null;
		// Up to 6000 rounds, each sleeping 10 ms of real time (about 60 s in all) and running 100
		// ms of looper time, so background work can finish.
		for (int i = 0; i < 6000 && game == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			game = shadowOf(launcher).getNextStartedActivity();
		}
		if (game == null)
			throw new AssertionError("the launcher did not start the game activity");

		System.out.println("Start: the launcher started " + game.getComponent().getClassName());
		// The game is built from the launcher's own intent so it receives the extras and data the
		// launcher set.
		Robolectric.buildActivity(MobaGameUnityActivity.class, game).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println("Start: the game activity is running");
	}
}
