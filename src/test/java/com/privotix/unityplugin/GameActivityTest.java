/*
 * Robolectric tests of the Unity game activity and of the static methods that C# calls on it. They
 * cover killing the process when extraction has not been done or the app was launched from
 * history, and applying the stored blit type. They also cover the splash fade timing, immersive
 * bars, the network receiver, and command-line words from unity_commands.txt. Further tests check
 * deep links and notification bundles, the numeric tags sent by new intents, the forwarding of
 * activity and permission results to listeners, the library copy, and trace route. reset clears
 * the activity's static state before each test.
 */
package com.privotix.unityplugin;

import static com.privotix.unityplugin.MobaGameUnityActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.view.View;
import com.cynorix.msdk.MSDKManager;
import com.unity3d.player.UnityPlayer;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	static final Class<MobaGameUnityActivity> G = MobaGameUnityActivity.class;
	/**
	 * The TAG extra carries numeric commands in new intents; DL and NB name the deep-link extra
	 * and the notification bundle extra.
	 */
	static final String TAG = com.muf.sdk.Utile.BUNDLE_TAG_KEY, DL = "__DEEP_LINK_TAG_", NB = "NotificationClickReceiver-bundle";
	static final int PICK = SDKImageHelper.REQUEST_CODE_PICK_IMAGE;
	final android.app.Application app = RuntimeEnvironment.getApplication();
	final List<String> calls = new ArrayList<>();

	@Before
	public void reset() throws Exception {
		// These statics would otherwise carry over from one test to the next.
		for (String f : new String[] {"m_vkGameActivityEventListener", "mStaticActivity", "trac"})
			ReflectionHelpers.setStaticField(G, f, null);
		ReflectionHelpers.setStaticField(DynamicSOLoader.class, "mCPUArchitecture", 0);
		mDeepLinkUri = "";
		SetDeepLinkUrl("");
		SetDebug(false);
		PushNotification.getInstance().setLaunchNotification("");
		UnityPlayer.blitType = 0;
		ActivityInstanceManager.SetupEnvironment(null);
	}

	Intent intent() { return new Intent(app, G); }

	/**
	 * setup() runs create, start, postCreate, resume and visible in one call.
	 */
	ActivityController<MobaGameUnityActivity> start(Intent i) { return Robolectric.buildActivity(G, i).setup(); }

	static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	static String log() {
		StringBuilder b = new StringBuilder();
		// Joins every log item as a "tag: msg" line, so tests can search or regex-match the whole
		// log.
		for (ShadowLog.LogItem i : ShadowLog.getLogs()) b.append(i.tag).append(": ").append(i.msg).append('\n');
		return b.toString();
	}

	static boolean killed() { return ShadowProcess.wasKilled(android.os.Process.myPid()); }

	File ext(String p) { return new File(app.getExternalFilesDir(null), p); }

	File data(String p) { return ext("dragon2019/assets/" + p); }

	static void assets(String... kv) throws Exception {
		Map<String, byte[]> m = new HashMap<>();
		// The arguments alternate: asset name, then content.
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1].getBytes());
		TestAssets.add(m);
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
	}

	static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

	void tag(ActivityController<?> c, int t) {
		// Delivers the tagged intent and then runs 20 ms of looper time, so work the activity
		// posts gets done.
		c.newIntent(intent().putExtra(TAG, t));
		idle(20);
	}

	static String launch() { return PushNotification.getInstance().getLaunchNotification(); }

	static View splash(Activity a) { return a.findViewById(R.id.my_relative_layout_id); }

	static String cmd(ActivityController<MobaGameUnityActivity> c) { return c.get().getIntent().getStringExtra("unity"); }

	GameActivityEventListener listener(boolean boom) {
		return new GameActivityEventListener() {
			// Each listener records its call, or throws when boom is set; this checks that a
			// failing listener does not keep the others from being called.
			public void onRequestPermissionsResult(int r, String[] p, int[] g) { hit("p" + r); }
			public void onActivityResult(int r, int c, Intent d) { hit("a" + r + "/" + c); }
			void hit(String s) {
				if (boom) throw new IllegalStateException();
				calls.add(s);
			}
		};
	}

	Uri picked(Activity a) {
		Uri u = Uri.parse("content://pick/1");
		// Registers "png" bytes for the URI, so the image helper has a stream to copy into
		// sdk_image.png.
		shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream("png".getBytes()));
		return u;
	}

	int receivers() {
		int n = 0;
		// Only NetworkStateReceiver registrations are counted, so a double registration shows up
		// as 2.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) if (w.broadcastReceiver instanceof NetworkStateReceiver) n++;
		return n;
	}

	@Test
	public void startKillsItselfBeforeExtractionOrFromHistory() throws Exception {
		// Resources.dat exists but the extraction flag does not, so the activity finishes and
		// kills the process. With the flag present it stays. A launch from history kills the
		// process even with the flag.
		assets("Resources.dat", "7z");
		assertTrue(start(intent()).get().isFinishing() && killed());
		ShadowProcess.clearKilledProcesses();
		data("_extractor_2019_").mkdirs();
		assertFalse(start(intent()).get().isFinishing() || killed());
		assertTrue(start(intent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get().isFinishing() && killed());
	}

	@Test
	public void storedBlitTypeReachesPlayerOnce() {
		// The stored "1" reaches the player at the first start; after a reset to 0, a second start
		// is expected not to apply it again.
		Utile.SetSharedPreferences(app, UNITY_BLIT_TYPE_KEY, "1");
		start(intent());
		assertEquals(1, UnityPlayer.blitType);
		UnityPlayer.blitType = 0;
		start(intent());
		assertEquals(0, UnityPlayer.blitType);
	}

	@Test
	public void splashFadesOutSlowlyOnFirstStartQuicklyLater() {
		// Robolectric's clock advances while setup runs the delayed fade. The first start is
		// expected to take at least 2000 ms; a later start should take from 1000 ms up to, but not
		// including, 1500 ms.
		long t = SystemClock.uptimeMillis();
		View first = splash(start(intent()).get());
		long slow = SystemClock.uptimeMillis() - t;
		View later = splash(start(intent()).get());
		long quick = SystemClock.uptimeMillis() - t - slow;
		assertTrue(slow + " " + quick, slow >= 2000 && quick >= 1000 && quick < 1500);
		// INVISIBLE is 4, VISIBLE 0 and GONE 8, so the bitwise AND equals 4 only if both views are
		// INVISIBLE; 0 & 4 and 8 & 4 both give 0.
		assertEquals(View.INVISIBLE, first.getVisibility() & later.getVisibility());
	}

	@Test
	public void systemBarsStayHidden() {
		var a = start(intent()).get();
		View d = a.getWindow().getDecorView();
		// Masking with all ignores any other visibility flags.
		int hide = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, all = hide | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(all, d.getSystemUiVisibility() & all);
		// The flags are cleared on purpose; after regaining focus and 2 s of looper time, they are
		// expected to be set again.
		d.setSystemUiVisibility(0);
		a.onWindowFocusChanged(true);
		idle(2000);
		assertEquals(all, d.getSystemUiVisibility() & all);
	}

	@Test
	public void resumeRegistersNetworkReceiverOnceAndTellsMsdk() {
		var c = start(intent());
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The type name is set on the default network info so the receiver logs "WIFI"; a null
		// network info later logs "none".
		ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", "WIFI");
		c.pause();
		assertTrue(MSDKManager.getInstance().paused);
		c.resume();
		assertFalse(MSDKManager.getInstance().paused);
		assertEquals(1, receivers());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		// (?s) lets .* span newlines, and the pattern requires the WIFI line to come before the
		// none line.
		assertTrue(log().matches("(?s).*SendLog: NetworkStateReceiver, network: WIFI\n.*SendLog: NetworkStateReceiver, network: none\n.*"));
		c.pause().stop().destroy();
		assertEquals(0, receivers());
	}

	@Test
	public void commandLineFileWordsAreAppended() throws Exception {
		// Words are split on spaces, tabs and CRLF, and -systemallocator is dropped. The rest is
		// appended after a given "-x", with no leading space when there is none.
		assets("unity_commands.txt", "-a\r\n-b\t\t-systemallocator  -c\r\n");
		assertEquals("-x -a -b -c", cmd(start(intent().putExtra("unity", "-x"))));
		assertEquals("-a -b -c", cmd(start(intent())));
	}

	@Test
	public void commandLineWithoutKeptWordsStaysAsGiven() throws Exception {
		assets("unity_commands.txt", " \r\n\t-systemallocator \n");
		// A file that holds only blanks and dropped words leaves the given command line unchanged.
		assertEquals("-x", cmd(start(intent().putExtra("unity", "-x"))));
	}

	@Test
	public void launcherDeepLinkAndNotificationReachGame() {
		Bundle b = new Bundle();
		b.putString("name", "daily");
		// The launcher forwards both its VIEW data and the notification bundle to the game.
		// getDeepLinkURI returns the link once and "" after that, while GetDeepLinkUrl keeps it.
		Intent li = new Intent(Intent.ACTION_VIEW, Uri.parse("moba://room/7")).putExtra(NB, b);
		MobaGameMainActivity l = Robolectric.buildActivity(MobaGameMainActivity.class, li).create().get();
		l.CheckNextLoadStep("test");
		start(shadowOf(l).getNextStartedActivity());
		assertEquals("daily", launch());
		assertEquals("moba://room/7", getDeepLinkURI());
		assertEquals("", getDeepLinkURI());
		assertEquals("moba://room/7", GetDeepLinkUrl());
	}

	@Test
	public void deepLinkDataBeatsExtraEmptyKeepsNewIntentReplaces() {
		Bundle b = new Bundle();
		b.putString("name", "n");
		// The intent data wins over the DL extra. On a new intent, an empty DL extra keeps the
		// current link and a non-empty one replaces it.
		var c = start(intent().setData(Uri.parse("moba://a")).putExtra(DL, "moba://b").putExtra(NB, b));
		assertEquals("moba://a", GetDeepLinkUrl());
		assertEquals("n", launch());
		c.newIntent(intent().putExtra(DL, ""));
		assertEquals("moba://a", mDeepLinkUri);
		c.newIntent(intent().putExtra(DL, "moba://c"));
		assertEquals("moba://c", getDeepLinkURI());
		assertEquals("moba://c", GetDeepLinkUrl());
	}

	@Test
	public void tag3000RestartsThroughLauncherCopiesNewAssetsAndKills() throws Exception {
		// Tag 3000 is removed from the intent and relaunches the launcher with tag 2000. It copies
		// liblogic into the data folder and UnityData into UnityData_NEW, then kills the process.
		assets("comlibs/arm64-v8a/liblogic.bytes", "so", "UnityData/d", "ud");
		var c = start(intent());
		tag(c, 3000);
		assertFalse(c.get().getIntent().hasExtra(TAG));
		Intent sent = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MobaGameMainActivityWithExtractor.class.getName(), sent.getComponent().getClassName());
		assertEquals(2000, sent.getIntExtra(TAG, 0));
		assertEquals("so", read(data("comlibs/arm64-v8a/liblogic.bytes")));
		assertEquals("ud", read(data("UnityData_NEW/d")));
		assertTrue(killed() && c.get().isFinishing());
	}

	@Test
	public void tagRulesSameVersionNoCopy6000KillsOthersNothing() throws Exception {
		assets("UnityData/d", "ud");
		// Copying the APK's own realversion.xml makes the versions match; tag 3000 then copies
		// nothing but still kills the process.
		write(data("version/android/realversion.xml"), read(new File("src/main/assets/version/android/realversion.xml")));
		var c = start(intent());
		tag(c, 3000);
		assertTrue(killed() && !data("UnityData").exists());
		ShadowProcess.clearKilledProcesses();
		c = start(intent());
		// Drains any start made during setup, so the later null check only sees what tag 1234
		// does.
		shadowOf(c.get()).getNextStartedActivity();
		tag(c, 1234);
		assertFalse(killed() || c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		tag(c, 6000);
		assertTrue(killed() && c.get().isFinishing());
	}

	@Test
	public void activityResultReachesListenersMsdkImageHelperPermission() throws Exception {
		var a = start(intent()).get();
		// The throwing listener is added first; the second listener still records the result. -1
		// is RESULT_OK, so the picked image is also copied, and the MSDK account manager and
		// Permission see the result.
		AddGameActivityEventListener(listener(true));
		AddGameActivityEventListener(listener(false));
		a.startActivityForResult(new Intent(Intent.ACTION_PICK), PICK);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked(a)));
		assertEquals(List.of("a" + PICK + "/-1"), calls);
		assertEquals("png", read(ext("sdk_image.png")));
		assertTrue(log().contains("MSDKAccountManager: onActivityResult, requestCode: " + PICK));
		assertTrue(log().contains("Permission: onActivityResult, requestCode: " + PICK));
	}

	@Test
	public void imageHelperIgnoresOtherResultsListenersSeeThem() throws Exception {
		var a = start(intent()).get();
		AddGameActivityEventListener(listener(false));
		Intent d = new Intent().setData(picked(a));
		// A canceled result (0) or a different request code writes no image, while the listeners
		// still see both results.
		a.onActivityResult(PICK, Activity.RESULT_CANCELED, d);
		a.onActivityResult(PICK + 1, Activity.RESULT_OK, d);
		assertEquals(List.of("a" + PICK + "/0", "a" + (PICK + 1) + "/-1"), calls);
		assertFalse(ext("sdk_image.png").exists());
	}

	@Test
	public void permissionResultReachesAllListenersThenPermission() {
		var a = start(intent()).get();
		// A null listener is skipped, and the same listener added twice is called twice.
		AddGameActivityEventListener(null);
		AddGameActivityEventListener(listener(true));
		GameActivityEventListener l = listener(false);
		AddGameActivityEventListener(l);
		AddGameActivityEventListener(l);
		a.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
		assertEquals(List.of("p7", "p7"), calls);
		assertTrue(log().contains("Permission: onRequestPermissionsResult, requestCode: 7"));
	}

	@Test
	public void csharpCallsCopyLibraryStopSplashSdPathDebug() throws Exception {
		var a = Robolectric.buildActivity(G, intent()).create().start().postCreate(null).resume().get();
		write(data("comlibs/arm64-v8a/liblogic.bytes"), "so");
		write(data("UnityData/d"), "ud");
		// Architecture 3 is accepted. The copy puts liblogic at GetSOPath and UnityData into
		// UnityData_NEW, and the splash stays visible until C# stops it.
		assertTrue(SetCPUArchitecture(3) && CopySOToAppLib());
		assertEquals("so", read(new File(GetSOPath())));
		assertEquals("ud", read(data("UnityData_NEW/d")));
		assertEquals(View.VISIBLE, splash(a).getVisibility());
		StopSplashScreenFromCSharp();
		assertEquals(View.INVISIBLE, splash(a).getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().toString(), getSDPath());
		SetDebug(true);
		idle(2000);
		// SetDebug(true) is logged and, within 2 s, forces the system bars hidden.
		assertTrue(log().contains("SetDebug: true\n") && log().contains("dismissSystemBar, forceSet: true"));
	}

	@Test
	public void csharpCallFailuresReportAndShowNoSpaceDialog() {
		start(intent());
		// The copy fails both before any architecture is set and with architecture 2 and no files,
		// while 5 is rejected. The failure is reported and the dialog is shown.
		assertFalse(CopySOToAppLib());
		assertFalse(SetCPUArchitecture(5));
		assertTrue(SetCPUArchitecture(2));
		assertFalse(CopySOToAppLib());
		idle(0);
		assertTrue(log().contains("SendError: Copy so failed") && ShadowDialog.getLatestDialog().isShowing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", getSDPath());
	}

	@Test
	public void traceRouteSendsHopsToUnityOneAtATime() throws Exception {
		// The host is taken from the URL. The second call comes while the first trace runs and is
		// ignored, so "Other" never appears.
		TraceRt("http://127.0.0.1/x", 3, "Net");
		TraceRt("127.0.0.1", 3, "Other");
		String m = " method: OnTraceRoute, msg: 1 127.0.0.1\n", hop = "Unity: UnitySendMessage, obj: Net," + m, again = "obj: Again," + m;
		// Polls for up to 200 × 50 ms, which is 10 s of real time, for the first hop sent to
		// Unity.
		for (int i = 0; i < 200 && !log().contains(hop); i++) Thread.sleep(50);
		TraceStop(false);
		assertTrue(log().contains(hop) && log().contains("SendError: TraceRoute: 1 127.0.0.1\n") && !log().contains("Other"));
		// A new trace starts once the previous one has been stopped.
		TraceRt("127.0.0.1", 1, "Again");
		for (int i = 0; i < 200 && !log().contains(again); i++) Thread.sleep(50);
		TraceStop(true);
		assertTrue(log().contains(again));
	}
}
