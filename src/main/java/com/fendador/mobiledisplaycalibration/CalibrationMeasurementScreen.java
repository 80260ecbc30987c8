/*
 * Runs one measurement pass. onCreate forces manual full brightness, keeps the screen on and
 * starts a PatchMeasureTask with this activity as its listener. onProfileReady hands the profile
 * to a BrightnessTask, and onFinished builds a BrightnessDisplayProfile named
 * latestDisplayProfile.icc. onFinished then records the outcome in ConfigurationPreferences and
 * opens the success screen or an error dialog. Leaving by back, the footer button or a pause
 * restores the earlier brightness unless a profile was saved, and onPause also cancels both tasks,
 * releases the controller and finishes, so a run never resumes after the screen is left.
 */
package com.fendador.mobiledisplaycalibration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fendador.color.BrightnessController;
import com.fendador.colortrue.profile.BrightnessDisplayProfile;
import com.fendador.mobiledisplaycalibration.tasks.BrightnessTask;
import com.fendador.mobiledisplaycalibration.tasks.PatchMeasureTask;
import com.fendador.mobiledisplaycalibration.dialogs.ProfileErrorDialog;
import com.fendador.mobiledisplaycalibration.listeners.BrightnessListener;
import com.fendador.mobiledisplaycalibration.listeners.ProfileEventListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ProfileManager;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;

/**
 * Switches to full brightness and runs the measurement task. The measurements are passed on to a further
 * task, after which a display profile is saved. If saving succeeds, it starts the Success screen; otherwise
 * it shows the Profile Error dialog.
 *
 */
public class CalibrationMeasurementScreen  extends Activity implements BrightnessListener, ProfileEventListener {

    TextView canvas;
    Button footerButton;
    Context context;
    BroadcastReceiver usbReceiver;
    ProfileManager profile;
    ImageView splashBackground;
    /**
     * Read once when the activity is constructed and never reassigned in this class.
     */
    I1DeviceController deviceManager = I1DeviceController.getInstance();
    BrightnessTask brightnessTask;
    PatchMeasureTask measurementTask;
    /**
     * Set from initializeSettings in onFinished. While false, every exit path restores the
     * brightness that onCreate overrode.
     */
    boolean profileSaved = false;

    private void loadSplashBackground () {
        splashBackground = (ImageView) findViewById(R.id.CSsplashBackground);
        BitmapFactory.Options scalingOptions = new BitmapFactory.Options();
        scalingOptions.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource (getResources(), R.drawable.main_background, scalingOptions);
        splashBackground.setImageBitmap (bitmap);
    }

