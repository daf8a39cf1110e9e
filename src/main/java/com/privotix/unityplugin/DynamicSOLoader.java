package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DynamicSOLoader {

	private static final String TAG = "DynamicSOLoader";
	private static final String REAL_VERSION_XML = "version/android/realversion.xml";

	// 2 and 3 as DeviceEnvironment.NativeGetCPUArchitecture reports them.
	private static int mCPUArchitecture = 0;

	private static String GetABIName(int architecture) {
		if (architecture == 2)
			return "armeabi-v7a";
		if (architecture == 3)
			return "arm64-v8a";
		return null;
	}

	public static boolean SetCPUArchitecture(int architecture) {
		if (GetABIName(architecture) == null) {
			Log.e(TAG, "SetCPUArchitecture, unknown architecture: " + architecture);
			return false;
		}

		mCPUArchitecture = architecture;
		return true;
	}

	private static String GetApplibPath(Context context, String soName) {
		return context.getDir("applib", Context.MODE_PRIVATE).getAbsolutePath() + "/" + soName + ".so";
	}

	/**
	 * The app-private copy of the library that the game loads.
	 */
	public static String GetApplibPath(String soName) {
		return GetApplibPath(ActivityInstanceManager.GetCurrentActivity(), soName);
	}

	/**
	 * Copies comlibs/abi/soName.bytes of the persistent assets folder, for the architecture set
	 * before, to the app library path.
	 */
	public static boolean CopySOToApplib(String soName, Activity activity) {
		String abi = GetABIName(mCPUArchitecture);
		if (abi == null) {
			Log.e(TAG, "CopySOToApplib, no architecture set");
			return false;
		}

		try {
			File from = new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs/" + abi + "/" + soName + ".bytes");
			DirectoryUtil.CopyDirectory(from, new File(GetApplibPath(activity, soName)));
			return true;
		} catch (Throwable t) {
			Log.e(TAG, "CopySOToApplib, Throwable: " + t.toString());
			return false;
		}
	}

	/**
	 * The file in the app's native library folder, or null when it is not there.
	 */
	public static File GetLibFile(Context context, String name) {
		String libDir = context.getApplicationInfo().nativeLibraryDir;
		if (libDir == null)
			return null;

		File file = new File(libDir, name);
		return file.exists() ? file : null;
	}

	private static byte[] ReadAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean CopyAssetTree(AssetManager assetManager, String path, String destRoot) throws Exception {
		String[] children = assetManager.list(path);
		if (children != null && children.length > 0) {
			for (String child : children) {
				if (!CopyAssetTree(assetManager, path + "/" + child, destRoot))
					return false;
			}
			return true;
		}

		// An empty or missing folder has nothing to copy.
		if (!FileUtile.IsFileExist(path))
			return true;

		int slash = path.lastIndexOf('/');
		return Utils.CopyAsset(assetManager, path, destRoot + path.substring(0, slash), path.substring(slash + 1));
	}

	/**
	 * Copies the APK's comlibs/ and UnityData/ into the persistent assets folder when forced, or
	 * when the APK's realversion.xml differs from the copied one (which is then updated). True
	 * when it copied.
	 */
	public static boolean CheckIfCopyUnityIL2CPPAssets(Context context, boolean force) {
		AssetManager assetManager = context.getAssets();
		String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();
		try {
			if (!force) {
				File copied = new File(assetsDir + REAL_VERSION_XML);
				byte[] apkVersion = ReadAll(assetManager.open(REAL_VERSION_XML));
				if (copied.exists() && java.util.Arrays.equals(apkVersion, ReadAll(new FileInputStream(copied)))) {
					return false;
				}
			}

			if (!CopyAssetTree(assetManager, "comlibs", assetsDir) || !CopyAssetTree(assetManager, "UnityData", assetsDir))
				return false;

			return force || Utils.CopyAsset(assetManager, REAL_VERSION_XML, assetsDir + "version/android", "realversion.xml");
		} catch (Throwable t) {
			Log.e(TAG, "CheckIfCopyUnityIL2CPPAssets, Throwable: " + t.toString());
			return false;
		}
	}

	/**
	 * Unpacks libResources.so, a 7z archive, from the native library folder into the persistent
	 * assets folder, when it is there.
	 */
	public static void CopyUnityIL2CPPLibResources(Context context) {
		File archive = GetLibFile(context, "libResources.so");
		if (archive == null)
			return;

		Z7Extractor.JavaExtractFile(archive.getAbsolutePath(), DeviceEnvironment.GetPersistentAssetsDataPath(), new IExtractCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onGetFileNum(int fileNum) {
			}

			@Override
			public void onProgress(String filename, long fileSize) {
			}

			@Override
			public void onError(int errorCode, String message) {
				Log.e(TAG, "CopyUnityIL2CPPLibResources, onError: " + errorCode + ", message: " + message);
			}

			@Override
			public void onSucceed() {
				Log.d(TAG, "CopyUnityIL2CPPLibResources, onSucceed");
			}
		});
	}
}
