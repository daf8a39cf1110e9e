/*
 * Hosts the Unity player and prepares the process before and around it. onCreate checks that the
 * process may start: it can restart, and extracted data exists when a packed resource asset is
 * present. If a check fails, it ends the process. Otherwise it loads the IL2CPP native library,
 * reads deep links and shows an optional splash. Each lifecycle callback calls super first, then
 * returns early once the crash flag is set, and reports any exception instead of throwing it. The
 * static members are entry points for other code; they reach this instance through
 * mStaticActivity, which onCreate sets only after its startup checks pass. They also hold
 * deep-link strings and a single traceroute between calls.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.MSDKAccountManager;
import com.privotix.unityplugin.ui.PromptDialog;
import com.muf.sdk.DeviceInformation;
import com.muf.sdk.SDKReportClient;
import com.muf.sdk.permission.Permission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is also the listener for both splash animations, so onAnimationEnd can start the
 * fade-out when the fade-in ends.
 */
public class MobaGameUnityActivity extends com.unity3d.player.UnityPlayerActivity implements Animation.AnimationListener
{
	private static final String TAG = "MobaGameUnityActivity";
	/**
	 * Shared-preferences key for a one-shot blit type request; CheckBlitType reads it and resets
	 * it to an empty string after applying it.
	 */
	public static final String UNITY_BLIT_TYPE_KEY = "_UNITY_BLIT_TYPE_";

	/**
	 * Gates only the log lines written through Log under this flag; other logging is gated by
	 * com.muf.sdk.Utile.isDebug, which is a separate switch.
	 */
	private static boolean DEBUG = false;
	/**
	 * Assigned in onCreate only after the restart and data-folder checks pass, so it stays null if
	 * onCreate killed the process earlier.
	 */
	private static MobaGameUnityActivity mStaticActivity = null;

	/**
	 * Base name handed to DynamicSOLoader for path lookup and for copying the library into the app
	 * lib folder.
	 */
	private static String IL2CPP_SO_NAME = "liblogic";
	private static String Z7RESOURCE_NAME = "Resources.dat";
	private static String mUnityLogTAG = "UnityClass2";

    /**
     * True while a delayed system-bar hide is queued, so repeated resume or focus events queue at
     * most one runnable at a time.
     */
    protected boolean mbIsCreateDelayHandle = false;
    protected Handler mkHandler = null;
    /**
     * Created in onCreate; onNewIntent posts the delayed restart runnable on it.
     */
    protected Handler mkFinishHandler = null;
    protected boolean mIsAliveSent = false;
    /**
     * mIsDestroySent and mNeedRestartUnity work as a pair: onNewIntent sets mNeedRestartUnity for
     * a restart request, and onDestroy consumes it once by setting mIsDestroySent.
     */
    protected boolean mIsDestroySent = false;
    protected boolean mNeedRestartUnity = false;
    
	protected NetworkStateReceiver mNetworkStateReceiver = null;

    /**
     * Each flag stops its dialog from being stacked; m_bIsApplicationCrashed is never cleared, so
     * once set it silences the lifecycle callbacks for the rest of this instance.
     */
    private boolean m_bIsNoSpaceErrorShown = false;
    private boolean m_bIsErrorDialogShown = false;
    private boolean m_bIsApplicationCrashed = false;

	private Animation mAnimationFadeIn = null;
	private Animation mAnimationFadeOut = null;
    private View mViewSplash = null;
    SharedPreferences mSharedPreferences = null;
 
  	/**
  	 * Only flips the static flag; logging happens only when it is turned on.
  	 */
  	public static void SetDebug(boolean bDebug)
  	{
		if (bDebug)
		{
			Log.d(TAG, "SetDebug: true");
		}

		DEBUG = bDebug;
  	}

