/*
 * Runs the home screen for an attached USB measuring device. It draws a translucent action bar
 * over a half-resolution background and follows attach and detach through a broadcast receiver and
 * the controller's Listener callback. Tapping the device description opens the next calibration
 * screen. Device setup (receiver, tap handlers, no-device check) runs in onStart on releases after
 * JELLY_BEAN and in onResume on JELLY_BEAN and older, and onStop unregisters the receiver again.
 * The static returningFromChild flag is shared with other screens and makes onStart reset the view
 * to the no-device state, and on first launch a help screen is posted one second after creation.
 */
package com.fendador.mobiledisplaycalibration;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.sdk.i1d3.android.fendador.Listener;
import com.sdk.i1d3.android.fendador.UsbResult;
import com.sdk.i1d3.android.fendador.DiffuserState;
import com.fendador.colortrue.profile.ProfileManager;
import com.fendador.mobiledisplaycalibration.tasks.ConnectionStatusTask;
import com.fendador.mobiledisplaycalibration.tasks.NoDeviceStatusTask;
import com.fendador.mobiledisplaycalibration.help.HelpGettingStartedDialog;
import com.fendador.mobiledisplaycalibration.help.HelpGettingStartedFullscreen;
import com.fendador.mobiledisplaycalibration.help.HelpScreen;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.fendador.mobiledisplaycalibration.ui.ImageFileFilter;

/**
 * Splash screen for the app. Handles creation and persistence of controls in the action bar, such as
 * help, based on screen resolution and user info. Also informs the user about events such as when the
 * device is attached.
 *
 */
public class CalibrationHomepage extends Activity implements Listener {

    /** The context for use within handler and broadcast receivers */
	Context appContext;

    /** Contains private preferences for this Activity. */
	SharedPreferences preferences;

    /** The image displayed on the screen, which changes based on the device state. */
	ImageView deviceImageView;
    /** A description of the device state. */
	TextView deviceDescription;
    /** The model identification, if the device is connected. */
	TextView productIdentification;
    /** The layout of the screen. */
	RelativeLayout contentLayout;
    /** The layout containing the device description text. */
	RelativeLayout deviceDescriptionLayout;

    /** Handler used for launching the help screen on initial launch. */
	Handler handler;
    /** Runnable used for launching the help screen on initial launch. */
	Runnable helpLaunchRunnable;
    /** Associated spectrophotometer. */
	I1DeviceController deviceManager;
    /** Listens for attachment and detachment events. */
	BroadcastReceiver usbReceiver;
    /** Task which is started when a device is reported and not yet in use. */
	static ConnectionStatusTask deviceCheckTask;
    /** Handles the case where there is no device attached. */
	static NoDeviceStatusTask noDeviceTask;

    /** Background image. */
	ImageView splashBackground;
    /** The screen layout size category. */
	int screenLayoutSize;

    /** Used to know if it is returning from another activity. */
	static public boolean returningFromChild;
    /** Used to know if it should show the No Device warning. */
	static public boolean showNoDeviceWarning;

