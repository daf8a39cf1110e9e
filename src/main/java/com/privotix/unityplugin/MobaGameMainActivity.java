package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.privotix.unityplugin.ui.PromptDialog;

/**
 * Base of the launcher: starts the game activity once nothing is left to wait for.
 */
public class MobaGameMainActivity extends Activity {

	private static final String TAG = "MobaGameMainActivity";

	// Tag the game sends back to ask for a restart.
	public static final int TAG_RESTART = 2000;

	protected boolean mNeedWaitSplashFinished = false;
	protected boolean mNeedWaitExtrat = false;
	protected boolean mNeedWaitPercentFinished = false;
	protected boolean m_bIsNoSpaceErrorShown = false;
	private boolean m_bIsErrorDialogShown = false;

	public void ShowNoSpaceError() {
		// Shown at most once per activity instance.
		if (m_bIsNoSpaceErrorShown)
			return;

		m_bIsNoSpaceErrorShown = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new PromptDialog(MobaGameMainActivity.this).setDialogType(PromptDialog.DIALOG_TYPE_WARNING).setAnimationEnable(true)
						.setContentText(R.string.SpaceTips)
						.setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
							@Override
							public void onClick(PromptDialog dialog) {
								startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
								dialog.dismiss();
								MobaGameMainActivity.this.finishAffinity();
							}
						}).show();
			}
		});
	}

	protected void ShowErrorDialog(String str) {
		if (m_bIsErrorDialogShown)
			return;

		m_bIsErrorDialogShown = true;
		final String showMsg = (str != null && !str.isEmpty()) ? str : "Please restart game";
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MobaGameMainActivity.this)
						.setTitle("oops")
						.setMessage(showMsg)
						.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_bIsErrorDialogShown = false;
								MobaGameMainActivity.this.finishAffinity();
							}
						}).show();
			}
		});
	}

	/**
	 * Makes sure the game activity's class loads from the APK before going on.
	 */
	protected void LoadDexFromAPK(String info) {
		try {
			Class.forName(MobaGameUnityActivity.class.getName(), false, getClassLoader());
		} catch (Throwable t) {
			Log.e(TAG, "LoadDexFromAPK, info: " + info + ", Throwable: " + t.toString());
			ShowErrorDialog(t.toString());
			return;
		}

		CheckNextLoadStep(info);
	}

	/**
	 * Starts the game activity unless the splash, the extraction or the progress bar is still
	 * pending. The launch intent's extras and its data, as "__DEEP_LINK_TAG_", are handed on.
	 */
	protected void CheckNextLoadStep(String info) {
		Log.d(TAG, "CheckNextLoadStep, info: " + info + ", splash: " + mNeedWaitSplashFinished
				+ ", extract: " + mNeedWaitExtrat + ", percent: " + mNeedWaitPercentFinished);

		if (mNeedWaitSplashFinished || mNeedWaitExtrat || mNeedWaitPercentFinished)
			return;

		Intent intent = new Intent(this, MobaGameUnityActivity.class);
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			if (launchIntent.getExtras() != null)
				intent.putExtras(launchIntent.getExtras());
			if (launchIntent.getData() != null)
				intent.putExtra("__DEEP_LINK_TAG_", launchIntent.getData().toString());
		}
		startActivity(intent);
	}

	protected boolean CheckNeedReExtractResources() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		if (com.muf.sdk.Utile.GetBuddleTag(this) == TAG_RESTART) {
			com.muf.sdk.Utile.ResetBuddleTag(this);
			// When resources must be extracted again, the extraction's own end starts the game.
			if (!CheckNeedReExtractResources())
				CheckNextLoadStep("onNewIntent-restart");
		}
	}

	/**
	 * Starts to with the tag; a running instance of it gets the intent through onNewIntent.
	 */
	public static void SendTag2Activity(Activity from, int tag, Class<?> to) {
		Intent intent = new Intent(from, to);
		intent.putExtra(com.muf.sdk.Utile.BUNDLE_TAG_KEY, tag);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		from.startActivity(intent);
	}
}
