/*
 * Drives the launcher activity MobaGameMainActivityWithExtractor under Robolectric and checks what
 * each launch leaves behind. Each test launches it one or more times, then checks four kinds of
 * output: files under the app's dragon2019 assets folder, shared preferences, the next intent the
 * activity started and any dialog it showed. The put and read helpers work on paths relative to
 * that folder, and read gives null for an absent file, so assertNull means "not there". The
 * launcher's static back-button flag outlives a single test, so setUp sets it again before every
 * test.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.privotix.unityplugin.ui.PromptDialog;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * LIB and META are assets the launcher copies out, and REAL is the version file it writes.
	 * COPY is expected after a successful copy and absent after a failed one. EXTR is expected to
	 * vanish when a required file is missing and to return after resources are extracted again.
	 */
	static final String LIB = "comlibs/arm64-v8a/liblogic.bytes", META = "UnityData/Managed/Metadata/global-metadata.dat",
			REAL = "version/android/realversion.xml", COPY = "_Copy_XML_V1_", EXTR = "_extractor_2019_";
	final android.app.Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// backKeyIsSwallowedWhileLauncherRuns sets this static flag to false, so it is reset here
		// or later tests in the same JVM would let back finish the activity.
		MobaGameMainActivityWithExtractor.mDisableBackButton = true;
		ActivityInstanceManager.SetupEnvironment(null);
		// The asset contents "L" and "M" differ from the "old" the tests write, so reading a file
		// shows whether the launcher copied it again.
		TestAssets.add(Map.of(LIB, "L".getBytes(), META, "M".getBytes()));
	}

	String dir() {
		return app.getExternalFilesDir(null) + "/dragon2019/assets/";
	}

	void put(String path, String s) throws Exception {
		// Absolute paths are used as given, as the dragon2017 test does for folders outside dir();
		// relative paths are resolved under dir().
		File f = new File(path.startsWith("/") ? path : dir() + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
	}

	String read(String rel) throws Exception {
		File f = new File(dir() + rel);
		// A missing file or a directory both give null.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	ActivityController<MobaGameMainActivityWithExtractor> launch(Intent i) {
		// setup() runs create, start and resume, so the launcher's start-up work has run by the
		// time this returns.
		return Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, i).setup();
	}

	ActivityController<MobaGameMainActivityWithExtractor> launch() {
		return launch(new Intent(app, MobaGameMainActivityWithExtractor.class));
	}

	static Intent next(android.app.Activity a) {
		// Each call removes the intent it returns, so a second call gives the following started
		// intent or null.
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertGame(Intent i) {
		assertEquals(MobaGameUnityActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void firstLaunchCopiesAssetsAndStartsGameWithExtrasAndDeepLink_secondDoesNotCopy() throws Exception {
		// The extra and the data URI are set so the test can check they are forwarded to the game
		// intent, the URI under "__DEEP_LINK_TAG_".
		Intent launch = new Intent(app, MobaGameMainActivityWithExtractor.class).putExtra("k", "v").setData(Uri.parse("moba://room/7"));
		MobaGameMainActivityWithExtractor a = launch(launch).get();
		assertEquals("L", read(LIB));
		assertEquals("M", read(META));
		assertEquals("M", read("UnityData_NEW/Managed/Metadata/global-metadata.dat"));
		assertTrue(read(REAL).contains("realversion="));
		assertNotNull(read(COPY));
		Intent game = next(a);
		assertGame(game);
		assertEquals("v", game.getStringExtra("k"));
		assertEquals("moba://room/7", game.getStringExtra("__DEEP_LINK_TAG_"));

		// With the copy already done, the second launch must leave this "old" content in place
		// instead of copying "L" again.
		put(LIB, "old");
		assertGame(next(launch().get()));
		assertEquals("old", read(LIB));
	}

	@Test
	public void versionChangeDeletesExtractedFoldersAndCopiesAgain() throws Exception {
		launch();
		Utile.SetSharedPreferences(app, "__LastLaunchVersion__", "0.9");
		put(LIB, "old");
		put("comlibs/armeabi-v7a/liblogic.bytes", "v7");
		put("UnityData/old.txt", "x");
		put("UnityData_NEW/stale.txt", "x");
		assertGame(next(launch().get()));
		assertEquals("L", read(LIB));
		assertNull(read("comlibs/armeabi-v7a/liblogic.bytes"));
		assertNull(read("UnityData/old.txt"));
		assertNull(read("UnityData_NEW/stale.txt"));
		assertEquals("M", read("UnityData_NEW/Managed/Metadata/global-metadata.dat"));
		assertEquals("1.0.0.1", Utile.GetSharedPreferences(app, "__LastLaunchVersion__", ""));
		assertEquals("1.0.0.1", Utile.GetSharedPreferences(app, "__CheckOverrideInstall__", ""));
	}

	@Test
	public void missingRealversionLiblogicOrMetadataClearFlagsAndCopyAgain() throws Exception {
		// Each round starts with a fresh launch so the other two files exist, and only the file
		// named by missing is removed.
		for (String missing : new String[] {REAL, LIB, META}) {
			launch();
			put(LIB, "old");
			// The EXTR marker is written so the test can see the launcher clear it.
			put(EXTR, "1");
			new File(dir() + missing).delete();
			launch();
			assertEquals(missing, "L", read(LIB));
			assertNotNull(missing, read(missing));
			assertNull(missing, read(EXTR));
		}
	}

	@Test
	public void newFilesReplaceOriginalsBeforeTheChecks() throws Exception {
		launch();
		put(LIB, "old");
		// META is deleted before its ".new" is written. Finding "M2" rather than the asset's "M"
		// afterwards shows the rename happened before the missing-file check could copy it again.
		put(LIB + ".new", "N");
		new File(dir() + META).delete();
		put(META + ".new", "M2");
		launch();
		assertEquals("N", read(LIB));
		assertEquals("M2", read(META));
		assertNull(read(LIB + ".new"));
		assertNull(read(META + ".new"));
		assertNotNull(read(COPY));
	}

	@Test
	public void oldDragon2017FoldersAreDeletedInTheBackground() throws Exception {
		File ext = new File(app.getExternalFilesDir(null), "dragon2017"), internal = new File(app.getFilesDir(), "dragon2017");
		put(ext + "/a/x", "x");
		put(internal + "/y", "y");
		assertGame(next(launch().get()));
		// Polls up to 100 times 50 ms, 5 s in all, because the deletion runs on a background
		// thread.
		for (int i = 0; i < 100 && (ext.exists() || internal.exists()); i++)
			Thread.sleep(50);
		assertFalse(ext.exists());
		assertFalse(internal.exists());
	}

	@Test
	public void failedCopyShowsNoSpaceDialogWhoseOkOpensStorageSettingsAndCloses() throws Exception {
		// A plain file named comlibs keeps the comlibs folder from being created, so the copy
		// fails.
		put("comlibs", "a file where a folder belongs");
		MobaGameMainActivityWithExtractor a = launch().get();
		assertNull(read(COPY));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof PromptDialog && d.isShowing());
		TextView tips = d.findViewById(R.id.prompt_content);
		assertEquals(app.getString(R.string.SpaceTips), tips.getText().toString());
		shadowOf(Looper.getMainLooper()).idle(); // lays the dialog out
		// The 280 dp minimum is converted to pixels; at density 1.5 it is 420 px.
		assertTrue(tips.getWidth() >= 280 * app.getResources().getDisplayMetrics().density); // not the OK button's width
		assertEquals(app.getColor(R.color.prompt_warning), ((ColorDrawable) d.findViewById(R.id.prompt_type_bar).getBackground()).getColor());
		TextView ok = d.findViewById(R.id.prompt_positive);
		assertEquals(app.getString(R.string.button_ok), ok.getText().toString());
		ok.performClick();
		Intent i;
		// Other started intents are skipped until the storage-settings one; ending on null means
		// it never came.
		do {
			i = next(a);
		} while (i != null && !Settings.ACTION_INTERNAL_STORAGE_SETTINGS.equals(i.getAction()));
		assertNotNull(i);
		assertFalse(d.isShowing());
		assertTrue(a.isFinishing());
	}

	@Test
	public void unexpectedFailureShowsErrorDialog() {
		// With the game activity unregistered and activity checks on, starting it throws
		// ActivityNotFoundException, whose name the error dialog's message must contain.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, MobaGameUnityActivity.class));
		shadowOf(app).checkActivities(true);
		launch();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("ActivityNotFoundException"));
	}

	@Test
	public void backKeyIsSwallowedWhileLauncherRuns() {
		MobaGameMainActivityWithExtractor a = launch().get();
		// While the flag is true, both the down and the up event count as handled.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
		// Once the flag is cleared, the same key pair makes the activity finish.
		MobaGameMainActivityWithExtractor.mDisableBackButton = false;
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	void sendTag(ActivityController<MobaGameMainActivityWithExtractor> c, int tag) {
		// SendTag2Activity starts an intent to the launcher class. Taking it with next both
		// delivers it through newIntent and removes it, so the following next shows only what
		// onNewIntent started.
		MobaGameMainActivity.SendTag2Activity(c.get(), tag, MobaGameMainActivityWithExtractor.class);
		c.newIntent(next(c.get()));
	}

	@Test
	public void restartTagStartsGameAgain_otherTagsDoNot() {
		ActivityController<MobaGameMainActivityWithExtractor> c = launch();
		assertGame(next(c.get()));
		// Tag 7 is any tag other than TAG_RESTART and must not start the game.
		sendTag(c, 7);
		assertNull(next(c.get()));
		sendTag(c, MobaGameMainActivity.TAG_RESTART);
		Intent game = next(c.get());
		assertGame(game);
		// The restart tag must not be carried on to the game intent.
		assertFalse(game.hasExtra(com.muf.sdk.Utile.BUNDLE_TAG_KEY));
	}

	Intent awaitGame(MobaGameMainActivityWithExtractor a) throws Exception {
		Intent i = null;
		// Polls up to 300 rounds, each sleeping 5 ms of real time and running 100 ms of looper
		// time, because extraction runs off the main thread.
		for (int n = 0; n < 300 && i == null; n++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			i = next(a);
		}
		return i;
	}

	@Test
	public void restartWaitsForResourcesToBeExtractedAgain() throws Exception {
		// Builds a real 7z archive holding two UnityData files and ships it as the Resources.dat
		// asset.
		File z = File.createTempFile("res", ".7z");
		try (SevenZOutputFile out = new SevenZOutputFile(z)) {
			for (String n : new String[] {"UnityData/a.txt", "UnityData/b.txt"}) {
				out.putArchiveEntry(out.createArchiveEntry(z, n));
				out.write("x".getBytes());
				out.closeArchiveEntry();
			}
		}
		TestAssets.add(Map.of("Resources.dat", Files.readAllBytes(z.toPath())));
		ActivityController<MobaGameMainActivityWithExtractor> c = launch();
		assertGame(awaitGame(c.get()));
		// Removing the EXTR marker and one extracted file makes the restart extract again before
		// starting the game.
		new File(dir() + EXTR).delete();
		new File(dir() + "UnityData/a.txt").delete();
		sendTag(c, MobaGameMainActivity.TAG_RESTART);
		// Right after the restart tag no game has started yet, because extraction is still
		// pending.
		assertNull(next(c.get()));
		assertGame(awaitGame(c.get()));
		assertNotNull(read(EXTR));
		assertEquals("x", read("UnityData/a.txt"));
	}
}
