package com.nordanix.plugins.glucn.AGlucnUnityLauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

/**
 * Shows a full-screen drawable named by the launcher for LogoSplashScreenDelay. It then starts the
 * named game activity and finishes.
 */
public class LogoActivity extends Activity
{
	/**
	 * This is 4 seconds in milliseconds: 4.0f * 1000.0f = 4000.
	 */
	private static final int LogoSplashScreenDelay = (int) (4.0f * 1000.0f); // milliseconds

	// Intent extra key infos
	private static final String INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME = "GameActivityName";
	private static final String INTENT_EXTRA_LOGO_IMAGE_FILE_NAME = "LogoImageFileName";

	/**
	 * These fields are static, so every onCreate overwrites them and the waiting thread reads the
	 * latest values.
	 */
	private static String gameActivityName;
	private static String logoImageFileName;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Check what's our current orientation
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			int orientation = this.getResources().getConfiguration().orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Initialize the base activity
		super.onCreate(savedInstanceState);

		// Read the logo image and next activity names passed in by the launcher
		Intent i = getIntent();

		// Both extras are required. A missing one throws before any layout is built.
		logoImageFileName = i.getStringExtra(INTENT_EXTRA_LOGO_IMAGE_FILE_NAME);
		if (logoImageFileName == null)
		{
			throw new RuntimeException("LogoActivity.onCreate: logoImageFileName is null.");
		}

		gameActivityName = i.getStringExtra(INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME);
		if (gameActivityName == null)
		{
			throw new RuntimeException("LogoActivity.onCreate: nextActivityName is null.");
		}

		// Remove the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Lookup the image resource id
		int id = getApplicationContext().getResources().getIdentifier(logoImageFileName, "drawable", getPackageName());
		// getIdentifier returns 0 when no drawable of that name exists. The name is the resource
		// name, without a file extension.
		if (id == 0)
		{
			throw new RuntimeException("LogoActivity.onCreate: cannot find image resource '" + logoImageFileName + "'.");
		}

		// Create image view of the logo
		LinearLayout layout = new LinearLayout(this);

		LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(lp1);

        // Create the logo image view
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        ImageView logoView = new ImageView(this);
        logoView.setLayoutParams(lp2);
        logoView.setImageResource(id);

        // Attach the layout
		layout.addView(logoView);

		// Fullscreen layout with our logo image
        setContentView(layout);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Jump to game's initial activity after a certain amount of time
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// An interrupt during the wait skips starting the game activity, so this
					// screen stays up.
					sleep(LogoSplashScreenDelay);
					Intent i = new Intent();
					i.setClassName(getApplicationContext(), gameActivityName);
					startActivity(i);
					finish();
				}
				catch (InterruptedException e)
				{
					// Don't do anything
				}
				catch (ActivityNotFoundException e)
				{
					throw new RuntimeException("LogoActivity: Specified activity '" + gameActivityName + "' not found.");
				}
			}
		};
		t.start();
	}

	@Override
    protected void onResume()
	{
		// Keep the landscape orientation when coming back
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onResume();
    }
}
