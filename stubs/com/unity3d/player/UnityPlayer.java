// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the activity that
// Unity runs in and keeps, in order, each message sent to a game object, so the example and the tests
// can read what the game received.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;
	
	// Each entry is { game object, method, message }. Messages come from AsyncTask's background
	// threads, so the list is synchronised.
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
	
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		messages.add(new String[] { gameObject, method, message });
		// Unity invokes the game object's method; this stub only records and prints it.
		System.out.println(gameObject + "." + method + "(" + message + ")");
	}
}
