// Stand-in for the Unity engine's player view; the engine is not part of this project.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public static int blitType = 0;

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String obj, String method, String msg)
	{
		Log.d("Unity", "UnitySendMessage, obj: " + obj + ", method: " + method + ", msg: " + msg);
	}
}