    /**
     * Only runs on API 23 (M) and later, where runtime permissions exist. If any one of write
     * storage, read storage or wake lock is denied, it asks for all four listed permissions at
     * once with request code 101, and the answer arrives in onRequestPermissionsResult. Earlier
     * releases skip the check entirely.
     */
    private void requestPermissions () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWriteStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionReadStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWakeLock = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WAKE_LOCK);

            if (permissionWriteStorage == PackageManager.PERMISSION_DENIED ||
                    permissionReadStorage == PackageManager.PERMISSION_DENIED ||
                    permissionWakeLock == PackageManager.PERMISSION_DENIED) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.WAKE_LOCK
                }, 101);
            }
        }
    }

    /**
     * Order matters: registerUsbReceiver makes this activity the controller's listener and
     * installs the receiver, setupDescriptionListeners needs the views inflated in onCreate, and
     * refreshDeviceTask then reads the current status so an already-missing device is reported at
     * once. The SDK checks in onStart and onResume are exclusive, so each platform release calls
     * this from exactly one of them.
     */
    private void initDevice () {
        registerUsbReceiver();
        setupDescriptionListeners ();
        refreshDeviceTask();
    }

    /**
     * inSampleSize 2 halves each dimension, so a 2000×1200 resource decodes to a 1000×600 bitmap
     * with a quarter of the pixels, which keeps the memory cost of a decorative image down.
     */
    private void loadSplashBackground () {
        splashBackground = (ImageView)findViewById(R.id.CMsplashBackground);
        BitmapFactory.Options scalingOptions = new BitmapFactory.Options();
        scalingOptions.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource (getResources(), R.drawable.main_background, scalingOptions);
        splashBackground.setImageBitmap (bitmap);
    }

    /**
     * Styles the bar and pushes the content layout down by the bar's height, because
     * FEATURE_ACTION_BAR_OVERLAY lets content draw beneath it. It is rerun from
     * onConfigurationChanged since the bar height can differ between orientations.
     */
    private void configureActionBar () {
        ActionBar bar = getActionBar();
        bar.setSubtitle ("X-Rite Inc.");
        bar.setTitle (getString(R.string.app_name));
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarTransparency)));

        contentLayout = (RelativeLayout)findViewById(R.id.CMlinearLayout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
        // getHeight() can still be 0 before the bar is laid out, so it is only a fallback and the
        // theme's actionBarSize wins when it resolves. For example, 56dp at a density of 2.0 gives
        // a 112 pixel top margin.
        int marginTop = bar.getHeight();
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            marginTop = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        params.setMargins(0, marginTop, 0, 0);
        contentLayout.setLayoutParams(params);
        contentLayout.requestLayout();

    }
    /**
     * Sets up the touch feedback and click handling of the device description. If the device is connected
     * and in use, it starts the place-device screen or the diffuser warning screen, depending on the
     * diffuser state. Otherwise nothing happens.
     */
    private void setupDescriptionListeners () {

        deviceDescriptionLayout = (RelativeLayout)findViewById(R.id.CMdeviceDescriptionLayoutWithButton);
        // Returning false lets the touch continue on to the click listener below, so this handler
        // only swaps the tint: darker grey while pressed, and the lighter resting tint on release.
        deviceDescriptionLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    deviceDescriptionLayout.setBackgroundColor(Color.argb(93, 50, 50, 50));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    deviceDescriptionLayout.setBackgroundColor(Color.argb(51, 0, 0, 0));
                }
                return false;
            }
        });
        deviceDescriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = null;
                // The device must be both connected and in use. An open diffuser leads to the
                // place-device screen and a closed one to the diffuser warning. retain() is called
                // only on these two paths, so a tap that returns early never touches the
                // controller's count.
                if(deviceManager.isConnected() && deviceManager.isInUse() && deviceManager.getDiffuserState() == DiffuserState.OPEN) {
                    deviceManager.retain();
                    intent = new Intent(CalibrationHomepage.this, CalibrationPlaceDeviceScreen.class);
                } else if(deviceManager.isConnected() && deviceManager.isInUse() && deviceManager.getDiffuserState() == DiffuserState.CLOSED) {
                    deviceManager.retain();
                    intent = new Intent(CalibrationHomepage.this, CalibrationDiffuserWarningScreen.class);
                } else {
                    return;
                }
                CalibrationHomepage.this.startActivity(intent);
                // overridePendingTransition must follow startActivity directly to apply to this
                // transition.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }
    /**
     * If no device is found and the warning should be shown, starts the task which informs the user that
     * there is no device attached.
     */
	private void refreshDeviceTask() {
		// Only DEVICE_NOT_FOUND acts, and only while showNoDeviceWarning is set; every other
		// status falls through to default and shows nothing.
		UsbResult status = deviceManager.getConnectionStatus();

		switch (status) {
			case DEVICE_NOT_FOUND:
				if (CalibrationHomepage.showNoDeviceWarning) {
					CalibrationHomepage.noDeviceTask = new NoDeviceStatusTask(this.appContext);
					CalibrationHomepage.noDeviceTask.execute("not used");
				}
				break;
			default:
				break;
		}
		noDeviceTask = new NoDeviceStatusTask(this);
	}
    /**
     * Registers a receiver for USB events. If a device is attached, the controller is re-initialized, the
     * connection status is refreshed and the description listeners are set up again. If a device is
     * detached, the controller is released and, if the warning should be shown, a new task shows it.
     */
	private void registerUsbReceiver() {

		// The listener is attached before the receiver is rebuilt so that onResult reaches this
		// activity. Any earlier receiver is unregistered first, because two registered receivers
		// would each handle every USB event. The exception is swallowed because unregistering a
		// receiver that is already removed throws IllegalArgumentException.
		deviceManager.setListener(this);
		if (usbReceiver != null) {
			try {
				unregisterReceiver(usbReceiver);
			} catch (Exception e) {
			}
		}
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					// On attach a new controller is built through init and wired up again with
					// connectWithReceivers(true). appContext is this activity, so the cast to
					// Listener holds. The status check and the tap handlers then run against the
					// new field value.
					deviceManager = I1DeviceController.init(appContext);
					deviceManager.setListener((Listener) appContext);
					deviceManager.connectWithReceivers(true);
					refreshDeviceTask();
					setupDescriptionListeners();
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					// resetRefCount() precedes release() here, the same pairing used by
					// onBackPressed and the menu actions when leaving this screen.
					deviceManager.resetRefCount();
					deviceManager.release();
					if (CalibrationHomepage.showNoDeviceWarning) {
						CalibrationHomepage.noDeviceTask = new NoDeviceStatusTask(appContext);
						CalibrationHomepage.noDeviceTask.execute("not used");
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, filter);
	}

	/**
	 * All three preferences default to true, so a fresh install with no stored keys gives true &&
	 * (true & true) = true and shows help. The non-short-circuit & reads both acceptance flags.
	 * handler and helpLaunchRunnable are created only when the result is true, so callers must
	 * check the return value before posting, or handler is still null.
	 */
	private boolean shouldShowHelp() {
		boolean isInitial = preferences.getBoolean("isInitialLaunch", true);
		boolean licenseAccepted = preferences.getBoolean("hasAcceptedTermsAndAgreements", true)
			& preferences.getBoolean("hasAcceptedPrivacyPolicy", true);
		boolean returnValue = isInitial && licenseAccepted;

		if (returnValue) {
			handler = new Handler();
			helpLaunchRunnable = new Runnable() {
				public void run() {

					Intent intent;
					// Large and extra-large layouts get the dialog-style help with a fade. Small,
					// normal and undefined sizes fall to default and get the fullscreen help with
					// a slide.
					switch (screenLayoutSize) {
						case Configuration.SCREENLAYOUT_SIZE_LARGE:
						case Configuration.SCREENLAYOUT_SIZE_XLARGE:
							intent = new Intent(CalibrationHomepage.this,
								HelpGettingStartedDialog.class);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							break;
						default:
							intent = new Intent(CalibrationHomepage.this,
								HelpGettingStartedFullscreen.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							break;
					}
				}
			};
		}
		return returnValue;
	}

	@Override
	public void onResult(final boolean result) {
		if (result) {
			if ((deviceCheckTask == null) ||
				(deviceCheckTask.getStatus() != AsyncTask.Status.RUNNING)) {

				Drawable skeleton = getResources().getDrawable(R.drawable.display_pro_skeleton);
                // Comparing ConstantState detects that the view already holds the skeleton
                // resource: the freshly loaded Drawable is a different object but shares its
                // constant state.
                if ((deviceImageView.getDrawable() != null && deviceImageView.getDrawable().getConstantState() == skeleton.getConstantState()) || (deviceManager.isInUse())) {
					return;
				}
				deviceCheckTask = new ConnectionStatusTask(this);
				deviceCheckTask.execute("");
			}
		} else {
			if (CalibrationHomepage.showNoDeviceWarning) {
				noDeviceTask = new NoDeviceStatusTask(this);
				noDeviceTask.execute("Not used");
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String message = null;
		
		if (requestCode == 101 ) {
			if (resultCode == RESULT_OK ) {
				// A missing Uri toasts and returns before any transition override.
				Uri photoUri = data.getData();
				if (photoUri == null) {
					Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
					return;
				}
				Intent galleryIntent = new Intent (this, GlideGallery.class);
				galleryIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				if (photoUri != null) {
					String photoPath = BitmapUtils.getRealPathFromUri(this, photoUri);
					if (photoPath != null) {
						if (ImageFileFilter.isImageFile (photoPath)) {
							ProfileManager.getInstance().setProfileName (photoPath);
							startActivity (galleryIntent);
						} else {
							message = getString(R.string.extensionTypeNotValid);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						message = getString(R.string.photoNotFound);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					return;
				}
				
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else if (resultCode != RESULT_CANCELED) {
				message = getString(R.string.photoNotFound);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onBackPressed () {

		// super runs first and, by default, finishes the activity; only then are the controller
		// released and the receiver dropped. usbReceiver is nulled whether or not unregistering
		// throws, so onStop skips it afterward.
		super.onBackPressed();
		if (deviceManager != null) {
			deviceManager.resetRefCount();
			deviceManager.release();
		}
		if (usbReceiver != null) {
			try {
				unregisterReceiver(usbReceiver);
				usbReceiver = null;
			} catch (Exception e) {
				usbReceiver = null;
			}
		}
	}

	@Override
	public void onConfigurationChanged (final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureActionBar();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The overlay feature has to be requested before setContentView, or the window rejects it.
		// The content then sits under the bar until configureActionBar adds the top margin.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		setContentView(R.layout.calibration_main_screen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appContext = this;

		this.preferences = getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE);
		// This flag gates the EasyTracker calls in onStart, onStop and the measurement screen, and
		// it defaults to enabled when the preference was never stored.
		FeatureFlags.enabled = preferences.getBoolean("analyticsEnabled", true);
		configureActionBar();
		loadSplashBackground(); // set the splash background

		Configuration configuration = getResources().getConfiguration();
		// Masking keeps only the size bits of screenLayout, which the help runnable switches on.
		this.screenLayoutSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// 1 SCREENLAYOUT_SIZE_SMALL
		// 2 SCREENLAYOUT_SIZE_NORMAL
		// 3 SCREENLAYOUT_SIZE_LARGE
		// 4 SCREENLAYOUT_SIZE_XLARGE

		this.deviceImageView = (ImageView) findViewById(R.id.CMdeviceImageView);
		this.deviceDescription = (TextView) findViewById(R.id.CMdeviceDescription);
		this.productIdentification = (TextView) findViewById(R.id.CMdeviceProductIdentification);

		boolean doHelp = this.shouldShowHelp(); // sets up a delayed launch of help, if needed
		if (doHelp) {
			// handler is non-null here only because shouldShowHelp returned true.
			handler.postDelayed(helpLaunchRunnable, 1000);
		}
		// onStart and onResume later overwrite this field with I1DeviceController.getInstance().
		this.deviceManager = I1DeviceController.init(this);
		requestPermissions();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.calibration_screen_menu, menu);

		// Index 1 is the second item of calibration_screen_menu, so that resource must hold at
		// least two items or getItem fails.
		MenuItem help = menu.getItem(1);
		help.setTitle(getString(R.string.helpHint));

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (deviceManager != null) {
			deviceManager.release();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Disable menu from showing when option key is pressed
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning true consumes the hardware menu key, so it cannot open the options menu.
			return true;
		}

		// Process other key event by default
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;

		// Both navigating items set returningFromChild so that onStart shows the no-device state
		// on return, and both release the controller before leaving. home and any unknown id are
		// consumed without action.
		switch (item.getItemId()) {

			case R.id.galleryActionItem:
				CalibrationHomepage.returningFromChild = true;
				deviceManager.resetRefCount();
				deviceManager.release();

				// The chosen image's Uri comes back to onActivityResult under request code 101.
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 101);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.id.informationActionItem:
				CalibrationHomepage.returningFromChild = true;
				deviceManager.resetRefCount();
				deviceManager.release();
				intent = new Intent(CalibrationHomepage.this, HelpScreen.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fadeinonce, R.anim.fadeoutonce);
				break;
			case android.R.id.home:
				return true;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult (final int requestCode, final String permissions[],
											final int[] grantResults) {
		// Builds one message from denied permissions for which the system still advises a
		// rationale. Only write storage and wake lock add text; denied read storage or
		// WRITE_SETTINGS add nothing, and an empty message shows no toast.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String message = "";
		for (int g = 0; g < grantResults.length; g++) {
			if (grantResults[g] == PackageManager.PERMISSION_DENIED) {
				if (permissions[g].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
						android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					message += "Writing out to storage is required in order to share display profiles.";
				}
				if (permissions[g].equals(Manifest.permission.WAKE_LOCK) &&
						android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WAKE_LOCK)) {
					message += "The screen needs to remain on during the measurement cycle.";
				}
			}
		}

		if (!message.equals("")) {
			final String toastMessage = message;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void onResume () {
		super.onResume();

		// The field is refreshed because the USB attach handler can replace the controller through
		// init. Device setup runs here only on JELLY_BEAN and older.
		deviceManager = I1DeviceController.getInstance();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			this.initDevice();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		deviceManager = I1DeviceController.getInstance();

		if (CalibrationHomepage.returningFromChild) {
			// After a child screen the image and both texts are reset to the no-device state, and
			// the flag is cleared so the reset happens once per return.
			this.deviceImageView.setImageResource(R.drawable.no_device_found);
			this.deviceDescription.setText(this.getString(R.string.noDeviceFound));
			this.productIdentification.setText(this.getString(R.string.productConnectionHint));
			CalibrationHomepage.returningFromChild = false;
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			this.initDevice();
		}

		if (FeatureFlags.enabled) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}
	
	@Override
	protected void onStop () {
		// usbReceiver is nulled even if unregistering throws, so registerUsbReceiver starts fresh
		// on the next start.
		if (usbReceiver != null) {
			try {
				unregisterReceiver(usbReceiver);
				usbReceiver = null;
			} catch (Exception e) {
				usbReceiver = null;
			}
		}
		if (FeatureFlags.enabled) {
			EasyTracker.getInstance(this).activityStop(this);
		}
		super.onStop();
	}
}