	/**
	 * Shows the low-storage dialog at most once per instance. The flag is set on the calling
	 * thread before the UI post, so a second call made before the dialog appears also returns.
	 */
	public void ShowNoSpaceError()
	{
		if (m_bIsNoSpaceErrorShown)
		{
			return ;
		}

		m_bIsNoSpaceErrorShown = true;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final PromptDialog obPromptDialog = new PromptDialog(MobaGameUnityActivity.this);
				obPromptDialog.setDialogType(PromptDialog.DIALOG_TYPE_WARNING).setAnimationEnable(true)
						.setContentText(R.string.SpaceTips)
						.setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener()
						{
							@Override
							public void onClick(PromptDialog dialog)
							{
								// The button opens the system storage settings and then finishes
								// every activity in this task, so the game does not keep running
								// without space.
								Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
								startActivity(intent);
								dialog.dismiss();
								MobaGameUnityActivity.this.finishAffinity();
							}
						}).show();
			}
		});
	}

    protected void ShowErrorDialog(String str)
    {
        // The crashed flag is set even when a dialog is already up. From then on the lifecycle
        // callbacks return right after their super call, onDestroy after the receiver's unregister.
        m_bIsApplicationCrashed = true;

        if (m_bIsErrorDialogShown)
        {
            return ;
        }

		// A null or empty message falls back to this default text.
		String strShowMsg = "Please restart game";
		if (str != null && !str.isEmpty())
		{
			strShowMsg = str;
		}

		// Set before posting to the UI thread, so concurrent callers see it at once and only one
		// dialog is built.
		m_bIsErrorDialogShown = true;
		final String showMsg = strShowMsg;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MobaGameUnityActivity.this)
						.setTitle("oops")
						.setMessage(showMsg)
						.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The button exits the game.
								m_bIsErrorDialogShown = false;
								killMe("ShowErrorDialog-Exit");
							}
						}).show();
			}
		});
    }

	/**
	 * Static, so listeners outlive any single activity instance; it is created lazily on the first
	 * add, and neither duplicates nor removal are handled.
	 */
	protected static List<GameActivityEventListener> m_vkGameActivityEventListener = null;
	public static void AddGameActivityEventListener(GameActivityEventListener obGameActivityEventListener)
	{
		if (obGameActivityEventListener == null)
		{
			return ;
		}

		if (m_vkGameActivityEventListener == null)
		{
			m_vkGameActivityEventListener = new ArrayList<GameActivityEventListener>();
		}

		m_vkGameActivityEventListener.add(obGameActivityEventListener);
	}

	/**
	 * Applies the blit type only when the stored preference equals "1", by setting the public
	 * static blitType field on UnityPlayer through reflection. It then clears the preference, so
	 * the change lasts for one launch. Any failure, such as a missing field, is logged and startup
	 * goes on.
	 */
	private void CheckBlitType()
	{
		try
		{
			final int IL2CPP_BLIT_TYPE = 1;
			final String mostPreferredBlitType = Utile.GetSharedPreferences(MobaGameUnityActivity.this, UNITY_BLIT_TYPE_KEY, "");
			if (mostPreferredBlitType.equals(String.valueOf(IL2CPP_BLIT_TYPE)) == true)
			{
				Log.d(TAG, "Engine, CheckBlitType: " + IL2CPP_BLIT_TYPE);
				Field field = com.unity3d.player.UnityPlayer.class.getField("blitType");
				field.set(null, IL2CPP_BLIT_TYPE);

				Utile.SetSharedPreferences(MobaGameUnityActivity.this, UNITY_BLIT_TYPE_KEY, "");
			}
		}
		catch (Exception exception)
		{
			Log.e(TAG, "CheckBlitType, Exception: " + exception.toString());
		}
	}

	private static native int NativeSetupIL2CPP();

	public static String GetSOPath()
	{
		return DynamicSOLoader.GetApplibPath(IL2CPP_SO_NAME);
	}

	/**
	 * Passes the architecture straight to DynamicSOLoader and returns its result unchanged.
	 */
	public static boolean SetCPUArchitecture(int nArch)
	{
		if(com.muf.sdk.Utile.isDebug())
		{
			com.muf.sdk.Utile.LogDebug("SetCPUArchitecture " + nArch);
		}

		return DynamicSOLoader.SetCPUArchitecture(nArch);
	}

	/**
	 * Copies the native library into the app lib folder. On failure it reports the error and shows
	 * the no-space dialog; on success it also copies the Unity data folder.
	 */
	public static boolean CopySOToAppLib()
	{
		if(com.muf.sdk.Utile.isDebug())
		{
			com.muf.sdk.Utile.LogDebug("CopySOToApplib Start ");
		}

		boolean bRet = DynamicSOLoader.CopySOToApplib(IL2CPP_SO_NAME, MobaGameUnityActivity.mStaticActivity);
		if(bRet == false)
		{
			SDKReportClient.SendError("Copy so failed");
			MobaGameUnityActivity.mStaticActivity.ShowNoSpaceError();
		}

		if (bRet && mStaticActivity != null)
		{
			mStaticActivity.RenameUnityData("CopySOToAppLib");
		}

		return bRet;
	}

    /**
     * Adds the splash layout above the player view, fades it in, and on the first launch picks the
     * long fade-out.
     */
    void ShowSplashScreen()
    {
        if (com.muf.sdk.Utile.isDebug())
        {
            Log.d(TAG, "ShowSplashScreen");
        }

        //show splash image
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin = 0;
        param.gravity = Gravity.TOP | Gravity.CENTER;

        View viewSplash = getLayoutInflater().inflate(R.layout.splash_screen, null);
        addContentView(viewSplash, param);

        // Looks up the splash root by id through the activity, which finds it in the view just
        // added.
        mViewSplash = findViewById(R.id.my_relative_layout_id);
        mViewSplash.setAlpha(1.0f);

		mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

		mSharedPreferences = getSharedPreferences("loading_animation", Context.MODE_PRIVATE);
		// A stored 0 (the default) means the first launch: the long fade-out is used and 1 is
		// written, so later launches use the short one.
		int isFirstOpen = mSharedPreferences.getInt("__is_first__", 0);
		if (isFirstOpen != 0) {
			mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		} else {
			mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("__is_first__", 1);
			editor.apply();
		}

        mViewSplash.startAnimation(mAnimationFadeIn);
        // Both animations share this listener, so onAnimationEnd can tell them apart by identity.
        mAnimationFadeIn.setAnimationListener(this);
		mAnimationFadeOut.setAnimationListener(this);

        mViewSplash.bringToFront();
    }
    
	/**
	 * Order matters here: app info, GPM setup and CheckBlitType run before super.onCreate, while
	 * the restart and data checks run afterwards and end the process when they fail.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			AppInfo.Init(getApplication());
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "AppInfo.Init error"+throwable.toString());
		}
		AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), true);

		CheckBlitType();

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		DeviceInformation.Init(this.getApplicationContext(),this);

		{
			HashMap<String, String> param = new HashMap<>();
			param.put("className", MobaGameUnityActivity.class.toString());
			param.put("methodName","onCreate");
			param.put("rank", "className,methodName");

			SDKReportClient.MUFSend("Java", param);
		}
		AndroidUtile.webviewSetPath(this);
		dismissSystemBar(false);
		
		// When a restart is not allowed, the process is ended before the environment or
		// mStaticActivity is set up.
		if (com.muf.sdk.Utile.canRestart(this) == false)
		{
			Log.e(TAG, "onCreate, can not restart, finish...");
			killMe("onCreate-CanNotRestart");
			return ;
		}
		
		ActivityInstanceManager.SetupEnvironment(this);
		mStaticActivity = this;
		mbIsCreateDelayHandle = false;
		mkFinishHandler = new Handler();

		FileUtile.SetAssetManager(getAssets());
		try
		{
			SDKReportClient.Init(getSharedPreferences("LaunchLog", Context.MODE_PRIVATE), getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
		}
		catch(Throwable throwable)
		{
			throwable.printStackTrace();
		}
		
        boolean bResult = true;
        // Only when the packed resource asset ships with the app must the extractor output folder
        // already exist; if the asset is absent, bResult stays true and startup continues.
        if (FileUtile.IsFileExist(Z7RESOURCE_NAME) == true)
        {
            String dataPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
            File dataFolder = new File(dataPath);
            try
            {
                if (dataFolder.exists() == false)
                {
                    bResult = false;
                }
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
        
        if (bResult == false)
        {
            Log.e(TAG, "!!!Start unity activity too early!!!");
            killMe("onCreate-CanNotStartUnity");
            return ;
        }

		// Runs after the data check, so the IL2CPP library loads only in a process that passed
		// every startup check.
		setupIL2CPP();
        
		ParseDeeplink();

		MobaGameMainActivityWithExtractor.mDisableBackButton = false;

		// The splash is shown only when the boolean resource enables it.
		boolean isShowSplash = getResources().getBoolean(R.bool.show_splash);
		if (isShowSplash)
		{
			ShowSplashScreen();
		}
		setFullScreenWindowsAndroidP(this);

		if (com.muf.sdk.Utile.isDebug())
		{
			com.muf.sdk.Utile.LogDebug(TAG, "onCreate, end");
		}
	}

	/**
	 * Unity calls this hook to get its command line; the extra arguments come from a bundled
	 * asset.
	 */
	@Override
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return appendCommandLineArgument(cmdLine);
	}

	/**
	 * Reads unity_commands.txt from the assets, turns all whitespace into single tokens and
	 * appends them to cmdLine. For example, "-a\r\n-systemallocator\t-b" with cmdLine "x" gives "x
	 * -a -b" on API 30 or later, and "x -a -systemallocator -b" on earlier versions. Any read
	 * error leaves addMsg empty, so cmdLine is returned unchanged.
	 */
	private String appendCommandLineArgument(String cmdLine)
	{
		boolean bResult = false;
		String addMsg = "";
		ByteArrayOutputStream obOutStream = null;
		InputStream obInputStream = null;
		try
		{
			obInputStream = getResources().getAssets().open("unity_commands.txt");
			obOutStream = new ByteArrayOutputStream();
			// Reads in 1024-byte chunks until read returns -1, collecting the whole asset in
			// memory.
			byte[] bytes = new byte[1024];
			while (true)
			{
				int len = obInputStream.read(bytes);
				if (len == -1)
				{
					break;
				}
				obOutStream.write(bytes, 0, len);
			}
			obOutStream.flush();
			// ISO-8859-1 maps every byte to one char, so decoding cannot fail on any byte
			// sequence.
			String strContent = new String(obOutStream.toByteArray(), "ISO-8859-1");
			if (strContent != null && !strContent.isEmpty())
			{
				// Runs of separators leave empty tokens after the split; the loop skips them.
				strContent = strContent.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").replace("\t", " ");
				final String[] element = strContent.split(" ");
				if(element != null && element.length > 0)
				{
					for (int i = 0; i < element.length; i++)
					{
						String val = element[i];
						if(val == null || val.isEmpty())
						{
							continue;
						}

						// -systemallocator is dropped on API 30 and above
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && val.equals("-systemallocator"))
						{
							continue;
						}

						// bResult means "a token is already appended", so spaces go only between
						// tokens and never lead or trail.
						if(bResult)
						{
							addMsg += " ";
						}

						bResult = true;
						addMsg += val;
					}
				}
			}
		}
		catch (Throwable throwable)
		{
			addMsg = "";
		}

		if (obOutStream != null)
		{
			try
			{
				obOutStream.close();
			}
			catch (Throwable throwable)
			{
				Log.e(TAG, "appendCommandLineArgument, close Throwable: " + throwable.toString());
			}
		}

		if (obInputStream != null)
		{
			try
			{
				obInputStream.close();
			}
			catch (Throwable throwable)
			{
				Log.e(TAG, "appendCommandLineArgument, close Throwable: " + throwable.toString());
			}
		}

		if (addMsg != null && addMsg.isEmpty() == false)
		{
			Log.d(TAG, "appendCommandLineArgument: " + addMsg);
		}

		String strNewCmdLine = cmdLine;
		if (addMsg == null || addMsg.isEmpty())
		{
			return strNewCmdLine;
		}

		// A null or empty cmdLine becomes "", so the result is just the asset tokens without a
		// leading space.
		if (strNewCmdLine != null && strNewCmdLine.isEmpty() == false)
		{
			strNewCmdLine = strNewCmdLine + " ";
		}
		else
		{
			strNewCmdLine = "";
		}

		strNewCmdLine = strNewCmdLine + addMsg;
		return strNewCmdLine;
	}

	/**
	 * Times the loading of the IL2CPP library and its native setup. A missing library raises
	 * UnsatisfiedLinkError, which is reported as a Mono build and counted as success (0). A
	 * non-zero native result is only logged and reported, and startup carries on.
	 */
	public static void setupIL2CPP()
	{
		long initStartTime = System.currentTimeMillis();
		int retValue = 0;
		try
		{
			System.loadLibrary("il2cpp");
			retValue = NativeSetupIL2CPP();
		}
		catch (UnsatisfiedLinkError e)
		{
			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "setupIL2CPP, This is Mono version");
			}

			SDKReportClient.SendError("This is Mono Version");
			retValue = 0;
		}
		catch (Throwable throwable)
		{
			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogError(TAG, "setupIL2CPP, Throwable: " + throwable.toString());
			}

			SDKReportClient.SendError("setupIL2CPP, Exception:" + throwable.toString());
			retValue = 0;
		}

		long initEndTime = System.currentTimeMillis();
		long elapsedTime = initEndTime - initStartTime;
		Log.d(TAG, "setupIL2CPP, result: " + retValue + ", elapsed time: " + elapsedTime + " milliseconds");

		if (retValue != 0)
		{
			Log.e(TAG, "setupIL2CPP, This is NOT valid version 2");

			SDKReportClient.SendError("NativeSetupIL2CPP Error:" + retValue);
		}
	}

    /**
     * Copies UnityData/ under the persistent data path into UnityData_NEW/ and leaves the source
     * in place. Nothing happens when the source is missing or not a directory. A copy failure is
     * reported, but the total elapsed time is still logged.
     */
    protected void RenameUnityData(String info)
	{
		if (info == null)
		{
			info = "";
		}

    	try
		{
			String dataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
			String orgPath = dataPath + "UnityData/";
			File orgDir = new File(orgPath);
			if (orgDir.exists() && orgDir.isDirectory() )
            {
            	long startTime = System.currentTimeMillis();
            	String newPath = dataPath + "UnityData_NEW/";
            	File newDir = new File(newPath);
            	try
				{
					long copyStartTime = System.currentTimeMillis();
					DirectoryUtil.CopyDirectory(orgDir, newDir);
					long endTime = System.currentTimeMillis();
					long elapsedTime = endTime - copyStartTime;
					Log.d(TAG, "RenameUnityData: " + info + ", copy elapsed time: " + elapsedTime + " milliseconds, FROM " + orgPath + " TO " + newPath);
				}
				catch (Throwable throwable)
				{
					SDKReportClient.SendError("RenameUnityData, CopyDirectory, Throwable:" + throwable.toString());
					if (com.muf.sdk.Utile.isDebug())
					{
						com.muf.sdk.Utile.LogError(TAG,"RenameUnityData, CopyDirectory, Throwable: " + throwable.toString());
					}
				}

				long endTime = System.currentTimeMillis();
				long elapsedTime = endTime - startTime;
				Log.d(TAG, "RenameUnityData: " + info + ", elapsed time: " + elapsedTime + " milliseconds");
            }
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "RenameUnityData: " + info + ", Throwable: " + throwable.toString());
			SDKReportClient.SendError("RenameUnityData 1:" + throwable.toString());
		}
    }
	
	/**
	 * The new intent replaces the stored one before ParseDeeplink runs, because ParseDeeplink
	 * reads getIntent().
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			super.onNewIntent(intent);

			if (m_bIsApplicationCrashed)
			{
				return ;
			}

			setIntent(intent);
			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onNewIntent, intent: " + intent.toString());
			}

			ParseDeeplink();

			// The bundle tag selects the action: 3000 schedules a restart through the extractor
			// activity, 6000 ends the process on the UI thread, and other values do nothing
			// further.
			final int tag = com.muf.sdk.Utile.GetBuddleTag(this);
			Log.d(TAG, "onNewIntent, tag: " + tag);

			if (tag == 3000)
			{
                // The tag is reset before the post, so a later intent does not run the restart
                // again.
                com.muf.sdk.Utile.ResetBuddleTag(this);
                mkFinishHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                        // TAG_RESTART goes to the extractor activity before this process is killed
                        // below.
                        MobaGameMainActivity.SendTag2Activity(MobaGameUnityActivity.this, MobaGameMainActivity.TAG_RESTART, MobaGameMainActivityWithExtractor.class);

						// When the packed resource asset is absent, the IL2CPP libraries and Unity
						// data are copied again here, but only if the version check reports a
						// change, and before the process ends.
						boolean bIfExistZ7Resource = FileUtile.IsFileExist(MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME);
						if(!bIfExistZ7Resource)
						{
							boolean bVersionChanged = DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(MobaGameUnityActivity.this, false);
							if (bVersionChanged == true)
							{
								Log.d(TAG, "onNewIntent, Copy comlibs & UnityData OK");
								long startTime = System.currentTimeMillis();
								DynamicSOLoader.CopyUnityIL2CPPLibResources(MobaGameUnityActivity.this);
								long endTime = System.currentTimeMillis();
								long elapsedTime = endTime - startTime;
								Log.d(TAG, "onNewIntent, CopyUnityIL2CPPLibResources, elapsed time: " + elapsedTime + " milliseconds");

								RenameUnityData("onNewIntent-UNITY_RESTART");
							}
						}

                        killMe("onNewIntent-UNITY_RESTART");
                    }
                }, 10);
                // Set right after the post, so it is already true when onDestroy runs after the 10
                // ms delay ends the process.
                mNeedRestartUnity = true;
            }
			else if (tag == 6000)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
						killMe("onNewIntent-UNITY_KILL");
					}
				});
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onNewIntent, end");
			}
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onNewIntent, Throwable:" + throwable.toString());

			SDKReportClient.SendError("Java onNewIntent Exception:" + throwable.toString());

			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}
		}
	}

	/**
	 * Same shape as the other lifecycle callbacks: super always runs, then the crash flag cuts the
	 * rest short.
	 */
	@Override
	public void onStart()
	{
		try
		{
			super.onStart();

			if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onStart");
			}
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onStart, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}

			SDKReportClient.SendError("Java onStart Exception:" + throwable.toString());
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();

            // The MSDK is told the app is no longer paused even after a crash, because this runs
            // before the crash-flag check.
            try
            {
                MSDKManager.getInstance().onApplicationPause(false);
            }
            catch (Throwable throwable)
            {
				if (MobaGameUnityActivity.DEBUG)
				{
					Log.e(TAG, "onResume, MSDKManager false, Throwable: " + throwable.toString());
				}
            }

            if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onResume");
			}

            try
            {
                // The null check means the connectivity receiver is registered only once per
                // instance, however often onResume runs.
                if (null == mNetworkStateReceiver)
                {
                    mNetworkStateReceiver = new NetworkStateReceiver();
                    IntentFilter obIntentFilter = new IntentFilter();
                    obIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    registerReceiver(mNetworkStateReceiver, obIntentFilter);
                }
            }
            catch (Throwable throwable)
            {
				if (com.muf.sdk.Utile.isDebug())
				{
					com.muf.sdk.Utile.LogError(TAG, "onResume, registerReceiver, Throwable: " + throwable.toString());
				}
            }

			// Resuming resets the window flags, so the system bars are hidden again after a delay.
			delayHideSystemBar();
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onResume, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}

			SDKReportClient.SendError("Java onResume Exception:" + throwable.toString());
		}
	}

	@Override
	public void onPause()
	{
		try
		{
			super.onPause();

            try
            {
                // Runs before the crash-flag check, so the MSDK pause notice is sent even after a
                // crash.
                MSDKManager.getInstance().onApplicationPause(true);
            }
            catch (Throwable throwable)
            {
				if (MobaGameUnityActivity.DEBUG)
				{
					Log.e(TAG, "onPause, MSDKManager false, Throwable: " + throwable.toString());
				}
            }

            if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onPause");
			}
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onPause, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}
			
			SDKReportClient.SendError("Java onPause Exception:" + throwable.toString());
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();

			if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onStop");
			}
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onStop, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}
			
			SDKReportClient.SendError("Java onStop Exception:" + throwable.toString());
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();

			// The receiver is unregistered before the crash-flag check, so this happens even when
			// the instance has crashed.
			try
			{
				if (null != mNetworkStateReceiver)
				{
					unregisterReceiver(mNetworkStateReceiver);
				}
			}
			catch (Throwable throwable)
			{
				if (com.muf.sdk.Utile.isDebug())
				{
					com.muf.sdk.Utile.LogError(TAG, "onDestroy, unregisterReceiver, Throwable: " + throwable.toString());
				}
			}

			if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
			}

			// Consumes a pending restart request only once; mIsDestroySent blocks a second pass.
			if (!mIsDestroySent && mNeedRestartUnity)
			{
				mIsDestroySent = true;
                mNeedRestartUnity = false;
            }
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onDestroy, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}

			SDKReportClient.SendError("Java onDestroy Exception:" + throwable.toString());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			super.onWindowFocusChanged(hasFocus);

			if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
			}

			// Only gaining focus triggers the delayed hide; losing focus changes nothing.
			if (hasFocus)
			{
				delayHideSystemBar();
			}
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}
			
			SDKReportClient.SendError("Java onWindowFocusChanged Exception:" + throwable.toString());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);

			if (m_bIsApplicationCrashed)
			{
				return ;
			}

			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug(TAG, "onConfigurationChanged");
			}
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onConfigurationChanged, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}
			
			SDKReportClient.SendError("Java onConfigurationChanged Exception:" + throwable.toString());
		}
	}

	/**
	 * Has no crash-flag check; it only forwards to super and reports failures.
	 */
	public void onLowMemory()
	{
		try
		{
			super.onLowMemory();
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "onLowMemory, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}

			SDKReportClient.SendError("Java onLowMemory Exception:" + throwable.toString());
		}
	}
	
    /**
     * Schedules a forced system-bar hide 2000 ms later on the main-thread handler created here.
     * Calls made while one is pending return early, and the flag clears only after the runnable
     * has run.
     */
    protected void delayHideSystemBar()
    {
    	if (m_bIsApplicationCrashed)
		{
			return ;
		}

        try
        {
            if (mbIsCreateDelayHandle)
            {
                return ;
            }

            if (DEBUG)
            {
                Log.d(TAG, "delayHideSystemBar");
            }

            mbIsCreateDelayHandle = true;

            if (null == mkHandler)
            {
                mkHandler = new Handler();
            }

            mkHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	dismissSystemBar(true);
                    mbIsCreateDelayHandle = false;
                }
            }, 2000);
        }
        catch (Throwable throwable)
        {
			Log.e(TAG, "delayHideSystemBar, Throwable:" + throwable.toString());
			if (com.muf.sdk.Utile.isDebug())
			{
				ShowErrorDialog(throwable.toString());
			}

			SDKReportClient.SendError("Java delayHideSystemBar Exception:" + throwable.toString());
        }
    }
    
    /**
     * Sticky immersive full screen with hidden navigation and a stable layout; dismissSystemBar
     * applies these flags.
     */
    private int getSystemUiVisibility()
	{
    	return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    	        | View.SYSTEM_UI_FLAG_FULLSCREEN
    	        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    	        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	}
    
    /**
     * Applies the immersive flags on API 19 or later. A forced call first resets the flags to 0
     * and then always sets them again, which re-applies immersive mode even when the flags look
     * unchanged. An unforced call returns early when the current flags already match.
     */
    private void dismissSystemBar(boolean bForceSet)
	{
    	if (com.muf.sdk.Utile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT)
    	{
    		return ;
		}
    	
    	if (DEBUG)
		{
			Log.d(TAG, "dismissSystemBar, forceSet: " + bForceSet);
		}

    	if (bForceSet)
		{
			getWindow().getDecorView().setSystemUiVisibility(0);
		}

		int oldFlags = getWindow().getDecorView().getSystemUiVisibility();
		
		int newFlags = getSystemUiVisibility();
    	if (newFlags == oldFlags && false == bForceSet)
    	{
			return ;
		}

		getWindow().getDecorView().setSystemUiVisibility(newFlags);
	}
    
	/**
	 * Sends a report event, then finishes the activity and ends its own process; info only labels
	 * the log line.
	 */
	protected void killMe(String info)
	{
		if (info == null)
		{
			info = "";
		}
		Log.d(TAG, "killMe, info: " + info);

		{
			HashMap<String, String> param = new HashMap<>();
			param.put("className", MobaGameUnityActivity.class.toString());
			param.put("methodName","killMe");
			param.put("rank", "className,methodName");

			SDKReportClient.MUFSend("Java", param);
		}
		
		finish();
		try
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Throwable throwable)
		{
			Log.e(TAG, "killMe, killProcess, Throwable: " + throwable.toString());
		}
	}

	/**
	 * mDeepLinkUri is read once through getDeepLinkURI, which clears it; mDeepLinkUrl keeps its
	 * value until SetDeepLinkUrl replaces it.
	 */
	public static String mDeepLinkUri = "";
	private static String mDeepLinkUrl = "";

	/**
	 * A notification bundle is handled apart from the deep link. For the link, the intent data URI
	 * wins over the "__DEEP_LINK_TAG_" extra. When neither is present, the stored values are left
	 * as they were.
	 */
	private void ParseDeeplink()
	{
		Intent intent = getIntent();
		if (intent == null)
		{
			return ;
		}

		Bundle notiBundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
		if (notiBundle != null)
		{
			String strExtraMsg =notiBundle.getString("name","");
			if (com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug("NotificationClickReceiver", "MobaGameUnityActivity, ParseDeeplink, hasExtra: " + strExtraMsg);
			}

			PushNotification.getInstance().setLaunchNotification(strExtraMsg);
		}

		Uri deepLinkUri = intent.getData();
		if (deepLinkUri != null && deepLinkUri.toString().length() > 0)
		{
			mDeepLinkUri = deepLinkUri.toString();
			if (DEBUG)
			{
				Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
			}

			SetDeepLinkUrl(mDeepLinkUri);
			return ;
		}

		String tmpDeepLinkUri = intent.getStringExtra("__DEEP_LINK_TAG_");
		if (tmpDeepLinkUri != null && tmpDeepLinkUri.length() > 0)
		{
			mDeepLinkUri = tmpDeepLinkUri;
			if (DEBUG)
			{
				Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
			}

			SetDeepLinkUrl(mDeepLinkUri);
		}
	}

	/**
	 * Listeners are called in the order they were added, each in its own try so one failure does
	 * not stop the rest; Permission is told last.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (m_vkGameActivityEventListener != null)
		{
			for (int i = 0; i < m_vkGameActivityEventListener.size(); ++i)
			{
				try
				{
					m_vkGameActivityEventListener.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				catch (Throwable throwable)
				{
					if (DEBUG)
					{
						Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + throwable.toString());
					}
				}
			}
		}

		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Delivery order is the registered listeners, then MSDKAccountManager, SDKImageHelper and
	 * Permission, each isolated by a try; super runs last.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (m_vkGameActivityEventListener != null)
		{
			for (int i = 0; i < m_vkGameActivityEventListener.size(); ++i)
			{
				try
				{
					m_vkGameActivityEventListener.get(i).onActivityResult(requestCode, resultCode, data);
				}
				catch (Throwable throwable)
				{
					if (DEBUG)
					{
						Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + throwable.toString());
					}
				}
			}
		}

		try
		{
			MSDKAccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
		catch (Throwable throwable)
		{
			if (DEBUG)
			{
				Log.e(TAG, "onActivityResult, MSDKAccountManager, Throwable: " + throwable.toString());
			}
		}

		try
		{
			SDKImageHelper.onActivityResult(requestCode, resultCode, data);
		}
		catch (Throwable throwable)
		{
			if (DEBUG)
			{
				Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + throwable.toString());
			}
		}

		try
		{
			Permission.onActivityResult(requestCode, resultCode, data);
		}
		catch (Throwable throwable)
		{
			if (DEBUG)
			{
				Log.e(TAG, "onActivityResult, Permission, Throwable: " + throwable.toString());
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    public static String GetDeepLinkUrl()
    {
        return mDeepLinkUrl;
    }
    
    /**
     * A null value is stored as null; only the log is skipped.
     */
    public static void SetDeepLinkUrl(String deeplinkUrl)
	{
		if (deeplinkUrl != null)
		{
			if(com.muf.sdk.Utile.isDebug())
			{
				com.muf.sdk.Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + deeplinkUrl);
			}
		}

		mDeepLinkUrl = deeplinkUrl;
	}
    
    /**
     * Read-once: it returns the current URI and resets it to "", so a second call with no new link
     * returns "".
     */
    public static String getDeepLinkURI()
	{
    	if(com.muf.sdk.Utile.isDebug())
    	{
    		com.muf.sdk.Utile.LogDebug("getDeepLinkURL():" + mDeepLinkUri);
    	}
    	
		String tmpDeepLinkUri = mDeepLinkUri;
		mDeepLinkUri = "";
		return tmpDeepLinkUri;
	}
	
	/**
	 * At most one trace runs at a time: TraceRt does nothing while trac is set, and TraceStop
	 * stops it and clears it.
	 */
	private static TracRoute trac = null;
	public static void TraceRt(String strUrl, int nTimes, String timeObject)
	{
		if (trac == null)
		{
			trac = new TracRoute();
			trac.UnityMessageObj = timeObject;
			trac.StartTrac(strUrl, nTimes);
		}
	}
	
	public static void TraceStop(boolean bSuccess)
	{
		if(trac != null)
		{
			trac.StopTrac(bSuccess);
			trac = null;
		}
	}
	
	/**
	 * When external storage is not mounted, sdDir stays null and toString throws; the catch then
	 * makes the method return "".
	 */
	public static String getSDPath()
	{
		try
        {
        	File sdDir = null;
        	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        	if(sdCardExist)
        	{
        		sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        	}
        	
        	return sdDir.toString();
        }
        catch (Throwable e)
        {
        	e.printStackTrace();
        }
    	
    	return "";
	}

	/**
	 * Acts only on API 28 or later: it allows drawing into the short-edge cutout and sets
	 * full-screen flags without the sticky immersive flag. The delayed dismissSystemBar(true)
	 * later overwrites the UI visibility with the full immersive set.
	 */
	public static void setFullScreenWindowsAndroidP(Activity activity)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) // Android P以上代码
			{
				Window window = activity.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// 适配刘海屏幕 android P 以上才支持刘海屏幕
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				window.setAttributes(lp);
				window.getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_FULLSCREEN);
				window.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		} catch (Exception e)
		{
			if (DEBUG)
			{
				Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
			}
		}
	}

	/**
	 * Does nothing when onCreate ended before assigning mStaticActivity.
	 */
	@SuppressWarnings("unused")//called by native
	public static void StopSplashScreenFromCSharp() {
		if (mStaticActivity == null) {
			return;
		}
		mStaticActivity.StopSplashScreen();
	}

	/**
	 * Cancels the fade-out and hides the splash at once. Clearing mViewSplash makes any later
	 * onAnimationEnd return early, so a fade-in still running does not restart the fade-out.
	 */
	public void StopSplashScreen() {
		runOnUiThread(new Runnable() {
			public void run()
			{
				if (mViewSplash == null || mAnimationFadeOut == null)
				{
					return;
				}


				try
				{
					mAnimationFadeOut.cancel();
					mViewSplash.setAlpha(0.0f);
					mViewSplash.setVisibility(View.INVISIBLE);
					mViewSplash = null;
				} catch (Exception exception) {
					Log.e("Native",exception.toString());
					SDKReportClient.SendError("Java StopSplashScreen Exception:" + exception.toString());
				}
			}
		});
	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	/**
	 * Chains the fade-in into the fade-out, then hides the splash when the fade-out ends; after
	 * the splash is cleared, any further end event does nothing.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (mViewSplash == null) {
			return;
		}
		if (animation == mAnimationFadeIn) {
			mViewSplash.startAnimation(mAnimationFadeOut);
		}
		else if (animation == mAnimationFadeOut) {
			mViewSplash.setVisibility(View.INVISIBLE);
			mViewSplash = null;
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{

	}

}