    /**
     * While going through the calibration process, if the device is removed, the screen will be exited.
     */
    private void registerUsbReceiver() {
        // Only detach is filtered. It resets and releases the controller and finishes, and the
        // pause that follows restores brightness and cancels the tasks.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (deviceManager != null) {
                        deviceManager.resetRefCount();
                        deviceManager.release();
                    }
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);

    }
    @Override
    public void onBackPressed() {
        // Brightness is restored before super finishes the activity.
        if (!profileSaved) {
            BrightnessController.getInstance(this.context).restoreBrightness();
        }
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onProfileReady (ProfileManager profileManager) {
        // Each call starts a new BrightnessTask and replaces the field, so onPause can cancel only
        // the latest one.
        this.profile = profileManager;
        brightnessTask = new BrightnessTask(this);
        brightnessTask.setListener(this);
        brightnessTask.execute(this.profile);
    }

    @Override
    public void onFinished (ProfileManager profileManager) {
        this.profile = profileManager;
        // The boolean from initializeSettings becomes profileSaved and selects the branch below.
        // The reference count is reset in both outcomes.
        this.profileSaved = new BrightnessDisplayProfile (
                this,
                "latestDisplayProfile.icc",
                this.profile.getFirstProfile(),
                this.profile.getDisplayProfile(),
                this.profile.getCalibrationData()).initializeSettings();
        if (this.deviceManager != null) {
            this.deviceManager.resetRefCount();
        }
        if (this.profileSaved) {
            // DisplayProfilePreference records whether the latest run produced a profile, and
            // commit writes it synchronously. returningFromChild makes the home screen show its
            // no-device state when it starts again.
            SharedPreferences prefsLaunch = this.getSharedPreferences("ConfigurationPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefsLaunch.edit();
            editor.putBoolean("DisplayProfilePreference", true);
            editor.commit();
            CalibrationHomepage.returningFromChild = true;
            Intent successIntent = new Intent (CalibrationMeasurementScreen.this, CalibrationSuccessScreen.class);
            startActivity (successIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            if (FeatureFlags.enabled) {
                EasyTracker analytics = EasyTracker.getInstance(this);
                analytics.send (MapBuilder.createEvent (
                                "display_profile_measurements",
                                "profile_creation",
                                "successful_profile_made",
                        null).build());
                // uniqueProfileCreation defaults to true, so only the first success reported while
                // analytics is enabled sends the unique event and clears the flag. For example,
                // three successes send three successful_profile_made events and one unique event.
                if (prefsLaunch.getBoolean("uniqueProfileCreation", true)) {
                    SharedPreferences.Editor uniqueCreationEditor = prefsLaunch.edit();
                    uniqueCreationEditor.putBoolean("uniqueProfileCreation", false);
                    uniqueCreationEditor.commit();
                    analytics.send (MapBuilder.createEvent (
                                    "display_profile_measurements",
                                    "profile_creation",
                                    "unique_successful_profile_made",
                            null).build());


                }
            }
        } else {
            SharedPreferences prefsLaunch = this.getSharedPreferences("ConfigurationPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefsLaunch.edit();
            editor.putBoolean("DisplayProfilePreference", false);
            editor.commit();
            // Posted through runOnUiThread so the dialog is shown on the main thread whichever
            // thread delivers this callback.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    new ProfileErrorDialog(context).show();
                }
            });
            if (FeatureFlags.enabled) {
                EasyTracker analytics = EasyTracker.getInstance(this);
                analytics.send (MapBuilder.createEvent (
                                "display_profile_measurements",
                                "profile_creation",
                                "unsuccessful_profile_made",
                        null).build());
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.context = this;

        requestWindowFeature (Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.calibration_screen);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(getRequestedOrientation());
        // Manual mode is set before full brightness, so the full level is applied while automatic
        // adjustment is off.
        BrightnessController.getInstance(this.context).setManualBrightnessMode();
        BrightnessController.getInstance(this.context).setFullBrightness();
        this.canvas = (TextView) findViewById(R.id.CScanvas);
        this.footerButton = (Button) findViewById(R.id.CSdeviceFooterMetadata);
        this.footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Same exit as back: restore unless saved, finish, then slide out to the right.
                if (!profileSaved) {
                    BrightnessController.getInstance (context).restoreBrightness();
                }
                finish();
                overridePendingTransition (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        // The activity is passed as both constructor arguments, and the task starts in onCreate,
        // before onResume registers the detach receiver.
        this.measurementTask = new PatchMeasureTask(this, this);
        this.measurementTask.execute();

        this.loadSplashBackground();
	}

	@Override
	protected void onPause() {
		// Any pause ends the screen. Brightness is restored if nothing was saved, the receiver
		// from onResume is unregistered, both tasks are cancelled with interruption, the
		// controller is released and finish() is called.
		if (!profileSaved) {
            BrightnessController.getInstance(this.context).restoreBrightness();
		}
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
        if (measurementTask != null) {
            measurementTask.cancel(true);
        }
        if (brightnessTask != null) {
            brightnessTask.cancel (true);
        }
        this.deviceManager.release();
        finish();
		super.onPause ();
	}

	@Override
	protected void onResume () {
		super.onResume();
		// Each resume blinks the LED and registers a fresh detach receiver, paired with the
		// unregister in onPause.
		this.deviceManager.ledBlink();
        this.registerUsbReceiver();
	}

    @Override
    protected void onStart() {
        super.onStart();
        if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStop(this);
        }
	}

}
