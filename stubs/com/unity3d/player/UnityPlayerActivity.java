// Stand-in for the Unity engine's player activity; the engine is not part of this project.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The result is kept in the extra the engine reads its command line from.
		String cmd = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		getIntent().putExtra("unity", cmd);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}
}
