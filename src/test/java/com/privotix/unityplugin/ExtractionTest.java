/*
 * Robolectric tests of the launcher activity that unpacks game data before starting the game. The
 * data comes either from a 7z Resources.dat asset, or from a 7z libResources.so in the native
 * library folder together with copies of APK assets. Each test builds its archives on the fly and
 * launches the activity. It then drives the main looper while worker threads run, and records the
 * progress label as it goes. The checks cover the unpacked files and flag files, the dialog shown
 * for a damaged archive, the notification when extraction ends in the background, and the skipping
 * of extraction on a later launch.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.ui.PromptDialog;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Resources.dat / libResources.so extraction behind the splash and progress screen. */
@RunWith(RobolectricTestRunner.class)
public class ExtractionTest {

	/**
	 * Each entry holds its own path as content, so assertUnpacked can compare a file's text with
	 * its name. The first two paths also serve as plain APK assets in the libResources.so tests.
	 */
	static final String[] DAT = {"comlibs/arm64-v8a/liblogic.bytes",
			"UnityData/Managed/Metadata/global-metadata.dat", "data/a/one.txt", "data/b/two.txt"};
	static final String[] SO = {"UnityData/Resources/so.txt", "data/so/three.txt"};
	/**
	 * This file is deleted after a run; if it reappears, a later launch extracted again.
	 */
	static final String MARK = "data/b/two.txt";

	/**
	 * These fields are filled by launch and run and read by the assertions: the percents in the
	 * order seen, the last drawable level, the game intent, and the splash view with its first
	 * animation.
	 */
	final List<Integer> percents = new ArrayList<>();
	int level;
	Intent game;
	View splash;
	Animation fadeIn;

	@Before
	public void reset() {
		ActivityInstanceManager.SetupEnvironment(null);
	}

	static byte[] z7(String... names) throws Exception {
		// Builds a real 7z file with one entry per name, each holding the name's bytes. The
		// archive's bytes are returned, to be used as a fake asset or as the library file.
		File f = File.createTempFile("res", ".7z");
		try (SevenZOutputFile out = new SevenZOutputFile(f)) {
			for (String n : names) {
				SevenZArchiveEntry e = new SevenZArchiveEntry();
				e.setName(n);
				out.putArchiveEntry(e);
				out.write(n.getBytes());
				out.closeArchiveEntry();
			}
		}
		return Files.readAllBytes(f.toPath());
	}

	static void idle(int ms) {
		// Advances the main looper's virtual clock and runs every message that falls due in that
		// time, delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static File asset(String name) {
		// The path is joined by plain concatenation, so it only resolves if the persistent path
		// ends with a separator.
		return new File(DeviceEnvironment.GetPersistentAssetsDataPath() + name);
	}

	static void libDir(String... entries) throws Exception {
		File dir = Files.createTempDirectory("lib").toFile();
		Files.write(new File(dir, "libResources.so").toPath(), z7(entries));
		// Points the app's native library folder at the temp folder, so the launcher finds
		// libResources.so there.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
	}

