package com.nordanix.plugins.glucn.AGlucnUnityLauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

/**
 * Launcher activity. It reads the splash settings from application meta-data, starts either the
 * entry activity ("sdk") or LogoActivity ("logo"), and then finishes.
 */
public class GlucnActivity extends Activity
{
	// Splash screen strategy related strings
	private static final String SPLASH_STRATEGY_SDK = "sdk";
	private static final String SPLASH_STRATEGY_LOGO = "logo";

	// Key names for all meta data for splash screen related info
	private static final String METADATA_ENTRY_ACTIVITY = "glucn_settings_entry_activity";
	private static final String METADATA_LOGO_IMAGE = "glucn_settings_logo_image";
	private static final String METADATA_GAME_ACTIVITY = "glucn_settings_game_activity";
	private static final String METADATA_SPLASH_STRATEGY = "glucn_settings_splash_strategy";

	// Intent extra key names
	private static final String INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME = "GameActivityName";
	private static final String INTENT_EXTRA_LOGO_IMAGE_FILE_NAME = "LogoImageFileName";

	// Returns the meta data value for the key as a string, or null if absent
	private static String GetMetaDataValue(Bundle metaData, String key)
	{
		// String.valueOf is used because manifest meta-data values can come back as numbers or
		// booleans rather than strings.
		Object o = metaData.get(key);
		if (o != null)
		{
			return String.valueOf(o);
		}
		else
		{
			return null;
		}
	}

	// Reads the splash screen settings from the meta data and starts the next activity
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Initialize the base activity
		super.onCreate(savedInstanceState);

		// Remove the title bar and force landscape mode
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Retrieve the splash screen strategy meta data value
		Bundle metaData = null;
		try
		{
			String packageName = getPackageName();
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			// Settings never fall back to a default. Missing meta-data or a missing required key
			// throws and stops the launch.
			if ((applicationInfo != null) && (applicationInfo.metaData != null))
			{
				metaData = applicationInfo.metaData;
			}
			else
			{
				throw new RuntimeException("GlucnActivity: unable to retrieve application info.");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("GlucnActivity: Unable to retrieve application info.");
		}

		String splashStrategy = GetMetaDataValue(metaData, METADATA_SPLASH_STRATEGY);
		if (splashStrategy == null)
		{
			throw new RuntimeException("GlucnActivity: Unable to retrieve splash screen strategy.");
		}

		// Retrieve what activity to start after the splash screen
		String entryActivityName = GetMetaDataValue(metaData, METADATA_ENTRY_ACTIVITY);
		if (entryActivityName == null)
		{
			throw new RuntimeException("GlucnActivity: Unable to retrieve entry activity name.");
		}

		// What activity to fire up as the next one depends on the splash screen strategy in place
		Intent intent = null;
		// The strategy must match exactly, including case. Any other value throws.
		if (splashStrategy.equals(SPLASH_STRATEGY_SDK))
		{
			// We will simply start the "entry" activity and brings us to the UI flow
			// as defined by the current IAP SDK in use
			intent = new Intent();
			// The entry activity is resolved by class name inside this application, so the
			// meta-data must hold the fully qualified name.
			intent.setClassName(getApplicationContext(), entryActivityName);
		}
		else if (splashStrategy.equals(SPLASH_STRATEGY_LOGO))
		{
			// We need to retrieve the filename of the logo image to show
			String logoImageFileName = GetMetaDataValue(metaData, METADATA_LOGO_IMAGE);
			if ((logoImageFileName == null) || (logoImageFileName.length() == 0))
			{
				throw new RuntimeException("GlucnActivity: Unable to retrieve logo image name.");
			}

			// We need to retrieve the name of what activity to start next
			String gameActivityName = GetMetaDataValue(metaData, METADATA_GAME_ACTIVITY);
			if ((gameActivityName == null) || (gameActivityName.length() == 0))
			{
				throw new RuntimeException("GlucnActivity: Unable to retrieve game activity name.");
			}

			// We now fire up the logo activity to take care of the splash screen
			intent = new Intent(getApplicationContext(), LogoActivity.class);
			// These extra key names must match the constants that LogoActivity reads back.
			intent.putExtra(INTENT_EXTRA_LOGO_IMAGE_FILE_NAME, logoImageFileName);
			intent.putExtra(INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME, gameActivityName);
		}
		else
		{
			throw new RuntimeException("GlucnActivity: Unrecognized splash screen strategy.");
		}

		// Take care of firing up the next activity
		final Intent i = intent;
		// startActivity and finish run on a separate thread. An ActivityNotFoundException is
		// rethrown on that thread rather than from onCreate.
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					GlucnActivity.this.startActivity(i);
					GlucnActivity.this.finish();
				}
				catch (ActivityNotFoundException e)
				{
					throw new RuntimeException("GlucnActivity: Splash screen activity not found.");
				}
			}
		};
		t.start();
	}
}
