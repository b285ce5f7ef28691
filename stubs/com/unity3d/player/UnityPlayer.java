/*
 * Stand-in for Unity's player class, which the Unity engine supplies at run time. It holds the
 * current game activity, and UnitySendMessage logs under the tag "Unity" what the game's scripts
 * would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
