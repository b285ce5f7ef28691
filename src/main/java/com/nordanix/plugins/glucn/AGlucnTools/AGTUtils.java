/*
 * Small helpers for Unity: a manifest meta-data lookup, the detected SIM SP type, and a short
 * toast. Toasts are posted to the main looper of the activity that exists when the class loads.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.MetaData;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SIM;
import com.unity3d.player.UnityPlayer;

public class AGTUtils {
	/**
	 * Class loading needs a current Unity activity, because the looper is taken from it here.
	 */
	private static final Handler handler = new Handler(GetGameActivity().getMainLooper());
	
	private static Activity GetGameActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * Throws rather than returning a value when there is no current activity.
	 */
	public static String GetMetaDataValue(String key) {
		if(GetGameActivity() == null) {
			throw new RuntimeException("AGTUtils.GetMetaDataValue: gameActivity is null.");
		}
		
		return MetaData.GetValue(GetGameActivity(), key);
	}
	
	/**
	 * Returns an empty string in place of null, so callers always get a non-null value.
	 */
	public static String GetSimCardType() {
		Debug.d("AGTIap.AutoDetectIapSdk: Auto detecting SIM SP...");
		String detectedSimSdk = SIM.GetSPType(GetGameActivity());
		Debug.d("AGTIap.AutoDetectIapSdk: Detected SIM SP: '" + detectedSimSdk + "'.");
		
		if(detectedSimSdk == null) {
			detectedSimSdk = "";
		}
		
		return detectedSimSdk;
	}
	
	/**
	 * Posted to the main thread, so this can be called from any thread.
	 */
	public static void ShowToastMessage(final String message) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(GetGameActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
