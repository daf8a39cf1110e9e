package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts 7z archives with Apache Commons Compress (LZMA/LZMA2 through org.tukaani:xz).
 */
public class Z7Extractor {

	private static final String TAG = "Z7Extractor";

	/** The archive could not be opened or read (missing, damaged, unsupported). */
	private static final int ERROR_ARCHIVE = 1;
	/** An entry's name would land outside the output folder. */
	private static final int ERROR_ENTRY_PATH = 2;
	/** A folder or file could not be written under the output folder. */
	private static final int ERROR_WRITE = 3;
	/** Anything else (bad arguments, unexpected failure). */
	private static final int ERROR_OTHER = 4;

	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Extracts every entry of the 7z archive into outDir, reporting onStart, onGetFileNum, then
	 * onProgress per entry, and onSucceed at the end. The first failure is reported through onError
	 * and ends the extraction; entries already written stay.
	 */
	public static void JavaExtractFile(String archive, String outDir, IExtractCallback cb) {
		cb.onStart();

		if (archive == null || archive.length() == 0 || outDir == null || outDir.length() == 0) {
			cb.onError(ERROR_OTHER, "bad arguments, archive: " + archive + ", outDir: " + outDir);
			return;
		}

		int errorCode = ERROR_OTHER;
		String errorMessage = null;

		SevenZFile sevenZFile = null;
		try {
			File outFolder = new File(outDir);
			if (!outFolder.isDirectory() && !outFolder.mkdirs()) {
				errorCode = ERROR_WRITE;
				throw new IOException("cannot create output folder: " + outFolder.getAbsolutePath());
			}
			String outCanonical = outFolder.getCanonicalPath();
			String outPrefix = outCanonical.endsWith(File.separator) ? outCanonical : outCanonical + File.separator;

			errorCode = ERROR_ARCHIVE;
			sevenZFile = SevenZFile.builder().setFile(new File(archive)).get();

			int count = 0;
			for (SevenZArchiveEntry ignored : sevenZFile.getEntries()) {
				count++;
			}
			cb.onGetFileNum(count);

			byte[] buffer = new byte[BUFFER_SIZE];
			SevenZArchiveEntry entry;
			while (true) {
				errorCode = ERROR_ARCHIVE;
				entry = sevenZFile.getNextEntry();
				if (entry == null) {
					break;
				}

				String name = entry.getName();
				// Archives made on Windows may use backslashes between folders.
				String relative = name == null ? "" : name.replace('\\', '/');
				errorCode = ERROR_ENTRY_PATH;
				File target = new File(outCanonical, relative);
				String targetCanonical = target.getCanonicalPath();
				if (relative.length() == 0 || !targetCanonical.startsWith(outPrefix)) {
					throw new IOException("entry outside the output folder: " + name);
				}

				errorCode = ERROR_WRITE;
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						throw new IOException("cannot create folder: " + targetCanonical);
					}
				} else if (!entry.isAntiItem()) {
					File parent = target.getParentFile();
					if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("cannot create folder: " + parent.getAbsolutePath());
					}

					OutputStream out = new FileOutputStream(target);
					try {
						if (entry.hasStream()) {
							while (true) {
								errorCode = ERROR_ARCHIVE;
								int read = sevenZFile.read(buffer, 0, buffer.length);
								if (read < 0) {
									break;
								}
								errorCode = ERROR_WRITE;
								out.write(buffer, 0, read);
							}
						}
						errorCode = ERROR_WRITE;
						out.flush();
					} finally {
						out.close();
					}
				}

				cb.onProgress(name, entry.getSize());
			}
		} catch (Throwable t) {
			errorMessage = t.toString();
		} finally {
			if (sevenZFile != null) {
				try {
					sevenZFile.close();
				} catch (Throwable t) {
					// Nothing left to read from it.
				}
			}
		}

		// Called outside the try so that a failure inside the caller's callback is not reported
		// as a second outcome.
		if (errorMessage != null) {
			Log.e(TAG, "JavaExtractFile, " + archive + ", error " + errorCode + ": " + errorMessage);
			cb.onError(errorCode, errorMessage);
		} else {
			cb.onSucceed();
		}
	}

	/**
	 * On a background thread: copies the APK asset to a temporary file in the cache folder and
	 * extracts it into the persistent assets folder. Posts ExtractProgressHandler.MSG_TOTAL_COUNT,
	 * one MSG_PROGRESS per entry, and MSG_FINISHED at the end, or MSG_ERROR (and nothing after it)
	 * on failure.
	 */
	public static void StartExtract(final Handler handler, final String assetName) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Throwable t) {
				}

				File tempFile = null;
				try {
					Activity activity = ActivityInstanceManager.GetCurrentActivity();
					if (activity == null) {
						post(handler, ExtractProgressHandler.MSG_ERROR, 0, "StartExtract, no current activity");
						return;
					}

					try {
						tempFile = File.createTempFile("z7_", ".tmp", activity.getCacheDir());
						InputStream in = activity.getAssets().open(assetName);
						try {
							OutputStream out = new FileOutputStream(tempFile);
							try {
								byte[] buffer = new byte[BUFFER_SIZE];
								int read;
								while ((read = in.read(buffer)) >= 0) {
									out.write(buffer, 0, read);
								}
								out.flush();
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
					} catch (Throwable t) {
						Log.e(TAG, "StartExtract, copy " + assetName + " failed: " + t.toString());
						post(handler, ExtractProgressHandler.MSG_ERROR, 0, "copy " + assetName + " failed: " + t.toString());
						return;
					}

					JavaExtractFile(tempFile.getAbsolutePath(), DeviceEnvironment.GetPersistentAssetsDataPath(), new IExtractCallback() {
						@Override
						public void onStart() {
							Log.d(TAG, "StartExtract, onStart: " + assetName);
						}

						@Override
						public void onGetFileNum(int fileNum) {
							post(handler, ExtractProgressHandler.MSG_TOTAL_COUNT, fileNum, null);
						}

						@Override
						public void onProgress(String filename, long fileSize) {
							post(handler, ExtractProgressHandler.MSG_PROGRESS, 0, filename);
						}

						@Override
						public void onError(int errorCode, String message) {
							post(handler, ExtractProgressHandler.MSG_ERROR, errorCode, message);
						}

						@Override
						public void onSucceed() {
							Log.d(TAG, "StartExtract, onSucceed: " + assetName);
							post(handler, ExtractProgressHandler.MSG_FINISHED, 0, null);
						}
					});
				} catch (Throwable t) {
					Log.e(TAG, "StartExtract, Throwable: " + t.toString());
					post(handler, ExtractProgressHandler.MSG_ERROR, 0, t.toString());
				} finally {
					if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
						Log.e(TAG, "StartExtract, cannot delete " + tempFile.getAbsolutePath());
					}
				}
			}
		}, "Z7Extractor");
		thread.start();
	}

	private static void post(Handler handler, int what, int arg1, Object obj) {
		if (handler == null) {
			return;
		}
		handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
	}
}
