/*
 * Reads this app's package name and version name from the package manager into static fields that
 * other code reads directly.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.content.pm.PackageInfo;

public class AppInfo {

	public static String PackageName = "";
	public static String VersionName = "";

	/**
	 * Both fields stay empty until this succeeds, and a failed package lookup propagates to the
	 * caller.
	 */
	public static void Init(Application application) throws Exception {
		PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
		PackageName = info.packageName;
		VersionName = info.versionName;
	}
}
