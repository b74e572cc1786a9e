/*
 * Contract the game's activity calls once for each activity result, passing its three arguments
 * unchanged.
 */
package com.galvarex;

import android.content.Intent;

/**
 * Receives the activity results that GalvaRexUnityActivity gets, such as the purchase flow's.
 */
public interface ActivityResultListener
{
	void OnActivityResult(int requestCode, int resultCode, Intent data);
}
