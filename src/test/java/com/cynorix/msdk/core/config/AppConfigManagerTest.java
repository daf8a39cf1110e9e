/*
 * Tests AppConfigManager in Robolectric. The manager reads JSON config assets and caches each one
 * in a shared preference under the asset's name. It replaces that cache when the recorded app
 * version changes, and it parses report, heartbeat and AI help settings into static fields. setUp
 * puts the manager's private and public statics back to first-launch values, so each test sees
 * only the state it creates itself.
 */
package com.cynorix.msdk.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorix.msdk.core.util.BaseUtil;
import com.privotix.unityplugin.TestAssets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {

	private static final String INFO = "MSDKApp-Info.json";
	private static final String CONFIG = "MSDKApp-Config.json";
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		BaseUtil.setContext(RuntimeEnvironment.getApplication());
		// The preference file the manager caches into; the tests seed it and inspect it directly.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE);
		// Without these resets, cached info and parsed hosts from an earlier test would carry over
		// into the next one.
		setStatic("isFirstLaunch", true);
		setStatic("localAppInfo", "");
		setStatic("ipHosts", null);
		setStatic("aiHelpConfig", null);
		// These are the defaults that partialOrBadKeysKeepWhatWasRead expects to survive bad keys:
		// 60, 300 and 5.
		AppConfigManager.config_report_host = "";
		AppConfigManager.config_heartbeat_interval = 60;
		AppConfigManager.config_background_timeout = 300;
		AppConfigManager.config_report_batch_num = 5;
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = AppConfigManager.class.getDeclaredField(name);
		field.setAccessible(true);
		// The receiver is null because the field is static.
		field.set(null, value);
	}

	@Test
	public void readsTheAssetOnceThenTheCache() {
		String config = AppConfigManager.getMSDKAppConfig();
		assertTrue(config.contains("report_strategy"));
		// The first read stores the asset text in the cache. The second read returns the seeded
		// value, which shows that the asset is not read again while a cache entry exists.
		assertEquals(config, prefs.getString(CONFIG, ""));
		assertEquals("test", AppConfigManager.getAppConfig("environment"));

		prefs.edit().putString(CONFIG, "{\"cached\": true}").commit();
		assertEquals("{\"cached\": true}", AppConfigManager.getMSDKAppConfig());
	}

	@Test
	public void newVersionBlanksTheCacheAndShortValuesCountAsMissing() {
		// The stored version "0.9" differs from the app's "1.0". The cached prod info is therefore
		// ignored, the asset's "test" environment is read, and "1.0" is recorded.
		prefs.edit().putString("key_app_version", "0.9").putString(INFO, "{\"environment\": \"prod\"}").commit();
		assertTrue(AppConfigManager.GetLocalAppConfig(INFO).contains("\"test\""));
		assertEquals("1.0", prefs.getString("key_app_version", ""));

		// Same version now: a long cached value is used, a short one is read from the asset again.
		prefs.edit().putString(INFO, "{\"environment\": \"prod\"}").commit();
		assertTrue(AppConfigManager.GetLocalAppConfig(INFO).contains("prod"));
		// The two cached values differ in length: 23 characters for the prod entry and 8 here.
		// Only the shorter one is treated as missing, so the asset is read again.
		prefs.edit().putString(INFO, "{\"a\": 1}").commit();
		assertTrue(AppConfigManager.GetLocalAppConfig(INFO).contains("\"test\""));
	}

	@Test
	public void readsAndCachesTheAssetAsUtf8() throws Exception {
		// The accented and CJK characters check that the asset bytes are decoded as UTF-8, both in
		// the returned string and in the cached copy.
		String text = "{\"title\": \"Caf\u00e9 \u6e38\u620f\"}";
		TestAssets.add(Map.of("Utf8.json", text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(text, AppConfigManager.GetLocalAppConfig("Utf8.json"));
		assertEquals(text, prefs.getString("Utf8.json", ""));
	}

	@Test
	public void missingAssetGivesTheCachedValueOrEmpty() {
		assertEquals("", AppConfigManager.GetLocalAppConfig("Missing.json"));
		assertFalse(prefs.contains("Missing.json"));
		// Once the missing asset has a cached value, that value is returned even though it is
		// short, because there is no asset to replace it.
		prefs.edit().putString("Missing.json", "short").commit();
		assertEquals("short", AppConfigManager.GetLocalAppConfig("Missing.json"));
	}

	@Test
	public void makesTheLocalConfigFromTheAsset() {
		AppConfigManager.getMSDKAppConfig();
		// The expected values come from the test MSDKApp-Config.json: the compact report URL
		// becomes the host, and the first IP entry and the AI help key are parsed into objects.
		assertEquals("http://127.0.0.1:8080/report/compact", AppConfigManager.config_report_host);
		assertEquals("local-report-key", AppConfigManager.config_report_key);
		assertEquals("300", AppConfigManager.getBackgroundTimeout());
		assertTrue(prefs.getBoolean("msdk_xlog_enable_sdk_log_report", false));
		assertEquals(100, prefs.getInt("msdk_xlog_sdk_log_report_max_filesize", 0));
		assertEquals("127.0.0.1", AppConfigManager.getIPHostForReport().getIp());
		assertEquals("local-app-key", AppConfigManager.getAiHelpConfig().getAIHelpAppKey());
	}

	@Test
	public void partialOrBadKeysKeepWhatWasRead() {
		// From the expectations below: the heartbeat 7 is kept, the non-numeric background_timeout
		// stops the report_strategy block, and the batch number stays 5 instead of 9. An empty
		// compact URL falls back to sdk_report_url, an empty IP list leaves no IP host, and a
		// missing AI help app id reads as "".
		AppConfigManager.makeLocalConfig(CONFIG, "{\"report_strategy\": {\"online_heartbeat_interval\": 7, \"background_timeout\": \"x\", \"report_batch_num\": 9},"
				+ " \"report\": {\"sdk_report_compact_url\": \"\", \"sdk_report_url\": \"http://127.0.0.1/r\", \"sdk_report_key\": \"k\", \"sdk_report_url_ips\": []},"
				+ " \"ai_help\": {\"app_key\": \"key\"}}");
		assertEquals(7, AppConfigManager.config_heartbeat_interval);
		assertEquals(300, AppConfigManager.config_background_timeout);
		assertEquals(5, AppConfigManager.config_report_batch_num);
		assertEquals("http://127.0.0.1/r", AppConfigManager.config_report_host);
		assertNull(AppConfigManager.getIPHostForReport());
		assertEquals("key", AppConfigManager.getAiHelpConfig().getAIHelpAppKey());
		assertEquals("", AppConfigManager.getAiHelpConfig().getAIHelpAppID());

		// Neither a call with the info asset's name nor unparseable JSON changes the report host
		// that was parsed earlier.
		AppConfigManager.makeLocalConfig(INFO, "{\"report\": {\"sdk_report_compact_url\": \"other\"}}");
		AppConfigManager.makeLocalConfig(CONFIG, "not json");
		assertEquals("http://127.0.0.1/r", AppConfigManager.config_report_host);
	}

	@Test
	public void checksTheEnvironmentAndVersion() throws Exception {
		prefs.edit().putString("key_app_version", "1.0").putString(INFO, "{\"environment\": \"prod\"}").commit();
		// With a matching version, the cached info's "prod" environment sets the flag.
		AppConfigManager.checkMSDKEnvironment();
		assertTrue(AppConfigManager.isEvnProd);

		// Replacing the in-memory info with one that has no environment clears the flag, so the
		// check reads the static field rather than the preference.
		setStatic("localAppInfo", "{\"other\": 1}");
		AppConfigManager.checkMSDKEnvironment();
		assertFalse(AppConfigManager.isEvnProd);
		assertEquals("1.0", AppConfigManager.getAppVersionName());
	}
}
