package com.privotix.unityplugin;

/**
 * Receives the steps of one archive extraction (see Z7Extractor.JavaExtractFile). Calls come on the
 * extracting thread. Either onSucceed or onError ends an extraction, never both.
 */
public interface IExtractCallback {

	void onStart();

	/** The number of entries in the archive, directories included. */
	void onGetFileNum(int fileNum);

	/** One entry done: its name in the archive and its uncompressed size. */
	void onProgress(String filename, long fileSize);

	void onError(int errorCode, String message);

	void onSucceed();
}
