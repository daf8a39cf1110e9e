/*
 * Loads the SDK's JSON configuration files, preferring a copy cached in SharedPreferences and
 * otherwise reading the asset file of the same name and caching what was read. For the app-config
 * file, makeLocalConfig copies the report strategy, report host and key, log settings, IP/host
 * list and help-desk settings into static fields that other code reads. checkNewVersionOfPackage
 * runs once per process, before the first lookup, and clears both cached files when the app's
 * version name changes, so a new package re-reads its assets. getAppConfig loads the info file on
 * first use and then reads single keys from it.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfigManager {
	/**
	 * Raw JSON of the info file; an empty string means it is not loaded yet, which makes
	 * getAppConfig load it.
	 */
	private static String localAppInfo = "";

	private static String localAppConfig = "";

	private static final String TAG = "AppConfigManager";

	// 保存关于app的配置文件
	private static final String CONFIG_FILE_NAME = "MSDKApp-Info.json";

	// 游戏配置信息名称
	private static final String FILE_MSDK_APP_CONFIG = "MSDKApp-Config.json";

	// sdk版本
	public static final String SDK_VERSION = "1.1.7.5";

	// 首次启动时检查版本的标识
	private static boolean isFirstLaunch = true;
	/**
	 * Preference key holding the app version name seen on the last launch.
	 */
	private static final String KEY_APP_VERSION = "key_app_version";
	/**
	 * Stays null until checkNewVersionOfPackage or getContextSetting opens the store; until then
	 * the set helpers do nothing and getAppStringValue returns "".
	 */
	private static SharedPreferences preferences;
	public static boolean config_enable_sdk_log_report = true;
	public static int config_sdk_log_report_max_filesize = 100;
	public static boolean isEvnProd = false;

	/**
	 * These report defaults stay in force until makeLocalConfig reads "report_strategy"; a missing
	 * key there stops the reads, so fields after it keep their old values.
	 */
	public static int config_heartbeat_interval = 60;


	public static int config_background_timeout = 300;


	public static int config_report_batch_num = 5; // 分批上报的条数


	public static String config_report_host = "";
	public static String config_report_key = "";

	public static int config_local_cache_limit = 200;
	public static int config_local_cache_batch_num = 50;

	/**
	 * Null until the app-config file is parsed, then replaced by a new list on each parse.
	 */
	private static ArrayList<IPHost> ipHosts = null;
	private static AIHelpConfig aiHelpConfig = null;

	/**
	 * Returns the file's JSON text from the preference cache or from assets, and always passes it
	 * through makeLocalConfig so the static fields match what is returned.
	 */
	public static String GetLocalAppConfig(String configFileName) {
		checkNewVersionOfPackage();
		//		判断SharedPreference中有没有缓存数据
		String appInfoData = getContextSetting(configFileName);

		// Only a cached value longer than 10 characters counts as a hit, so the "" written on a
		// version change falls through to the assets.
		if (!TextUtils.isEmpty(appInfoData) && (appInfoData.length() > 10)) {
			BaseUtil.MSDKLogD(TAG, "\u8bfb\u53d6\u5230SP\u7f13\u5b58\uff1a" + configFileName);
			if (!TextUtils.isEmpty(configFileName) && configFileName.equals(CONFIG_FILE_NAME)) {
				localAppInfo = appInfoData;
			}
			makeLocalConfig(configFileName, appInfoData);
			return appInfoData;
		} else {
			ByteArrayOutputStream outStream = null;
			InputStream inStream = null;

			// 读取assets失败时保留缓存中的值
			String resultVal = appInfoData;
			try {
				try {
					inStream = BaseUtil.getContext().getResources().getAssets().open(configFileName);
					BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig, fileName: " + configFileName);
				} catch (Throwable t) {
					BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, fileName: " + configFileName + ", open Throwable: " + t.toString());
				}
				outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				// Copies the asset in 1024-byte chunks until read returns -1 at end of stream.
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.flush();
				// The config files are UTF-8 JSON.
				resultVal = new String(outStream.toByteArray(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != outStream) {
				try {
					outStream.close();
				} catch (Throwable t) {
					BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + t.toString());
				}
			}
			if (null != inStream) {
				try {
					inStream.close();
				} catch (Throwable t) {
					BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + t.toString());
				}
			}
			// Only the info file feeds localAppInfo; other files are just returned and parsed.
			if (!TextUtils.isEmpty(configFileName) && configFileName.equals(CONFIG_FILE_NAME)) {
				localAppInfo = resultVal;
			}
			// Writing the text back makes the next call a cache hit; an empty result is not
			// stored.
			if (!TextUtils.isEmpty(configFileName) && !TextUtils.isEmpty(resultVal)) {
				setAppStringValue(configFileName, resultVal);
			}
			makeLocalConfig(configFileName, resultVal);
			return resultVal;
		}
	}

	/**
	 * Get Config By Key
	 *
	 * @return the value stored under the key, or null
	 */
	public static Object getAppConfig(String key) {
		// Returns the raw JSON value (String, Integer, JSONObject and so on), or null when the key
		// is empty, absent, or the JSON cannot be parsed.
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		if (TextUtils.isEmpty(localAppInfo)) {
			localAppInfo = GetLocalAppConfig(CONFIG_FILE_NAME);
		}
		try {
			// The JSON is parsed again on every call; JSONObject.get throws for a missing key,
			// which the catch turns into null.
			JSONObject mJSONObject = new JSONObject(localAppInfo);
			return mJSONObject.get(key);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the shared store in multi-process mode and returns "" if opening or reading fails.
	 */
	private static String getContextSetting(String configFileName) {
		Context context = BaseUtil.getContext();
		String JSONData = "";
		try {
			preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS);
			JSONData = getAppStringValue(configFileName);
			if (!TextUtils.isEmpty(JSONData)) {
				BaseUtil.MSDKLogD(TAG, "getContextSetting:" + configFileName + "  " + JSONData);
			}
		} catch (Exception e) {

		}
		return JSONData;
	}

	public static void setAppStringValue(String key, String value) {
		if (preferences != null) {
			// commit writes synchronously, so the value is on disk before the method returns.
			preferences.edit().putString(key, value).commit();
		}
	}

	public static void setAppBooleanValue(String key, Boolean value) {
		if (preferences != null) {
			preferences.edit().putBoolean(key, value).commit();
		}
	}

	public static void setAppIntValue(String key, Integer value) {
		if (preferences != null) {
			preferences.edit().putInt(key, value).commit();
		}
	}

	public static String getAppStringValue(String key) {
		if (preferences != null && preferences.contains(key)) {
			return preferences.getString(key, "");
		} else {
			return "";
		}
	}


	/**
	 * Acts only on the app-config file name; any other name is ignored. Each section is parsed in
	 * its own try block, so one bad section does not stop the others.
	 */
	public static void makeLocalConfig(String configFileName, String retData) {

		/**
		 * 配置文件里的上报策略配置生效，默认上报策略配置如下：可以直接修改。
		 */
		if (FILE_MSDK_APP_CONFIG.equals(configFileName)) {
			try {
				if (!TextUtils.isEmpty(retData)) {
					JSONObject mJSONObject = new JSONObject(retData);
					JSONObject mReportJSONObject = null;
					try {
						mReportJSONObject = mJSONObject.getJSONObject("report_strategy");
						config_heartbeat_interval = mReportJSONObject.getInt("online_heartbeat_interval");
						config_background_timeout = mReportJSONObject.getInt("background_timeout");
						config_report_batch_num = mReportJSONObject.getInt("report_batch_num");
						config_local_cache_limit = mReportJSONObject.getInt("local_cache_limit");
						config_local_cache_batch_num = mReportJSONObject.getInt("local_cache_batch_num");
					} catch (Exception ec) {
						BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + ec);
					}

					// 上报地址
					try {
						JSONObject mReportUrlJSONObject = mJSONObject.getJSONObject("report");
						// 缓存域名
						config_report_host = mReportUrlJSONObject.getString("sdk_report_compact_url");
						if (TextUtils.isEmpty(config_report_host)) {
							config_report_host = mReportUrlJSONObject.getString("sdk_report_url");
						}
						// 缓存密钥
						config_report_key = mReportUrlJSONObject.getString("sdk_report_key");
					} catch (Exception e) {
						BaseUtil.MSDKLogD(TAG, "makeLocalConfig report error:" + e);
					}

					// 是否有日志上报能力
					try {
						JSONObject jsonLogger = mJSONObject.getJSONObject("sdk_log_strategy");

						if (jsonLogger != null) {
							config_enable_sdk_log_report = jsonLogger.getBoolean("enable_sdk_log_report");
							config_sdk_log_report_max_filesize = jsonLogger.getInt("sdk_log_report_max_filesize");

							// Kept under separate preference keys so they survive independently of
							// the cached JSON.
							setAppBooleanValue("msdk_xlog_enable_sdk_log_report", config_enable_sdk_log_report);
							setAppIntValue("msdk_xlog_sdk_log_report_max_filesize", config_sdk_log_report_max_filesize);

							BaseUtil.MSDKLogD(TAG, "makeLocalConfig jsonLogger config_enable_sdk_log_report=" + config_enable_sdk_log_report + " config_sdk_log_report_max_filesize=" + config_sdk_log_report_max_filesize);
						}
					} catch (Exception e) {
						BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_log_strategy error:" + e);
					}

					try {
						JSONObject mReportUrlJSONObject = mJSONObject.getJSONObject("report");
						// 缓存上报地址的ip列表
						ipHosts = new ArrayList<IPHost>();
						JSONArray mReportUrlIPsJSONArray = mReportUrlJSONObject.getJSONArray("sdk_report_url_ips");
						if (mReportUrlIPsJSONArray != null && mReportUrlIPsJSONArray.length() > 0) {
							for (int i = 0; i < mReportUrlIPsJSONArray.length(); i++) {
								JSONObject ipHostJsonObject = mReportUrlIPsJSONArray.getJSONObject(i);
								String ip = ipHostJsonObject.getString("ip");
								String host = ipHostJsonObject.getString("host");
								ipHosts.add(new IPHost(ip, host));
							}
						}

					} catch (Exception e) {
						BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_report_url_ips error:" + e);
					}

					try {
						JSONObject onlineAppConfig = mJSONObject.getJSONObject("ai_help");
						// A new object is stored before its fields are read, so a missing key
						// leaves it partly filled.
						aiHelpConfig = new AIHelpConfig();
						aiHelpConfig.setAIHelpAppKey(onlineAppConfig.getString("app_key"));
						aiHelpConfig.setAIHelpAppDomain(onlineAppConfig.getString("app_domain"));
						aiHelpConfig.setAIHelpAppID(onlineAppConfig.getString("app_id"));
						BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp:" + aiHelpConfig.toString());
					} catch (Exception e) {
						BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp error:" + e);
					}

				}
			} catch (Exception e) {
				BaseUtil.MSDKLogE(TAG, "makeLocalConfig error " + e.toString());
			}

		}
	}

	/**
	 * 获取IPHost地址
	 *
	 * @return 取当前时间的取模，作为要使用的ip地址序号
	 */
	public static IPHost getIPHostForReport() {
		try {
			if (ipHosts != null && ipHosts.size() > 0) {
				// Picks an entry by time modulo the list size; with 3 hosts and a time of
				// 10000000007 ms the remainder is 2, so the third entry is used.
				int index = (int) (System.currentTimeMillis() % ipHosts.size());
				return ipHosts.get(index);
			}
		} catch (Exception e) {

		}
		return null;
	}


	public static AIHelpConfig getAiHelpConfig() {
		return aiHelpConfig;
	}

	/**
	 * Returned in seconds-as-string form, exactly as configured, e.g. "300" by default.
	 */
	public static String getBackgroundTimeout() {
		return String.valueOf(config_background_timeout);
	}

	public static String getMSDKAppConfig() {
		return GetLocalAppConfig(FILE_MSDK_APP_CONFIG);
	}

	/**
	 * 判断MSDK环境信息
	 */
	public static void checkMSDKEnvironment() {
		try {
			// A non-string "environment" value makes the cast throw; the catch then leaves
			// isEvnProd as it was.
			String mEnvironment = (String) AppConfigManager.getAppConfig("environment");
			if ("prod".equals(mEnvironment)) {
				isEvnProd = true;
			} else {
				isEvnProd = false;
			}
			Log.w(TAG, "Environment is " + mEnvironment);
		} catch (Exception e) {

		}
	}

	/**
	 * 检查是否是新版本的包，是的话更新本地的配置
	 */
	public static void checkNewVersionOfPackage() {
		// The flag is cleared first, so the check runs at most once per process even if a later
		// step fails.
		if (isFirstLaunch) {
			isFirstLaunch = false;
			Context context = BaseUtil.getContext();
			try {
				preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS);
			} catch (Exception e) {
				BaseUtil.MSDKLogD(TAG, "checkNewVersionOfPackage:" + e);
			}

			String last_app_version = getAppStringValue(KEY_APP_VERSION);
			String app_version = getAppVersionName();
			BaseUtil.MSDKLogD(TAG, "First Lunch Check Version");
			// On a fresh install the stored version is "", which differs from any non-empty
			// version name, so the cached files are cleared and the new version is recorded.
			if (!last_app_version.equals(app_version)) {
				setAppStringValue(CONFIG_FILE_NAME, "");
				setAppStringValue(FILE_MSDK_APP_CONFIG, "");
				setAppStringValue(KEY_APP_VERSION, app_version);
				BaseUtil.MSDKLogD(TAG, "Now Is New Version");
			} else {
				BaseUtil.MSDKLogD(TAG, "Now Is Same Version");
			}
		}
	}

	/**
	 * Returns "" when the package cannot be found.
	 */
	public static String getAppVersionName() {
		String versionName = "";
		Context context = BaseUtil.getContext();
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return versionName;
	}

	public static String getMSDKSDKVersion() {
		return SDK_VERSION;
	}

	private static native String nativeGetRemoteConfig(String param);
}
