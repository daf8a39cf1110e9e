// Stand-in for the maker's report client (com.muf.sdk) and its report server, which are not part
// of this project: every report is written to the log instead.
package com.muf.sdk;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

public class SDKReportClient
{
	private static String sTag = "SDKReportClient";

	public static void Init(SharedPreferences preferences, InputStream versionXml, String tag)
	{
		if (tag != null)
		{
			sTag = tag;
		}
		if (versionXml != null)
		{
			try
			{
				versionXml.close();
			}
			catch (Throwable throwable)
			{
				Log.e(sTag, "Init, close, Throwable: " + throwable.toString());
			}
		}
	}

	public static void SendError(String msg)
	{
		Log.e(sTag, "SendError: " + msg);
	}

	public static void SendLog(String msg)
	{
		Log.i(sTag, "SendLog: " + msg);
	}

	public static void MUFSend(String type, HashMap<String, String> params)
	{
		Log.i(sTag, "MUFSend, type: " + type + ", params: " + params);
	}
}