	/** Launches the launcher, keeping the splash view and its first animation as onCreate set them. */
	MobaGameMainActivityWithExtractor launch(Intent intent) {
		ActivityController<MobaGameMainActivityWithExtractor> c =
				Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).create();
		// The splash and its animation are taken right after create, because by the end of the run
		// the animation has been replaced. game is cleared so that a previous launch's intent
		// cannot satisfy a done check.
		splash = c.get().findViewById(R.id.my_relative_layout_id);
		fadeIn = splash == null ? null : splash.getAnimation();
		game = null;
		return c.start().postCreate(null).resume().visible().get();
	}

	/** Drives the looper (real sleeps for the worker threads) until done, noting the progress label. */
	void run(MobaGameMainActivityWithExtractor a, BooleanSupplier done) throws Exception {
		// The loop runs at most 600 rounds: about 6 s of real sleep for the worker threads and 60
		// s of virtual looper time for the messages they post. Only after that does the final
		// assertion fail.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(100);
			TextView label = a.findViewById(R.id.progress_number_label);
			if (label != null && label.getText().length() > 0) {
				// The label stays empty until progress starts; for example, "42%" is recorded as
				// 42. The level is on the drawable scale of 0 to 10000.
				percents.add(Integer.parseInt(label.getText().toString().replace("%", "")));
				level = ((ImageView) a.findViewById(R.id.progress_bar)).getDrawable().getLevel();
			}
			// getNextStartedActivity removes the intent it returns, so the intent is kept in game.
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				game = next;
		}
		assertTrue(done.getAsBoolean());
		if (game != null)
			assertEquals(MobaGameUnityActivity.class.getName(), game.getComponent().getClassName());
	}

	static void assertUnpacked(String... names) throws Exception {
		for (String n : names)
			assertEquals(n, new String(Files.readAllBytes(asset(n).toPath())));
	}

	/** A launch that starts the game at once, without splash, and leaves the deleted MARK deleted. */
	void assertNextLaunchSkipsExtraction() throws Exception {
		// The flag files stay while MARK is deleted. A fresh extraction would recreate MARK, so
		// its absence after 3 s shows that none ran.
		assertTrue(asset(MARK).delete());
		MobaGameMainActivityWithExtractor b = launch(null);
		assertNotNull(shadowOf(b).getNextStartedActivity());
		assertNull(splash);
		idle(3000);
		assertFalse(asset(MARK).exists());
	}

	@Test
	public void resourcesDatIsExtractedBehindSplashAndProgressThenGameStartsAndNextLaunchSkips() throws Exception {
		TestAssets.add(Map.of("Resources.dat", z7(DAT)));
		MobaGameMainActivityWithExtractor a = launch(null);
		assertNotNull(fadeIn);
		View s = splash;
		run(a, () -> game != null);
		// The fade-in has been replaced by a second animation, and both have finished before the
		// splash is hidden.
		assertNotSame(fadeIn, s.getAnimation());
		assertTrue(fadeIn.hasEnded() && s.getAnimation().hasEnded());
		assertEquals(View.INVISIBLE, s.getVisibility());
		for (int i = 1; i < percents.size(); i++)
			assertTrue(percents.get(i) >= percents.get(i - 1));
		int last = percents.get(percents.size() - 1);
		// Progress rose from its first reading to at least 90, and a level of 9000 or more is 90%
		// of the 0–10000 drawable scale.
		assertTrue(percents.get(0) < last && last >= 90 && level >= 9000);
		assertUnpacked(DAT);
		// The flag file is expected to be exactly one byte long.
		assertEquals(1, asset("_extractor_2019_").length());
		assertTrue(asset("onceflag.dat").exists());
		assertArrayEquals(a.getAssets().open("version/android/realversion.xml").readAllBytes(),
				Files.readAllBytes(asset("version/android/realversion.xml").toPath()));
		// A notification is posted only when extraction ends in the background; here the activity
		// stays in the foreground.
		idle(2000); // in the foreground: no notification
		assertTrue(shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

		assertNextLaunchSkipsExtraction();
	}

	@Test
	public void damagedResourcesDatShowsNoSpaceDialog() throws Exception {
		// Bytes that are not a 7z archive make extraction fail. The test expects the SpaceTips
		// dialog, no game start even after 5 s more, and no flag file.
		TestAssets.add(Map.of("Resources.dat", "not a 7z archive".getBytes()));
		MobaGameMainActivityWithExtractor a = launch(null);
		run(a, () -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
		PromptDialog d = (PromptDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.SpaceTips), ((TextView) d.findViewById(R.id.prompt_content)).getText().toString());
		idle(5000);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(game);
		assertFalse(asset("_extractor_2019_").exists());
	}

	@Test
	public void libResourcesSoIsUnpackedWithAssetCopyBehindSplashAndProgressThenGameStartsOnce() throws Exception {
		libDir(SO);
		Map<String, byte[]> apk = new HashMap<>();
		// Only DAT's first two paths are APK assets; the other files come from the library
		// archive.
		for (int i = 0; i < 2; i++) // comlibs/ and UnityData/
			apk.put(DAT[i], DAT[i].getBytes());
		TestAssets.add(apk);
		ActivityController<MobaGameMainActivityWithExtractor> c =
				Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).create();
		// The splash stands still until the looper runs: the copy and unpack end before it does.
		for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("MobaGameMainActivity").stream()
				.noneMatch(l -> l.msg.equals("OnExtractorFinished")); i++)
			Thread.sleep(10);
		Thread.sleep(100); // its post to the UI thread
		// The activity is only started after the unpack has already finished, yet the progress
		// label still shows percentages.
		MobaGameMainActivityWithExtractor a = c.start().postCreate(null).resume().visible().get();
		run(a, () -> game != null);
		assertFalse(percents.isEmpty());
		idle(3000);
		// The game was started once: run consumed that start, and no second start follows in 3 s.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertUnpacked(DAT[0], DAT[1]);
		assertUnpacked(SO);
		assertTrue(asset("_Copy_XML_V1_").exists() && asset("_extractor_2019_").exists());
	}

	@Test
	public void damagedLibResourcesSoShowsNoSpaceDialogAndLeavesNoFlagSoNextLaunchRetries() throws Exception {
		File dir = Files.createTempDirectory("lib").toFile();
		Files.write(new File(dir, "libResources.so").toPath(), "not a 7z archive".getBytes());
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
		TestAssets.add(Map.of(DAT[0], DAT[0].getBytes(), DAT[1], DAT[1].getBytes()));
		MobaGameMainActivityWithExtractor a = launch(null);
		run(a, () -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
		idle(5000);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(game);
		// Neither flag file is written when the library archive fails, so the next launch tries
		// again.
		assertFalse(asset("_Copy_XML_V1_").exists() || asset("_extractor_2019_").exists());
	}

	@Test
	public void extractionEndingInBackgroundPostsNotificationThatOpensGameWithBundle() throws Exception {
		// An empty running-process list makes the activity count as being in the background when
		// extraction ends.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
		TestAssets.add(Map.of("Resources.dat", z7(DAT)));
		MobaGameMainActivityWithExtractor a = launch(null);
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		run(a, () -> game != null && !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(a.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(a.getString(R.string.resource_unpack_finished_push), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MobaGameMainActivityWithExtractor.class.getName(), tap.getComponent().getClassName());
		// Launching with the notification's tap intent forwards the bundle to the game's intent
		// under the NotificationClickReceiver key.
		MobaGameMainActivityWithExtractor b = launch(tap);
		Intent started = shadowOf(b).getNextStartedActivity();
		assertEquals("99", started.getBundleExtra("NotificationClickReceiver-bundle").getString("name"));
	}

	@Test
	public void extractionAfterVersionChangeRecordsVersionSoNextLaunchSkips() throws Exception {
		TestAssets.add(Map.of("Resources.dat", z7(DAT)));
		run(launch(null), () -> game != null);
		// As an update leaves it: the last launch was of another version.
		Utile.SetSharedPreferences(RuntimeEnvironment.getApplication(), "__LastLaunchVersion__", "0.9");
		// With MARK gone, finding it again after the run proves a fresh extraction. The final
		// check then shows that the new version was recorded.
		assertTrue(asset(MARK).delete());
		MobaGameMainActivityWithExtractor b = launch(null);
		assertNotNull(splash);
		run(b, () -> game != null);
		assertUnpacked(MARK);
		assertNextLaunchSkipsExtraction();
	}

	static int target(MobaGameMainActivityWithExtractor a) throws Exception {
		// Reads the private percent that the progress display moves toward.
		java.lang.reflect.Field f = MobaGameMainActivityWithExtractor.class.getDeclaredField("mTargetPercent");
		f.setAccessible(true);
		return f.getInt(a);
	}

	@Test
	public void progressPercentShowsScreenAtHalfAndIsCappedAt99EvenForZeroTotal() throws Exception {
		// There is nothing to extract, so the game starts at once; the progress methods are then
		// called directly.
		MobaGameMainActivityWithExtractor a = launch(null); // nothing to extract: the game starts
		assertNotNull(shadowOf(a).getNextStartedActivity());
		a.SetExtractTotalCount(4);
		// Worked example with a total of 4: "1" is 25% and shows no progress bar, "2" is 50% and
		// shows it, "3" gives 75, and "4" would be 100 but is capped at 99. A total of 0 still
		// gives 99 rather than failing.
		a.SetExtractorProgress("1");
		assertNull(a.findViewById(R.id.progress_bar));
		a.SetExtractorProgress("2");
		assertNotNull(a.findViewById(R.id.progress_bar));
		a.SetExtractorProgress("3");
		assertEquals(75, target(a));
		a.SetExtractorProgress("4");
		assertEquals(99, target(a));
		a.SetExtractTotalCount(0);
		a.SetExtractorProgress("5");
		assertEquals(99, target(a));
	}

	@Test
	public void lateFinishCallIsIgnored() throws Exception {
		MobaGameMainActivityWithExtractor a = launch(null);
		assertNotNull(shadowOf(a).getNextStartedActivity());
		// The library archive is added after launch, so a finish call that was honoured would have
		// something to unpack. The test expects no unpacked file, no flag and no game start.
		libDir(SO); // a finish call now would unpack it again
		a.SetExtractorFinished();
		Thread.sleep(500);
		idle(3000);
		assertFalse(asset(SO[1]).exists() || asset("_extractor_2019_").exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
