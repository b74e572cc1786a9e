/*
 * Extends Unity's activity with a list of listeners, and forwards every onActivityResult call to
 * them in the order they were added.
 */
package com.galvarex;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

/**
 * The game's main activity. Unity runs in it, and it hands every activity result on to the
 * listeners added, so the purchase flow's result reaches AndroidStore.
 */
public class GalvaRexUnityActivity extends UnityPlayerActivity
{
	private ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<ActivityResultListener>();
	
	public void AddActivityResultListener(ActivityResultListener listener)
	{
		activityResultListeners.add(listener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base class handles the result first, then each listener sees the same three
		// arguments; a listener added twice runs twice.
		super.onActivityResult(requestCode, resultCode, data);
		
		for (ActivityResultListener listener : activityResultListeners)
		{
			listener.OnActivityResult(requestCode, resultCode, data);
		}
	}
}
