package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.nordanix.plugins.glucn.AGlucnTools.AGTIap;
import com.nordanix.testing.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, which plays Android: it launches the manifest's launcher activity
 * and follows what each activity starts until the game activity is up. Then it plays Unity's part:
 * a few AGTIap calls. It prints what starts, the app's log and what Unity receives, and clicks
 * nothing. Run by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (activity == null || activity != UnityPlayer.currentActivity) {
			System.out.println("== Android starts " + next.getComponent().getClassName());
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			if (activity != UnityPlayer.currentActivity) {
				next = UnityHost.nextStartedActivity(activity);
			}
		}
		System.out.println("== The game activity is up: Unity calls AGTIap.Init(\"specified\", \"mm\", null)");
		AGTIap.Init("specified", "mm", null);
		UnityHost.idle();
		String extraData = UnityHost.extraData("APPID", "300002900001", "APPKEY", "0A1B2C3D4E5F");
		System.out.println("== Unity answers with AGTIap.SetExtraIapData(\"" + extraData + "\")");
		AGTIap.SetExtraIapData(extraData);
		UnityHost.idle();
		System.out.println("== Unity calls AGTIap.BuyProduct(\"p1\", \"Gold\", \"6;300008\")");
		AGTIap.BuyProduct("p1", "Gold", "6;300008");
		UnityHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("== The screen shows: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		System.out.println("== Unity received:");
		for (String message : UnityHost.received()) {
			System.out.println("   " + message);
		}
	}
}
