/*
 * Prepares the game data on the device before the game is loaded, then hands control on through
 * LoadDexFromAPK or CheckNextLoadStep. onCreate checks persistent flag files and a stored version,
 * deletes stale data, and then takes one of three routes. It either starts play at once, copies
 * packaged assets (in the background followed by unpacking libResources.so, or inline), or
 * extracts Resources.dat through Z7Extractor. While work runs, a splash fade and then a progress
 * screen are shown, and a Handler loop on the UI thread moves the bar toward mTargetPercent, which
 * the extraction calls raise. OnExtractorFinished writes the completion flags and sets the target
 * to 100, after which the loop moves on to the next load step; many boolean fields, some declared
 * in the superclass, are shared by these methods and guard against running twice.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.muf.sdk.DeviceInformation;
import com.muf.sdk.SDKReportClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as its own listener for the splash fades; onAnimationEnd chains fade-in to fade-out and
 * then goes on to the progress screen or the next load step.
 */
public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements Animation.AnimationListener {

	/**
	 * Asset name checked with FileUtile.IsFileExist and passed to Z7Extractor.StartExtract;
	 * whether it is present picks the extraction route in onCreate and
	 * CheckNeedReExtractResources. It is static and not final, so a reassignment affects every
	 * later check.
	 */
	public static String Z7RESOURCE_NAME = "Resources.dat";
	/**
	 * Read by dispatchKeyEvent; static, so it applies to every instance at once.
	 */
	public static boolean mDisableBackButton = true;
	private static String mUnityLogTAG = "JavaClass2";

	private Animation mAnimationFadeIn = null;
	private Animation mAnimationFadeOut = null;

	private View mViewSplash = null;

	/**
	 * Advanced on each progress tick and wrapped from 6 back to 0, so it stays in 0..5.
	 */
	private int mImageIndex = 0;

	/**
	 * Drawable of the progress_bar ImageView; its level, 0 to 10000 for a ClipDrawable, sets how
	 * much of the bar is drawn.
	 */
	private ClipDrawable mProgressBar = null;
	/**
	 * Bar level driven by mRunnable; 10000 is full, and the value keeps rising past that until the
	 * loop ends.
	 */
	private int mCurrentProgress = 0;
	private TextView mProgressBarLabel = null;

	/**
	 * Percent the bar is allowed to chase; the loop only finishes once this is at least 100, which
	 * only OnExtractorFinished sets, because SetExtractorProgress caps it at 99.
	 */
	private int mTargetPercent = 0;
	/**
	 * Set when the loop has handed off to CheckNextLoadStep, so the hand-off happens once.
	 */
	private boolean mIsPercentChecked = false;

	/**
	 * True while a splash is showing that must be followed by the progress screen rather than the
	 * next load step; cleared once the progress screen starts or the run ends.
	 */
	private boolean mNeedExtratDataAndShowLoadingAnimation = false;
	/**
	 * True from the start of a copy or extraction until OnExtractorFinished's UI task runs. While
	 * it is false, SetExtractorFinished and OnExtractorFinished do nothing; while it is true,
	 * CheckNeedReExtractResources starts no second run.
	 */
	private boolean mIsExtracting = false;
	/**
	 * Set once a cleanup thread is started and cleared by that thread when it is done, so
	 * TryToDeleteUnity4 starts no second one meanwhile.
	 */
	private boolean mIsCleaningUnity4 = false;

	/**
	 * Flag file written by OnExtractorFinished; if it exists, Resources.dat is not extracted
	 * again.
	 */
	private String mExtratorPath = "";
	/**
	 * Flag file written by CopyUnityIL2CPPAssets; onCreate copies again when it or realversion.xml
	 * is missing.
	 */
	private String mExtratorPath_XML = "";

	/**
	 * Progress calls counted since SetExtractTotalCount; divided by mAllNeedUnzipCnt it gives
	 * mTargetPercent.
	 */
	protected int mCurrentUnZipCnt = 0;
	protected int mAllNeedUnzipCnt = 0;

	/**
	 * Progress loop body, run every 100 ms through mHandler. Each tick moves the bar by 25 plus
	 * catch-up steps and updates the label. It then either posts itself again or, once the bar is
	 * full and the target has reached 100, hands off to CheckNextLoadStep. Returning early at the
	 * no-space check posts nothing, so the loop stops with mHandler still set.
	 */
	private Runnable mRunnable = new Runnable() {
        public void run() {
			// Stop updating once the no-space error is shown
			if( m_bIsNoSpaceErrorShown  )
				return;

            mImageIndex++;
			// Base step of 25 out of 10000 per tick, so the bar alone would need 400 ticks, about
			// 40 s, to fill.
			mCurrentProgress += 25;

            if (mImageIndex==6)
                mImageIndex = 0;

            mProgressBar.setLevel(mCurrentProgress);

            // Turns the level into a fraction: level 5100 gives 0.51.
            float fRealPercent = mCurrentProgress / 10000f;

            // Show percent cannot over 100%
			if (fRealPercent >= 1)
				fRealPercent = 1;

            // Truncates, so 0.519 shows as 51%.
            int nDisplayPercent = (int) (fRealPercent * 100);

            // Catch-up step: while the shown percent has not passed the target, 100 more is added
            // per tick. With a target of 50, ticks add 125 until the level reaches 5100 (display
            // 51), then only 25, so the bar waits just past the target until progress raises it.
            if(nDisplayPercent <= mTargetPercent) {
            	mCurrentProgress += 100;
            	// When the target is 100 the shown percent never exceeds it, so this branch and
            	// the +500 below apply on every tick: 25+100+100+500 = 725, which fills 0 to 10000
            	// in 14 ticks, about 1.4 s.
            	if (mTargetPercent == 100)
            		mCurrentProgress += 100;
            }

			mProgressBarLabel.setText(nDisplayPercent + "%");

			// Maps the fraction to a pixel offset, since mScreenWidth times mDensity is about the
			// width in pixels. At 1080 px and density 3 (mScreenWidth 360), 50% gives 540, minus
			// 75 for 25 dp, so 465.
			int pt1X = (int)(fRealPercent * mScreenWidth * mDensity);
			pt1X -= (int)(mDensity * 25);

			// Low percents go negative, for example 5% gives 54 - 75 = -21, and are held at 0.
			if( pt1X <= 0 )
				pt1X = 0;

			// Clamp to the right edge
			if( pt1X >= (mWidthPixels - (int)(50*mDensity)) )
				pt1X = (mWidthPixels - (int)(50*mDensity));

			if (com.muf.sdk.Utile.isDebug())
				com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "mCurrentProgress = " + mCurrentProgress + "  mIsPercentChecked= " + mIsPercentChecked + "  mTargetPercent = " + mTargetPercent );

            if (mTargetPercent >= 100) {
            	mCurrentProgress += 500;
            }

			// All four must hold: the bar is full, there was no hand-off yet, the target is at 100
			// and the superclass wait flag is still set. This branch posts no further tick, so the
			// loop stops here, and mHandler is nulled on the UI thread so ShowLoadAnimation can
			// start a fresh loop later.
			if (mCurrentProgress >= 10000 && !mIsPercentChecked && mTargetPercent >= 100 && mNeedWaitPercentFinished) {
                mIsPercentChecked = true;
				mNeedWaitPercentFinished = false;

                MobaGameMainActivityWithExtractor.this.runOnUiThread(new Runnable() {
                    public void run() {
                    	mHandler = null;
                        MobaGameMainActivityWithExtractor.this.CheckNextLoadStep("mTargetPercent>=100");
                    }
                });
            } else {
                // A null mHandler ends the loop; otherwise the next tick runs in 100 ms on the
                // Handler's thread.
                if (mHandler != null) {
                    mHandler.postDelayed(mRunnable, 100);
                }
            }
        }
    };

	/**
	 * Created by ShowLoadAnimation and nulled only by the loop's hand-off; while it is non-null,
	 * ShowLoadAnimation starts no other loop.
	 */
	private Handler mHandler;

	/**
	 * Display size in pixels and the density, refreshed by InitScreenWidth each time the progress
	 * screen is shown.
	 */
	protected int mWidthPixels = 0;
	protected int mHeightPixels = 0;
	protected float mDensity = 0;
	
	/**
	 * Screen width in density-independent units, mWidthPixels / mDensity.
	 */
	protected int mScreenWidth = 0;

	/**
	 * Moves filePath + ".new" into place over filePath when the .new file exists; for example
	 * liblogic.bytes.new replaces liblogic.bytes. The old file is renamed to ".tem" and deleted,
	 * or deleted in place if that rename fails, and then the new file takes its name. If there is
	 * no .new file, nothing changes.
	 */
	protected void RenameFile(String filePath)
	{
		String fileNewPath = filePath + ".new";
		File oldFile = new File(filePath);
		File newFile = new File(fileNewPath);
		if (newFile.exists()) {
			try {
				if (oldFile.exists()) {
					String fileTempPath = filePath + ".tem";
					File tempFile = new File(fileTempPath);
					if (oldFile.renameTo(tempFile)) {
						tempFile.delete();
					}
					else {
						oldFile.delete();
					}
				} else {
					if (com.muf.sdk.Utile.isDebug())
						com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "don't have " + filePath);
				}
			} catch (Throwable t) {
				if (com.muf.sdk.Utile.isDebug())
					com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "rename failed:" + t.toString());

				SDKReportClient.SendError("RenameFile 1:" + t.toString());
			}
			
	    	try {
				// renameTo signals failure by returning false, which is not checked; only thrown
				// errors are reported.
				newFile.renameTo(oldFile);

			} catch (Throwable t) {
				if (com.muf.sdk.Utile.isDebug())
					com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "rename failed2 :" + t.toString());

				SDKReportClient.SendError("RenameFile 2:" + t.toString());
			}
		} else {
			if (com.muf.sdk.Utile.isDebug())
				com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "don't have " + fileNewPath);
		}
	}

	/**
	 * Removes the dragon2017 folder under the persistent data path and under the app files dir, on
	 * a background thread. Both places are checked first, and a thread is started only when at
	 * least one exists; the thread then tries both deletions.
	 */
	protected void TryToDeleteUnity4() {
		if( mIsCleaningUnity4 )
			return;

		boolean need_clean = false;
		try {
			// An error while checking is swallowed, and that place counts as absent.
			String destFolder = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";

			File dir = new File(destFolder);
			if (dir.exists())
				need_clean = true;

		} catch (Throwable t) {
		}

		try {
			String destFolder = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";

			File dir = new File(destFolder);
			if (dir.exists())
				need_clean = true;

		} catch (Throwable t) {
		}

		if( !need_clean )
			return;

		try {
			// Background work: lower priority, a 500 ms pause, then two separate timed delete
			// attempts, so a failure in the first does not stop the second.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Throwable t) {
					}

					try {
						Thread.sleep(500);
					} catch (Throwable t) {
					}

					try {
						long start_time = System.currentTimeMillis();

						String destFolder = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";

						File dir = new File(destFolder);

                        try
                        {
						    DirectoryUtil.DeleteDirectory(dir);
                        }
                        catch (Throwable t2)
                        {
                            Log.d("MobaGameMainActivity", "TryToDeleteUnity4, DeleteDirectory: " + destFolder + " Throwable: " + t2.toString());
                        }

						long end_time = System.currentTimeMillis();
						long elapsed_time = end_time - start_time;

						Log.d("MobaGameMainActivity", "TryToDeleteUnity4, elapsed time: " + elapsed_time + " milliseconds, folder: "
								+ destFolder);

					} catch (Throwable t) {
						t.printStackTrace();
					}

					try
					{
						long start_time = System.currentTimeMillis();

						String destFolder = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";

						File dir = new File(destFolder);

                        try
                        {
						    DirectoryUtil.DeleteDirectory(dir);
                        }
                        catch (Throwable t2)
                        {
                            Log.d("MobaGameMainActivity", "TryToDeleteUnity4, DeleteDirectory: " + destFolder + " Throwable2: " + t2.toString());
                        }

						long end_time = System.currentTimeMillis();
						long elapsed_time = end_time - start_time;

						Log.d("MobaGameMainActivity", "TryToDeleteUnity4, elapsed time: " + elapsed_time + " milliseconds, folder2: "
								+ destFolder);
					} catch (Throwable t) {
						t.printStackTrace();
					}

					// Cleared on the worker thread once both attempts end, so a later call may
					// start again.
					mIsCleaningUnity4 = false;
				}
			});

			thread.start();

			// Set only after start() returns; if start() throws, the flag stays false.
			mIsCleaningUnity4 = true;

		} catch (Throwable t) {
			if (com.muf.sdk.Utile.isDebug())
				com.muf.sdk.Utile.LogError("MobaGameMainActivity", "TryToDeleteUnity4, Throwable: " + t.toString());
		}
	}

	/**
	 * Reason passed to __DeleteExtractorFile__; it only picks the log line.
	 */
	private enum DeleteExtractorType
	{
		DELETE_EXTRACTOR_TYPE_NO_RealVersion,
		DELETE_EXTRACTOR_TYPE_NO_Any_SOFile,
		DELETE_EXTRACTOR_TYPE_NO_MetaData,
		DELETE_EXTRACTOR_TYPE_Archit_Not_Match,
	}


	/**
	 * Removes both flag files, the copy-XML flag and the extractor flag, so later checks see the
	 * data as neither copied nor extracted. Each file is renamed to "_temp" and deleted, or
	 * deleted in place when the rename fails; a missing file is skipped. Each existing flag that
	 * is removed is reported through SDKReportClient.
	 */
	protected void __DeleteExtractorFile__(DeleteExtractorType delete_type) {
		if( delete_type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion )
		{
			Log.d("MobaGameMainActivity", "Delete By no realversion.xml");
		}
		else if( delete_type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match )
		{
			Log.d("MobaGameMainActivity", "Delete By Archit not match");
		}
		else if( delete_type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData )
		{
			Log.d("MobaGameMainActivity", "Delete By no meta data");
		}
		else if( delete_type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile )
		{
			Log.d("MobaGameMainActivity", "Delete By no any so file");
		}

		try {
			File flagFile = new File(mExtratorPath_XML);
			if (flagFile.exists()) {
				Log.d("MobaGameMainActivity", "__DeleteExtractorFile__, xml: " + mExtratorPath_XML);

				SDKReportClient.SendError("Delete ExtractorXML Flag");

				String fileNewPath = mExtratorPath_XML + "_temp";
				File newFile = new File(fileNewPath);
				if(flagFile.renameTo(newFile))
				{
					newFile.delete();
				} else {
					flagFile.delete();
				}
			}

			flagFile = new File(mExtratorPath);
			if (flagFile.exists()) {

				Log.d("MobaGameMainActivity", "__DeleteExtractorFile__, _extractor_: " + mExtratorPath);

				SDKReportClient.SendError("Delete Extractor Flag");

				String fileNewPath = mExtratorPath + "_temp";
				File newFile = new File(fileNewPath);
				if(flagFile.renameTo(newFile))
				{
					newFile.delete();
				} else {
					flagFile.delete();
				}
			}
		} catch (Throwable t) {
			Log.e("MobaGameMainActivity", "__DeleteExtractorFile__, Throwable: " + t.toString());
		}
	}

	/**
	 * Returns false both when the file is absent and when the check throws.
	 */
	private boolean IsFileExist(String path) {
		boolean exist = false;
		File file = new File(path);
		try {
			exist = file.exists();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return exist;
	}

	/**
	 * Deletes the flags when neither liblogic.bytes exists (NO_Any_SOFile), or when at least one
	 * exists but global-metadata.dat does not (NO_MetaData). With a library and the metadata
	 * present it does nothing.
	 */
	protected void CheckIsFileDeleteed() {
		String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();
		String SOFile = assetsDir + "comlibs/armeabi-v7a/liblogic.bytes";
		String SOFile64 = assetsDir + "comlibs/arm64-v8a/liblogic.bytes";
		if (IsFileExist(SOFile) || IsFileExist(SOFile64)) {
			{
				String MetadataDat = assetsDir + "UnityData/Managed/Metadata/global-metadata.dat";
				if (!IsFileExist(MetadataDat)) {
					__DeleteExtractorFile__( DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData );
				}
			}

			return;
		}
		__DeleteExtractorFile__( DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile );
	}

	/**
	 * A missing realversion.xml on disk clears the flags and ends the method. Otherwise pending
	 * ".new" copies are moved into place, then the flags are cleared in either of two cases. One
	 * is that a flag claims the data is ready but the library for this CPU is absent; the other is
	 * that the stored version check asks for it, and then the extracted data is deleted first.
	 */
	protected void CheckNeedDeleteExtractorFlag() {
		try {
			Log.v("MobaGameMainActivity", "check need delete extract tag...");

			String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();

			File extractorFlag = new File(mExtratorPath);
			File copyXMLFlag = new File(mExtratorPath_XML);

			String realVersionXML = assetsDir + "version/android/realversion.xml";
			File realVersionFile = new File(realVersionXML);
			if (realVersionFile.exists() == false) {
				Log.v("MobaGameMainActivity", "can not find realversion.xml at path: " + realVersionXML);
				__DeleteExtractorFile__( DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion );
				return;
			}

			String SOFile = assetsDir + "comlibs/armeabi-v7a/liblogic.bytes";
			String SOFile64 = assetsDir + "comlibs/arm64-v8a/liblogic.bytes";
			String MetadataDat = assetsDir + "UnityData/Managed/Metadata/global-metadata.dat";

			// Runs before the existence checks below, so a newly staged .new library counts as
			// present.
			RenameFile(SOFile);
			RenameFile(SOFile64);
			RenameFile(MetadataDat);

			boolean install_not_right = false;

			// Stays 0 if the native call throws, and then neither architecture branch runs.
			int architecture = 0;
			try {
				architecture = DeviceEnvironment.NativeGetCPUArchitecture();
			} catch (Throwable t) {
				Log.e("MobaGameMainActivity", t.toString());
			}

			Log.v("MobaGameMainActivity", "CPUArchitecture: " + architecture);

			{
				// Value 2 with a flag present requires the armeabi-v7a library and value 3
				// requires arm64-v8a; any other value skips the check.
				if ((architecture == 2) && (extractorFlag.exists() || copyXMLFlag.exists())) {
					File opSOFile = new File(SOFile);
					if (opSOFile.exists() == false) {
						install_not_right = true;
						Log.v("MobaGameMainActivity", "Can't find armeabi-v7a");
						SDKReportClient.SendError("32 Bit Replace 64 bit");
					}

				} else if ((architecture == 3) && (extractorFlag.exists() || copyXMLFlag.exists())) {
					File opSOFile64 = new File(SOFile64);
					if (opSOFile64.exists() == false) {
						install_not_right = true;
						Log.v("MobaGameMainActivity", "Can't find arm64-v8a");
						SDKReportClient.SendError("64 Bit Replace 32 bit");
					}
				}
			}

			// When the version check fires, the data folders go first and then the flags, so the
			// next start finds neither.
			boolean bNeedDeleteOnVersionCheck = CheckVersionNeedDeleteExtractorFlag();
			if( true == bNeedDeleteOnVersionCheck )
			{
				DeleteExtractFolders();
			}

           	if( install_not_right || bNeedDeleteOnVersionCheck )
			{
				// The Archit_Not_Match reason is also used when only the version check fired.
				__DeleteExtractorFile__( DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match );
			}
		} catch (Throwable t) {
			Log.e("MobaGameMainActivity", "CheckNeedDeleteExtractorFlag, Throwable: " + t.toString());
			SDKReportClient.SendError("CheckNeedDeleteExtractorFlag Exception 1:" + t.toString());
		}
	}

	/**
	 * Reads the realversion attribute of the first root element of version/android/realversion.xml
	 * in the APK assets, not the copy on disk. Returns "" when the asset cannot be opened or
	 * parsed, or no root tag is found.
	 */
	private String GetRealversion() {
		// try-with-resources closes the asset stream on every path, including the return from
		// inside the loop.
		try (InputStream inputStream = this.getResources().getAssets().open("version/android/realversion.xml")) {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(inputStream, "UTF-8");
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
					case XmlPullParser.START_TAG:
						String tag = xmlParser.getName();
						if (tag.equals("root")) {
							String currentVersion = xmlParser.getAttributeValue(null,
									"realversion");
							Log.d("MobaGameMainActivity","CheckVersionNeedDeleteExtractorFlag, currentVersion:" + currentVersion);
							return currentVersion;
						}
				}
				evtType = xmlParser.next();
			}
		} catch (Exception e) {
			Log.d("MobaGameMainActivity",
					"GetRealversion, Exception:" + e.toString());
		}
		return "";
	}

	/**
	 * On first launch no version is stored, so the current one is stored and a delete is
	 * requested. On a mismatch the new version goes to "__CheckOverrideInstall__", not
	 * "__LastLaunchVersion__". The latter is also updated after a successful copy in onCreate and
	 * after an extraction in OnExtractorFinished, so after a change each call returns true until
	 * one of them ends.
	 */
	private boolean CheckVersionNeedDeleteExtractorFlag() {
		boolean bNeedDelete = false;
		try {
			final String currentVersion = GetRealversion();
			final String last_launch_version_key = "__LastLaunchVersion__";
			final String last_extracted_version_flag_key = "__CheckOverrideInstall__";
			{
				// A null or empty stored value counts as a first launch.
				String last_launch_version_ans = Utile.GetSharedPreferences(this, last_launch_version_key, "");
				if( last_launch_version_ans == null
				||  last_launch_version_ans.isEmpty() )
				{
					bNeedDelete = true;
					Utile.SetSharedPreferences(this, last_launch_version_key, currentVersion);
				}
				else
				{
					// Plain string comparison: a stored "1.2.0" against a current "1.2.1" asks for
					// deletion.
					if( false == currentVersion.contentEquals(last_launch_version_ans) )
					{
						bNeedDelete = true;
						Utile.SetSharedPreferences(this, last_extracted_version_flag_key, currentVersion);
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged, and no deletion is asked for.
			Log.d("MobaGameMainActivity","CheckVersionNeedDeleteExtractorFlag, Exception:" + e.toString());
		}
		return bNeedDelete;
	}

	/**
	 * Deletes the extracted outputs under the persistent assets path: the three liblogic.bytes
	 * variants, version/realversion.xml, and the UnityData, UnityData_NEW and UnityData_NEW_Backup
	 * directories. Each goes through Utile's delete helpers under one log tag.
	 */
	private void DeleteExtractFolders()
	{
		String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();
		final String tagMsg = "DeleteExtractFolders";
		String deleteFilePath;
		deleteFilePath = assetsDir + "comlibs/armeabi-v7a/liblogic.bytes";
		Utile.tryDeleteFile(tagMsg, deleteFilePath);
		deleteFilePath = assetsDir + "comlibs/arm64-v8a/liblogic.bytes";
		Utile.tryDeleteFile(tagMsg, deleteFilePath);
		deleteFilePath = assetsDir + "comlibs/x86/liblogic.bytes";
		Utile.tryDeleteFile(tagMsg, deleteFilePath);
		deleteFilePath = assetsDir + "version/realversion.xml";
		Utile.tryDeleteFile(tagMsg, deleteFilePath);
		Utile.tryDeleteDirectory(tagMsg, assetsDir + "UnityData/");
		Utile.tryDeleteDirectory(tagMsg, assetsDir + "UnityData_NEW/");
		Utile.tryDeleteDirectory(tagMsg, assetsDir + "UnityData_NEW_Backup/");
	}

	/**
	 * Makes sure the persistent data path and its dragon2019/assets subfolder exist; mkdirs
	 * creates missing parents, and its result is not checked. Errors are reported and not
	 * rethrown.
	 */
	private void CreateAssetsFolders()
	{
		try {

			File dirpath = null;

			dirpath = new File(DeviceEnvironment.GetPersistentDataPath());
			if (!dirpath.exists()) {
				dirpath.mkdirs();
			}

			dirpath = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019");
			if (!dirpath.exists()) {
				dirpath.mkdirs();
			}

			dirpath = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019/assets");
			if (!dirpath.exists()) {
				dirpath.mkdirs();
			}

		} catch (Throwable t) {
			SDKReportClient.SendError("Exception 2 : " + t.toString());
		}
	}

	/**
	 * Decides whether data must be extracted again and, if so, starts it. Returns false while a
	 * run is marked active, true when a wait is already pending, and false when the extractor flag
	 * exists or Resources.dat is absent. In every other case it starts the same extraction
	 * sequence as onCreate and returns true.
	 */
	@Override
	protected boolean CheckNeedReExtractResources()
	{
		if( mIsExtracting )
		{
			Log.d("MobaGameMainActivity", "CheckNeedReExtractResources, mIsExtracting is true");
			return false;
		}

		{
			if (mNeedWaitExtrat || mNeedExtratDataAndShowLoadingAnimation
					|| mIsExtracting) {
				Log.d("MobaGameMainActivity", "CheckNeedReExtractResources, reenter");
				return true;
			} else {
				Log.d("MobaGameMainActivity", "CheckNeedReExtractResources, 1");

				// Resets the run state so the check starts fresh.
				mNeedWaitExtrat = false;
				mNeedExtratDataAndShowLoadingAnimation = false;
				mIsExtracting = false;

				mTargetPercent = 0;
				mIsPercentChecked = false;

				// Environment and asset manager are set up again before the flag checks, which
				// depend on DeviceEnvironment paths.
				ActivityInstanceManager.SetupEnvironment(this);
				FileUtile.SetAssetManager(this.getAssets());

				// May delete the flags, so the existence check below sees the result.
				CheckNeedDeleteExtractorFlag();

				mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_";
				mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
				File extractorFlag = new File(mExtratorPath);
				try {
					if (extractorFlag.exists()) {
						Log.d("MobaGameMainActivity", "CheckNeedReExtractResources, already exists: " + mExtratorPath);
						return false;
					}

				} catch (Throwable e) {
					e.printStackTrace();
				}

				if (!FileUtile.IsFileExist(Z7RESOURCE_NAME)) {
					Log.d("MobaGameMainActivity", "CheckNeedReExtractResources, don't exists: " + Z7RESOURCE_NAME);
					return false;
				}

				Log.d("MobaGameMainActivity", "CheckNeedReExtractResources, 2");

				// Show splash first
				mNeedWaitSplashFinished = true;

				// Loaded before extraction starts, in the same order as onCreate's extraction
				// branch.
				LoadDexFromAPK("CheckNeedReExtractResources");

				mNeedWaitExtrat = true;

				if (com.muf.sdk.Utile.isDebug())
					com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "Start unzip Resources.dat");
				SDKReportClient.SendError("Start unzip Resources.dat");
				mNeedExtratDataAndShowLoadingAnimation = true;
				mIsExtracting = true;

				mTargetPercent = 0;
				mIsPercentChecked = false;

				// The progress loop hands off only while this superclass flag is set.
				mNeedWaitPercentFinished = true;
				mCurrentUnZipCnt = 0;

				ShowSplashScreen("CheckNeedReExtractResources");

				// The handler is bound to this thread's Looper, so messages it receives are
				// handled on this thread.
				ExtractProgressHandler z7_handler = new ExtractProgressHandler(Looper.myLooper(), this);
				Z7Extractor.StartExtract(z7_handler, Z7RESOURCE_NAME);
				return true;
			}
		}
	}


	/**
	 * Sets up reporting and device info, checks the native library, clears stale state, then picks
	 * a route. Without Resources.dat, assets are copied when the copy flag or realversion.xml is
	 * missing, either on a background thread followed by unpacking libResources.so or inline, and
	 * the game then loads. With Resources.dat and the extractor flag it loads at once; otherwise
	 * extraction starts behind the splash.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		try {
			AppInfo
				.Init(getApplication());
		} catch (Throwable e) {
			Log.e("MobaGameMainActivity",
					"AppInfo.Init error"
							+ e.toString());
		}

		{
		    // Runs before super.onCreate.
		    AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
		}

	    super.onCreate(savedInstanceState);

	    DeviceInformation.Init(getApplicationContext(), this);

		{
			HashMap<String, String> tag = new HashMap<String, String>();
			tag.put("className",
					MobaGameMainActivityWithExtractor.class.toString());
			tag.put("methodName", "onCreate");
			tag.put("rank", "className,methodName");
			SDKReportClient.MUFSend("Java", tag);

	        try {
	        	SDKReportClient.Init(getSharedPreferences("LaunchLog", Context.MODE_PRIVATE),
						this.getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);

	        	SDKReportClient.SendLog("Enter Application");

	        } catch (Throwable t) {
	        	t.printStackTrace();
	        }
		}

		if (com.muf.sdk.Utile.isDebug())
			com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "MobaGameMainActivityWithExtractor created");

		mNeedWaitSplashFinished = true;
		mNeedExtratDataAndShowLoadingAnimation = false;
		mIsExtracting = false;

		int il2cpp_version = 0;

		try
		{
			// A failure here is only logged and reported; il2cpp_version stays 0 and start-up
			// continues.
			System.loadLibrary("il2cpp");

			il2cpp_version = DeviceEnvironment.NativeGetIL2CPPVersion();

		}
		catch(Throwable t)
		{
			if (com.muf.sdk.Utile.isDebug()) {
				com.muf.sdk.Utile.LogError("MobaGameMainActivity", "onCreate, This is MONO version");
			}

			SDKReportClient.SendError("JavaActivity LoadIL2CPP Error:" + t.toString());
		}

		if(com.muf.sdk.Utile.isDebug())
        {
			com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "onCreate, DeviceEnvironment.NativeGetIL2CPPVersion: " + il2cpp_version);
		}

		try {
			// Cleared first; the branches below set them again when they start work.
			mNeedWaitExtrat = false;
			mNeedWaitPercentFinished = false;
			ActivityInstanceManager.SetupEnvironment(this);
			FileUtile.SetAssetManager(this.getAssets());

			mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
			mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_";

			boolean BeginPlaying = false;

			// Order matters: the folders exist before the checks, and the checks may delete flags
			// that the route choice below reads.
			CreateAssetsFolders();
			CheckNeedDeleteExtractorFlag();
			CheckIsFileDeleteed();
			TryToDeleteUnity4();

			if (!FileUtile.IsFileExist(Z7RESOURCE_NAME)) {

				SDKReportClient.SendError(Z7RESOURCE_NAME + "NOT EXIST");
				BeginPlaying = true;

				String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();

				File realVersionFile = new File(assetsDir + "version/android/realversion.xml");
				File copyXMLFile = new File(mExtratorPath_XML);
				// A copy is needed if either realversion.xml or the copy flag is missing; with
				// both present nothing is copied and play begins.
				boolean need_to_try_copy_il2cpp_xml = !realVersionFile.exists() || !copyXMLFile.exists();
				if( need_to_try_copy_il2cpp_xml )
				{
					if( com.muf.sdk.Utile.isDebug() )
						Log.e("MobaGameMainActivity", "Don't have xml, copy");

					// When libResources.so is present as a library file, the copy and its unpack
					// run off the main thread behind the splash. mIsExtracting must be true here,
					// or SetExtractorFinished would return at once.
					if( DynamicSOLoader.GetLibFile(this, "libResources.so") != null )
					{
						// Show splash first
						mNeedWaitSplashFinished = true;

						mNeedWaitExtrat = true;
						mNeedExtratDataAndShowLoadingAnimation = true;
						mIsExtracting = true;

						mTargetPercent = 0;
						mIsPercentChecked = false;

						mNeedWaitPercentFinished = true;

						ShowSplashScreen("onCreate-libResources.so");

						try
						{
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run()
								{
									try
									{
										Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
									}
									catch (Throwable t)
									{
									}

									try
									{
										Thread.sleep(500);
									}
									catch (Exception t)
									{	}

									boolean bCopyResult = CopyUnityIL2CPPAssets("onCreate-run");

									// On success SetExtractorFinished unpacks libResources.so and
									// ends in OnExtractorFinished; on failure only the no-space
									// dialog is shown.
									if( bCopyResult )
									{
										mNeedWaitExtrat = false;
										mNeedWaitSplashFinished = false;
										SetExtractorFinished();
									}
									else
									{
										ShowNoSpaceError();
									}
								}
							});

							thread.start();
						}
						catch (Exception e)
						{
							Log.e("MobaGameMainActivity", "onCreate, Exception22: " + e.toString());
						}

						// LoadDexFromAPK is not called here; OnExtractorFinished calls it when the
						// background work ends, unless the unpack fails.
						return;
					}

					// Inline route: copy on the main thread, then CopyUnityIL2CPPLibResources,
					// then store the version so the next version check asks for no deletion.
					boolean bCopyResult = CopyUnityIL2CPPAssets("onCreate");
					if( bCopyResult )
					{
						long start_time = System.currentTimeMillis();
						DynamicSOLoader.CopyUnityIL2CPPLibResources(this);

						final String currentVersion = GetRealversion();
						Utile.SetSharedPreferences(this, "__LastLaunchVersion__", currentVersion);

						long end_time = System.currentTimeMillis();
						long elapsed_time = end_time - start_time;

						Log.d("MobaGameMainActivity", "onCreate, CopyUnityIL2CPPLibResources, elapsed time: " + elapsed_time
								+ " milliseconds");
					}
					else {
						// BeginPlaying is still true here, so the load below runs after the dialog
						// is shown.
						ShowNoSpaceError();
					}
				}
			}

			else {
				File extractorFlag = new File(mExtratorPath);
				try {
					// If the extractor flag exists, an earlier extraction completed.
					if (extractorFlag.exists()) {
						BeginPlaying = true;
						if (com.muf.sdk.Utile.isDebug())
							com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "Don't need unzip Resources, because already did!");
					}
				} catch (Throwable e) {
					Log.e("MobaGameMainActivity", "onCreate, Exception: " + e.toString());
					// If the flag check throws, play begins anyway.
					BeginPlaying = true;
				}
			}

			if (BeginPlaying) {
				mNeedWaitSplashFinished = false;

				RenameUnityData("onCreate-canStartUnity");
				LoadDexFromAPK("onCreate-canStartUnity");
			}
			else {
				mNeedWaitSplashFinished = true;

				// Dex is loaded before extraction starts, as in CheckNeedReExtractResources.
				LoadDexFromAPK("onCreate-canNotStartUnity");

				mNeedWaitExtrat = true;
				if (com.muf.sdk.Utile.isDebug())
					com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "Start unzip Resources.dat");
				SDKReportClient.SendError("Start unzip Resources.dat2");
				mNeedExtratDataAndShowLoadingAnimation = true;
				mIsExtracting = true;

				mTargetPercent = 0;
				mIsPercentChecked = false;

				mNeedWaitPercentFinished = true;
				mCurrentUnZipCnt = 0;

				ShowSplashScreen("onCreate-canNotStartUnity");

				ExtractProgressHandler z7_handler = new ExtractProgressHandler(Looper.myLooper(), this);
				Z7Extractor.StartExtract(z7_handler, Z7RESOURCE_NAME);
			}

		} catch (UnsatisfiedLinkError e) {
			// An UnsatisfiedLinkError from any native call in the block skips the remaining route
			// logic and loads the code directly.
			if (com.muf.sdk.Utile.isDebug())
				com.muf.sdk.Utile.LogWarn("MobaGameMainActivity", "This is MONO version");

			SDKReportClient.SendError("onCreate 3:" + e.toString());
			// Load MONO Code
			LoadDexFromAPK("onCreate-mono");
			return;
		} catch (Throwable t) {
			// Any other error is reported and shown in a dialog; no load is started here.
			String error_msg = t.toString();
			Log.e("MobaGameMainActivity", "onCreate, Throwable: " + error_msg);
			SDKReportClient.SendError("onCreate 2:" + error_msg);

			ShowErrorDialog(error_msg);
		}
	}

	/**
	 * Copies comlibs and UnityData through DynamicSOLoader, then copies realversion.xml from the
	 * APK into version/android, then writes the copy flag. Returns false on the first failed copy
	 * or on any thrown error. A failure to write the flag is only reported, and the method still
	 * returns true.
	 */
	private boolean CopyUnityIL2CPPAssets(String DebugInformation) {
		if( DebugInformation == null )
			DebugInformation = "";

		try
		{
			long start_time = System.currentTimeMillis();
			boolean bCopyResult = DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(this, true);
			if (!bCopyResult) {
				Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Copy comlibs & UnityData failed");
				SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Copy comlibs & UnityData failed");
				return false;
			}
			else {
				Log.d("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Copy comlibs & UnityData OK");
			}

			String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();
			bCopyResult = Utils.CopyAsset(this.getAssets(), "version/android/realversion.xml", assetsDir + "version/android", "realversion.xml");
			if (!bCopyResult) {
				Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Copy realversion failed");
				SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Copy realversion failed");
				return false;
			}

			// Write the copy flag file
			try {
				File flagFile = new File(mExtratorPath_XML);

				// The flag is written once: an existing file is left alone, and a new one gets a
				// single byte 1.
				if (!flagFile.exists()) {
					flagFile.createNewFile();

					try (FileOutputStream fops = new FileOutputStream(flagFile, true)) {
						fops.write(1);
						fops.flush();
					}
				}

			} catch (Throwable t) {
				Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Throwable 1: " + t.toString());
				SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Throwable 1: " + t.toString());
			}

			long end_time = System.currentTimeMillis();
			long elapsed_time = end_time - start_time;

			Log.d("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + DebugInformation + ", elapsed time: " + elapsed_time + " milliseconds");

			return true;

		}
		catch(Throwable t)
		{
			Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Throwable: " + t.toString());
			SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + DebugInformation + ", Throwable: " + t.toString());
			return false;
		}
	}

	/**
	 * Copies the UnityData directory to UnityData_NEW when it exists as a directory; nothing is
	 * moved or deleted here. Copy failures are logged and reported, and the timing log still runs.
	 */
	protected void RenameUnityData(String DebugInformation) {
		try {
			String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();

			String orgFile = assetsDir + "UnityData/";
			File orgDirFile = new File(orgFile);
			if (orgDirFile.exists() && orgDirFile.isDirectory()) {
				long start_time = System.currentTimeMillis();

				String dstFile = assetsDir + "UnityData_NEW/";
				File dstDirFile = new File(dstFile);
				try {
					long copy_start_time = System.currentTimeMillis();
					DirectoryUtil.CopyDirectory(orgDirFile, dstDirFile);
					long copy_end_time = System.currentTimeMillis();
					long copy_elapsed_time = copy_end_time - copy_start_time;
					Log.d("MobaGameMainActivity", "RenameUnityData: " + DebugInformation + ", copy elapsed time: " + copy_elapsed_time + " milliseconds, FROM " + orgFile + " TO " + dstFile);
				} catch (Throwable t) {
					Log.e("MobaGameMainActivity",
							"RenameUnityData: " + DebugInformation + ", CopyDirectory, Throwable: " + t.toString());

					SDKReportClient.SendError("RenameUnityData, CopyDirectory, Throwable:" + t.toString());
				}

				long end_time = System.currentTimeMillis();
				long elapsed_time = end_time - start_time;

				Log.d("MobaGameMainActivity", "RenameUnityData: " + DebugInformation + ", elapsed time: " + elapsed_time + " milliseconds");
			}
		} catch (Throwable t) {

			Log.e("MobaGameMainActivity", "RenameUnityData: " + DebugInformation + ", Throwable: " + t.toString());
			SDKReportClient.SendError("RenameUnityData 1:" + t.toString());
		}
	}

	/**
	 * Reports the error and shows the no-space dialog; the run state flags are left as they are.
	 */
	public void SetExtractorError(String error) {
		Log.e("MobaGameMainActivity", "SetExtractorError: " + error);

		SDKReportClient.SendError("Extract Error:" + error);

		ShowNoSpaceError();
	}

	/**
	 * Starts a new count for the progress percentage.
	 */
	public void SetExtractTotalCount(int unzip_count) {
		mCurrentUnZipCnt = 0;
		mAllNeedUnzipCnt = unzip_count;

		Log.d("MobaGameMainActivity", "SetExtractTotalCount: " + mAllNeedUnzipCnt);
	}

	/**
	 * Each call counts one more item and recomputes the target. With 200 items, the 100th call
	 * gives 50 and starts the progress screen if none is running, and the 200th gives 100, capped
	 * to 99 so that only OnExtractorFinished can let the loop finish. A total of 0 gives float
	 * infinity, which casts to Integer.MAX_VALUE and is also capped to 99. The progress argument
	 * is not read.
	 */
	public void SetExtractorProgress(String progress) {
		mCurrentUnZipCnt++;

		mTargetPercent = (int) (mCurrentUnZipCnt * 100f / mAllNeedUnzipCnt);
		if (mTargetPercent >= 100)  {
			mTargetPercent = 99;
			Log.d("MobaGameMainActivity", "ExtractorProgress is 100");
		} else if ( mTargetPercent >= 50 && mHandler == null ) {
            // ShowLoadAnimation resets mTargetPercent to 0; the next call here sets it again.
            this.ShowLoadAnimation("SetExtractorProgress-50");
        }
	}

	/**
	 * Second stage after a copy or extraction. If libResources.so exists as a library file, it is
	 * unpacked into the persistent assets path on a background thread, with OnExtractorFinished
	 * following on success. Without that file, or if the thread cannot be started,
	 * OnExtractorFinished runs at once; nothing happens unless mIsExtracting is set.
	 */
	public void SetExtractorFinished() {
		if( !mIsExtracting )
			return;

		Log.d("MobaGameMainActivity", "SetExtractorFinished");

		final File SO_file = DynamicSOLoader.GetLibFile(this, "libResources.so");
		if( SO_file != null )
		{
			try
			{
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						}
						catch (Throwable t)
						{
						}

						long begin_unzip_time = System.currentTimeMillis();

						String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();
						// Held as final so the callback can use it.
						final String sourceFile = SO_file.getAbsolutePath();

						SDKReportClient.SendError("SetExtractorFinished, unzip: libResources.so");

						Z7Extractor.JavaExtractFile(sourceFile, assetsDir, new IExtractCallback()
						{
							@Override
							public void onStart() {
								if (com.muf.sdk.Utile.isDebug())
									com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onStart");

								SDKReportClient.SendError("SetExtractorFinished, unzip callback, onStart");
							}

							@Override
							public void onGetFileNum(int fileNum) {
								if (com.muf.sdk.Utile.isDebug())
									com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onGetFileNum, fileNum: " + fileNum);
							}

							@Override
							public void onProgress(String filename, long fileSize) {
								if (com.muf.sdk.Utile.isDebug())
									com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onProgress, fileName: " + filename + ", size: " + fileSize);
							}

							@Override
							public void onError(int errorCode, String message) {
								if (com.muf.sdk.Utile.isDebug()) {
									com.muf.sdk.Utile.LogError("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onError: " + errorCode + ", message: " + message);
								}

								SDKReportClient.SendError("SetExtractorFinished, unzip callback, onError: " + errorCode + ", message: " + message);

								// On error only the no-space dialog is shown: no flag is written,
								// and the copy flag goes, so the next launch copies and unpacks again.
								SetExtractorError(message);
								new File(mExtratorPath_XML).delete();
							}

							@Override
							public void onSucceed() {
								if (com.muf.sdk.Utile.isDebug())
									com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onSucceed");

								long finish_unzip_time = System.currentTimeMillis();
								long time_uzip_consuming = finish_unzip_time - begin_unzip_time;

								if (com.muf.sdk.Utile.isDebug())
									com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, elapsed time: " + time_uzip_consuming + " milliseconds, from: " + sourceFile);

								SDKReportClient.SendError("SetExtractorFinished, unzip callback, onSucceed");

								OnExtractorFinished();
							}
						});
					}
				});

				thread.start();

			} catch (Throwable t) {
				if (com.muf.sdk.Utile.isDebug())
					com.muf.sdk.Utile.LogError("MobaGameMainActivity", "SetExtractorFinished, unzip 2, Throwable: " + t.toString());

				SDKReportClient.SendError("SetExtractorFinished, unzip 2, Throwable: " + t.toString());

				OnExtractorFinished();
			}
		}
		else
		{
			OnExtractorFinished();
		}
	}

	/**
	 * Completes a run in a task posted to the UI thread, because it switches views and drives the
	 * progress loop. The task clears the run flags, makes sure a loop is running with its target
	 * at 100, copies UnityData, writes the extractor flag and onceflag.dat, and copies
	 * realversion.xml. It also schedules a notification when the app is in the background, and
	 * finally loads the dex.
	 */
	private void OnExtractorFinished() {
		if( !mIsExtracting )
			return;

		Log.d("MobaGameMainActivity", "OnExtractorFinished");

		final String assetsDir = DeviceEnvironment.GetPersistentAssetsDataPath();

		try {
			this.runOnUiThread(new Runnable() {
				public void run() {
					// Clearing mIsExtracting here makes later calls to SetExtractorFinished and
					// OnExtractorFinished return early.
					mIsPercentChecked = false;
					mIsExtracting = false;
					mNeedWaitExtrat = false;
					mNeedExtratDataAndShowLoadingAnimation = false;

					if (com.muf.sdk.Utile.isDebug())
						com.muf.sdk.Utile.LogDebug("MobaGameMainActivity", "set mTargetPercent to 100");

					// Work that ends before the splash does finds no progress loop, and
					// onAnimationEnd will not start one: start it here, before the 100, which
					// ShowLoadAnimation resets.
					if (mHandler == null)
						ShowLoadAnimation("OnExtractorFinished");

					mTargetPercent = 100;

					try {

						RenameUnityData("OnExtractorFinished");

						{
							try {

								File flagFile = new File(mExtratorPath);
								// createNewFile leaves an existing file as it is, and the stream
								// appends, so each completion adds one more byte.
								flagFile.createNewFile();

								try (FileOutputStream fops = new FileOutputStream(flagFile, true)) {
									fops.write(1);
									fops.flush();
								}

								Log.d("MobaGameMainActivity", "OnExtractorFinished, write _extractor_");

							} catch (Throwable t) {
								Log.e("MobaGameMainActivity", "OnExtractorFinished, write _extractor_ Throwable: " + t.toString());
								SDKReportClient.SendError("OnExtractorFinished, write _extractor_ Throwable: " + t.toString());

								ShowNoSpaceError();
							}
						}

						{
							try {

								// Written the same way; an error shows the no-space dialog, but
								// the remaining steps still run.
								File flagFile = new File(assetsDir + "/onceflag.dat");
								flagFile.createNewFile();

								try (FileOutputStream fops = new FileOutputStream(flagFile, true)) {
									fops.write(1);
									fops.flush();
								}

								Log.d("MobaGameMainActivity", "OnExtractorFinished, write onceflag");

							} catch (Throwable t) {
								Log.e("MobaGameMainActivity", "OnExtractorFinished, write onceflag Throwable: " + t.toString());
								SDKReportClient.SendError("OnExtractorFinished, write onceflag Throwable: " + t.toString());

								ShowNoSpaceError();
							}
						}

						{
							Log.d("MobaGameMainActivity", "OnExtractorFinished, Copy realversion ...");

							boolean bCopyResult = Utils.CopyAsset(getAssets(), "version/android/realversion.xml", assetsDir + "version/android", "realversion.xml");
							if (!bCopyResult) {
								Log.e("MobaGameMainActivity", "OnExtractorFinished, Copy realversion failed");
								SDKReportClient.SendError("OnExtractorFinished, Copy realversion failed");

								ShowNoSpaceError();
							} else {
								// As on the copy path in onCreate, recording the version stops
								// CheckVersionNeedDeleteExtractorFlag from asking for another delete.
								Utile.SetSharedPreferences(MobaGameMainActivityWithExtractor.this, "__LastLaunchVersion__", GetRealversion());
							}
						}

						{
							Log.d("MobaGameMainActivity", "OnExtractorFinished, Extract Over");
							SDKReportClient.SendError("Extract Over");
						}

					} catch (Throwable t) {
						Log.e("MobaGameMainActivity", "OnExtractorFinished, Throwable 1: " + t.toString());
						SDKReportClient.SendError("OnExtractorFinished, Throwable: " + t.toString());
						ShowNoSpaceError();
					}

					try{
						// The notification is scheduled only when the app is not in the
						// foreground.
						if (com.muf.sdk.Utile
								.isAppInForeground(
										MobaGameMainActivityWithExtractor.this,
										MobaGameMainActivityWithExtractor.this
												.getPackageName()) == false) {
							String packageName = MobaGameMainActivityWithExtractor.this.getPackageName();
							Context actContext = MobaGameMainActivityWithExtractor.this;
							if (com.muf.sdk.Utile.isDebug()) {
								com.muf.sdk.Utile
										.LogWarn(
												"MobaGameMainActivity",
												"extractor finished, create background push notification");
							}
							PushNotification
									.getInstance()
									.init(MobaGameMainActivityWithExtractor.this);
							HashMap<String, String> config = new HashMap<String, String>();
							config.put("name", "99");
							try {
								// getIdentifier returns 0 for a missing resource, and getString(0)
								// then throws, so a fixed title is used.
								int titleId = actContext.getResources().getIdentifier("app_name", "string", packageName);
								config.put("title", actContext.getResources()
										.getString(titleId));
							} catch (Throwable t) {
								config.put("title", "Mobile Legends: Bang Bang");
							}
							try {
								int bodySourceId = actContext
										.getResources()
										.getIdentifier(
												"resource_unpack_finished_push",
												"string", packageName);
								config.put(
										"body",
										actContext.getResources()
												.getString(bodySourceId));
							} catch (Throwable t) {
								config.put(
										"body",
										"Resources extract completed. Log in the game now!>>>");
							}
							// All settings are passed as strings to
							// PushNotifacationManager.AddPush.
							config.put("delay", "1");
							config.put("repeat", "false");
							config.put("priority", "2");
							config.put("sound", "");
							config.put("badge", "1");
							PushNotifacationManager
									.AddPush(config);
						}
					} catch(Throwable t) {
						if (com.muf.sdk.Utile.isDebug())
							com.muf.sdk.Utile.LogError(
									"MobaGameMainActivity",
									"Throwable at background push notification: " + t.toString());
						SDKReportClient.SendError("Throwable at background push notification: " + t.toString());
					}

					// Runs whether or not the steps above reported errors.
					LoadDexFromAPK("OnExtractorFinished");
				}
			});
		} catch (Throwable t) {
			// Only an error while posting the task ends up here.
			Log.e("MobaGameMainActivity", "OnExtractorFinished, Throwable: " + t.toString());
			SDKReportClient.SendError("OnExtractorFinished, Throwable: " + t.toString());
			ShowErrorDialog(t.toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		
	}
	
	@Override
	public void onAnimationRepeat(Animation arg0) {
	
	}
	
	/**
	 * The end of fade-in starts fade-out, and the end of fade-out marks the splash as done. If
	 * extraction is still pending, the splash is hidden and the progress screen replaces it;
	 * otherwise the next load step runs. With no splash view it returns without doing anything.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (mViewSplash == null) {

			if (com.muf.sdk.Utile.isDebug())
				Log.d("MobaGameMainActivity", "onAnimationEnd, mViewSplash is null");

			return;
		}

		if (animation == mAnimationFadeIn) {
			mViewSplash.startAnimation(mAnimationFadeOut);
		} else if (animation == mAnimationFadeOut) {
			mNeedWaitSplashFinished = false;

			if (mNeedExtratDataAndShowLoadingAnimation) {
				if (com.muf.sdk.Utile.isDebug())
					Log.d("MobaGameMainActivity", "onAnimationEnd, Wait extract");

				mViewSplash.setVisibility(View.INVISIBLE);
				this.ShowLoadAnimation("onAnimationEnd");
				// Cleared after the progress screen starts, so no later path starts it again.
				mNeedExtratDataAndShowLoadingAnimation = false;
			} else {
				if (com.muf.sdk.Utile.isDebug())
					Log.d("MobaGameMainActivity", "onAnimationEnd, Go to next step");

				CheckNextLoadStep("onAnimationEnd");
				mViewSplash.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	    
    /**
     * Posts a task on a Handler bound to the calling thread's Looper; after iDelayMS it inflates
     * position_animation and runs it on the ImageView with id iResourceID. A fresh Animator is
     * made on each call, and the no-argument Handler constructor needs the calling thread to have
     * a Looper.
     */
    void PostDelayAnimation(final int iResourceID, int iDelayMS) {

		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				Animator animatorA = AnimatorInflater.loadAnimator(
						MobaGameMainActivityWithExtractor.this,
						R.anim.position_animation);

				ImageView openingsA = findViewById(iResourceID);
				animatorA.setTarget(openingsA);
				animatorA.start();
			}
		};

		handler.postDelayed(runnable, iDelayMS);
	}
    
    /**
     * Sets margins in pixels and asks for a new layout only when the view's params support
     * margins; otherwise nothing changes.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	    	ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
	    }
	}

	/**
	 * Reads the default display metrics: 1080 px at density 2.75 gives mScreenWidth (int) 392.7 =
	 * 392. On error the fields keep their old values, zero before the first success.
	 */
	protected void InitScreenWidth() {
		try {
			WindowManager wm = (WindowManager) (this
					.getSystemService(Context.WINDOW_SERVICE));
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			mWidthPixels = metrics.widthPixels;
			mHeightPixels = metrics.heightPixels;
			mDensity = metrics.density;
			
			mScreenWidth = (int) (mWidthPixels / mDensity);
			
		} catch (Throwable t) {
			Log.e("MobaGameMainActivity", "InitScreenWidth, Throwable: "
					+ t.toString());
		}
	}

	/**
	 * Shows the splash layout with a fade-in. When the show_splash resource is false, it skips the
	 * splash and does at once what onAnimationEnd does at the end of fade-out. Errors are only
	 * logged, and if the splash view is not found it returns with no animation running.
	 */
	void ShowSplashScreen(String DebugInformation) {

		if( DebugInformation == null )
			DebugInformation = "";

		if( !getResources().getBoolean(R.bool.show_splash) )
		{
			Log.d("MobaGameMainActivity", "ShowSplashScreen, show_splash == false");
			mNeedWaitSplashFinished = false;

			if (mNeedExtratDataAndShowLoadingAnimation)
			{
				if (com.muf.sdk.Utile.isDebug())
					Log.d("MobaGameMainActivity", "Wait extract, info: " + DebugInformation);

				this.ShowLoadAnimation("ShowSplashScreen-" + DebugInformation);
				mNeedExtratDataAndShowLoadingAnimation = false;
			}
			else
			{
				if (com.muf.sdk.Utile.isDebug())
					Log.d("MobaGameMainActivity", "Go to next step, info: " + DebugInformation);

				CheckNextLoadStep("ShowSplashScreen-" + DebugInformation);
			}

			return;
		}

		Log.d("MobaGameMainActivity", "ShowSplashScreen, info: " + DebugInformation);

		try
		{
			setContentView(R.layout.splash_screen);

			mViewSplash = findViewById(R.id.my_relative_layout_id);

            if (mViewSplash == null)
            {
                 Log.d("MobaGameMainActivity", "mViewSplash is nill"); 
                 return;
            }
         
            mViewSplash.setAlpha(1);

            // load the animation
            mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

            // start the fade-in and set animation listeners
            mViewSplash.startAnimation(mAnimationFadeIn);

            // Both fades report to onAnimationEnd in this class.
            mAnimationFadeIn.setAnimationListener(this);
            mAnimationFadeOut.setAnimationListener(this);
	    }
        catch(Throwable t)
        {
            Log.e("MobaGameMainActivity", "ShowSplashScreen, info: " + DebugInformation + ", Throwable: " + t.toString());
        }
	}

	/**
	 * Switches to the extraction screen and starts the progress loop once; while mHandler is
	 * non-null, later calls return at once. Progress, target and the checked flag are reset to 0
	 * and false, so a caller that needs a higher target must set it afterwards. Screen metrics are
	 * refreshed first because the loop's offset math uses them.
	 */
	void ShowLoadAnimation(String DebugInformation) {
		if (mHandler != null) {
			Log.w("MobaGameMainActivity", "ShowLoadAnimation, mHandler is not null");
			return;
		}

		if (DebugInformation == null)
			DebugInformation = "";

		Log.d("MobaGameMainActivity", "ShowLoadAnimation, info: " + DebugInformation);

		InitScreenWidth();
		
		try {
			setContentView(R.layout.extrat_screen);
			
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
			findViewById(R.id.extrator_parent).startAnimation(animation);

			ImageView imgProgress = findViewById(R.id.progress_bar);
			// The progress_bar drawable is read as a ClipDrawable and set to level 0, an empty
			// bar.
			mProgressBar = (ClipDrawable) imgProgress.getDrawable();
			mProgressBar.setLevel(0);
		} catch(Throwable t) {
			Log.e("MobaGameMainActivity", "ShowLoadAnimation, info: " + DebugInformation + ", Throwable 1: " + t.toString());
		}
		
		mCurrentProgress = 0;
		mIsPercentChecked = false;
		mTargetPercent = 0;

		try {
			mProgressBarLabel = findViewById(R.id.progress_number_label);

			// The no-argument Handler binds to this thread's Looper, so every tick runs on the
			// thread that called here.
			mHandler = new Handler();
			mHandler.postDelayed(mRunnable, 100);

			if (mViewSplash != null)
				mViewSplash.setVisibility(View.INVISIBLE);

		} catch(Throwable t) {
			Log.e("MobaGameMainActivity", "ShowLoadAnimation, info: " + DebugInformation + ", Throwable 2: " + t.toString());
		}
	}

	/**
	 * While mDisableBackButton is set, both the down and up events of the back key are consumed;
	 * every other key goes to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mDisableBackButton) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

}
