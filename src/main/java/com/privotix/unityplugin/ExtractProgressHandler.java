package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Turns the messages Z7Extractor.StartExtract posts into calls on the launcher activity, on the
 * thread of the given Looper.
 */
public class ExtractProgressHandler extends Handler {

	/** arg1 = the number of entries in the archive. */
	public static final int MSG_TOTAL_COUNT = 1;
	/** obj = the name of the entry just extracted. */
	public static final int MSG_PROGRESS = 2;
	/** obj = the error text. No MSG_FINISHED follows an error. */
	public static final int MSG_ERROR = 3;
	/** Extraction ended successfully. */
	public static final int MSG_FINISHED = 4;

	private final MobaGameMainActivityWithExtractor mActivity;

	public ExtractProgressHandler(Looper looper, MobaGameMainActivityWithExtractor activity) {
		super(looper);
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_TOTAL_COUNT:
				mActivity.SetExtractTotalCount(msg.arg1);
				break;
			case MSG_PROGRESS:
				mActivity.SetExtractorProgress((String) msg.obj);
				break;
			case MSG_ERROR:
				mActivity.SetExtractorError((String) msg.obj);
				break;
			case MSG_FINISHED:
				mActivity.SetExtractorFinished();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
}
