package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;

/**
 * Extracts 7z archives with Apache Commons Compress (LZMA/LZMA2 through org.tukaani:xz).
 */
public class Z7Extractor {

	private static final String TAG = "Z7Extractor";

	// The error code IExtractCallback.onError gets: the archive could not be read or written out.
	public static final int ERROR_EXTRACT = 1;

	/**
	 * Extracts every entry of the archive into outDir: onStart, onGetFileNum, onProgress per entry,
	 * then onSucceed, or onError at the first failure (entries already written stay).
	 */
	public static void JavaExtractFile(String archive, String outDir, IExtractCallback cb) {
		cb.onStart();

		String error = null;
		try (SevenZFile sevenZFile = SevenZFile.builder().setFile(new File(archive)).get()) {
			String outPath = new File(outDir).getCanonicalPath() + File.separator;
			Iterable<SevenZArchiveEntry> entries = sevenZFile.getEntries();
			int count = 0;
			for (SevenZArchiveEntry ignored : entries)
				count++;
			cb.onGetFileNum(count);

			for (SevenZArchiveEntry entry : entries) {
				File target = new File(outPath, entry.getName());
				// An entry may not land outside the output folder.
				if (!target.getCanonicalPath().startsWith(outPath))
					throw new IOException("entry outside the output folder: " + entry.getName());

				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Utils.CopyStream(sevenZFile.getInputStream(entry), target);
				}
				cb.onProgress(entry.getName(), entry.getSize());
			}
		} catch (Throwable t) {
			error = t.toString();
		}

		// Outside the try, so that a failure in the caller's callback is not reported as a second
		// outcome.
		if (error != null) {
			Log.e(TAG, "JavaExtractFile, " + archive + ": " + error);
			cb.onError(ERROR_EXTRACT, error);
		} else {
			cb.onSucceed();
		}
	}

	/**
	 * On a background thread, copies the APK asset into the cache folder and extracts it into the
	 * persistent assets folder, posting ExtractProgressHandler's messages: the total count, each
	 * entry's name, then the end, or an error and nothing after it.
	 */
	public static void StartExtract(final Handler handler, final String assetName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Activity activity = ActivityInstanceManager.GetCurrentActivity();
				File archive = new File(activity.getCacheDir(), assetName);
				if (!Utils.CopyAsset(activity.getAssets(), assetName, activity.getCacheDir().getAbsolutePath(), assetName)) {
					handler.obtainMessage(ExtractProgressHandler.MSG_ERROR, "copy " + assetName + " failed").sendToTarget();
					return;
				}

				JavaExtractFile(archive.getAbsolutePath(), DeviceEnvironment.GetPersistentAssetsDataPath(), new IExtractCallback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onGetFileNum(int fileNum) {
						handler.obtainMessage(ExtractProgressHandler.MSG_TOTAL_COUNT, fileNum, 0).sendToTarget();
					}

					@Override
					public void onProgress(String filename, long fileSize) {
						handler.obtainMessage(ExtractProgressHandler.MSG_PROGRESS, filename).sendToTarget();
					}

					@Override
					public void onError(int errorCode, String message) {
						handler.obtainMessage(ExtractProgressHandler.MSG_ERROR, message).sendToTarget();
					}

					@Override
					public void onSucceed() {
						handler.sendEmptyMessage(ExtractProgressHandler.MSG_FINISHED);
					}
				});
				archive.delete();
			}
		}, TAG).start();
	}
}
