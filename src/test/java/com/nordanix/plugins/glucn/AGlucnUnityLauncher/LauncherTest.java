/*
 * Starts GlucnActivity, the launcher, under changed glucn_settings meta-data and checks which
 * activity it starts or which error stops it. With the manifest's settings it starts LogoActivity
 * with the logo image name, and LogoActivity shows the logo for about 4 s before starting the game
 * activity. With the "sdk" strategy it starts the entry activity. The meta-data Bundle edited here
 * is the installed package's own, so each change is what the launcher reads later in the same
 * test.
 */
package com.nordanix.plugins.glucn.AGlucnUnityLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordanix.contractkiller2.zh.R;
import com.nordanix.testing.UnityHost;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Returns the installed package's live meta-data Bundle, so puts and removes change what the
	 * launcher reads.
	 */
	private static Bundle metaData() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
	}

	@Test
	public void logoStrategyShowsTheLogoThenStartsTheGameActivity() throws Exception {
		Activity launcher = Robolectric.buildActivity(GlucnActivity.class).setup().get();
		// Idles until the launcher has started something; the logo name comes from the settings.
		Intent logoIntent = UnityHost.nextStartedActivity(launcher);
		assertEquals(LogoActivity.class.getName(), logoIntent.getComponent().getClassName());
		assertEquals("logomm", logoIntent.getStringExtra("LogoImageFileName"));

		// The time is taken before the logo activity is set up, so the check below covers the
		// whole delay.
		long shown = System.currentTimeMillis();
		Activity logo = Robolectric.buildActivity(LogoActivity.class, logoIntent).setup().get();
		ViewGroup content = (ViewGroup) logo.findViewById(android.R.id.content);
		ImageView logoView = (ImageView) ((LinearLayout) content.getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.logomm, shadowOf(logoView.getDrawable()).getCreatedFromResId());
		Intent gameIntent = UnityHost.nextStartedActivity(logo);
		assertEquals(UnityPlayerActivity.class.getName(), gameIntent.getComponent().getClassName());
		// nextStartedActivity polls in real time, so the elapsed wall-clock time is the logo's
		// delay; 3900 ms leaves 100 ms of slack under 4 s.
		if (System.currentTimeMillis() - shown < 3900) {
			fail("the game activity started before the logo's 4 s");
		}
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, gameIntent).setup().get();
		// The game activity becomes UnityPlayer.currentActivity, which StartExample uses to tell
		// when to stop following started activities.
		assertEquals(game, UnityPlayer.currentActivity);
	}

	@Test
	public void sdkStrategyStartsTheEntryActivity() throws Exception {
		// Only the strategy changes; the entry activity's name still comes from the manifest.
		metaData().putString("glucn_settings_splash_strategy", "sdk");
		Activity launcher = Robolectric.buildActivity(GlucnActivity.class).setup().get();
		Intent entryIntent = UnityHost.nextStartedActivity(launcher);
		assertEquals(UnityPlayerActivity.class.getName(), entryIntent.getComponent().getClassName());
	}

	/**
	 * The launch must throw a RuntimeException whose message is the class name followed by the
	 * reason.
	 */
	private static void assertLaunchFails(String message) {
		try {
			Robolectric.buildActivity(GlucnActivity.class).setup();
			fail("launched without " + message);
		} catch (RuntimeException e) {
			assertEquals("GlucnActivity: " + message, e.getMessage());
		}
	}

	@Test
	public void missingSettingsOrAnUnknownStrategyStopTheLaunch() {
		// Each step leaves one more setting missing or wrong, and that setting is checked before
		// the previous one, so the messages give the order of checks: strategy present, entry
		// activity, strategy known ("Logo" is refused, so case matters), logo image, game
		// activity.
		metaData().remove("glucn_settings_game_activity");
		assertLaunchFails("Unable to retrieve game activity name.");
		metaData().remove("glucn_settings_logo_image");
		assertLaunchFails("Unable to retrieve logo image name.");
		metaData().putString("glucn_settings_splash_strategy", "Logo");
		assertLaunchFails("Unrecognized splash screen strategy.");
		metaData().remove("glucn_settings_entry_activity");
		assertLaunchFails("Unable to retrieve entry activity name.");
		metaData().remove("glucn_settings_splash_strategy");
		assertLaunchFails("Unable to retrieve splash screen strategy.");
	}
}
