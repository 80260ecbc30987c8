package com.fendador.mobiledisplaycalibration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendador.mobiledisplaycalibration.policies.EndUserLicenseAgreements;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;

//-----------------------------------------------------------------
public class SplashScreen extends Activity
{
    // --- Fields: Tasks ---
	private Runnable  			privacyCheckTask,
								homeTask;
	private Handler 			delayHandler;

	// --- Fields: Handlers ---
	private Handler 			handler;

	// --- Fields: State ---
	private SharedPreferences 	initialPrefs;

	// --- Private Methods (Initialization) ---

	/**
	 * Checks if this is initial launch or the agreement has not been agreed yet.
	 *
	 * @return true if the agreements screen has to be shown
	 */
	private boolean isAgreementRequired()
	{
	    final boolean isInitialLaunch = initialPrefs.getBoolean("isInitialLaunch", true);
	    final boolean hasAcceptedPrivacyPolicy = initialPrefs.getBoolean("hasAcceptedPrivacyPolicy", true);
	    final boolean hasAcceptedTermsAndAgreements = initialPrefs.getBoolean("hasAcceptedTermsAndAgreements", true);

		if (isInitialLaunch || !hasAcceptedPrivacyPolicy )
		{
		    return true;
		}

		return !hasAcceptedTermsAndAgreements;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);

		// Reload the layout for the new orientation.
	    if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
	         newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
	    {
            setContentView(R.layout.splash_screen);
	    }
	}
	
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.splash_screen);

        // Hide status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initialPrefs = getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE);

		handler = new Handler();

		privacyCheckTask = new Runnable()
		{
			@Override
			public void run()
			{
				if ( isAgreementRequired() )
				{
					// User should agree to all the agreements
					final Intent intent = new Intent(SplashScreen.this, EndUserLicenseAgreements.class);

					startActivity(intent);

					// Finish the activity
					finish();

					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					return;
				}

				// Agreements already accepted, go to the home page.
		        delayHandler.post(homeTask);
			}
		};

		delayHandler = new Handler();
		homeTask = new Runnable()
		{
			@Override
			public void run()
			{
				final Intent intent = new Intent(SplashScreen.this, CalibrationHomepage.class);

				startActivity(intent);

				//Finish the activity
				finish();

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}	
		};

		// Show the splash screen for 3 seconds
		handler.postDelayed(privacyCheckTask, 3000);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void  onStart()
	{
	    super.onStart();

	    if ( FeatureFlags.enabled ) {
	        EasyTracker.getInstance(this).activityStart(this);
	    }
	}

	@Override
	protected void  onRestart()
	{
		super.onRestart();

		// The splash was left before its time; show it again for 3 seconds
		handler.postDelayed(privacyCheckTask, 3000);
	}

	@Override
	protected void  onStop()
	{
		handler.removeCallbacks(privacyCheckTask);

		if ( FeatureFlags.enabled ) {
		    EasyTracker.getInstance(this).activityStop(this);
		}

	    super.onStop();
	}
}
