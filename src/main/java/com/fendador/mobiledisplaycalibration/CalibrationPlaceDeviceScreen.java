/*
 * Activity that shows a device-placement silhouette and hands off to measurement once the meter
 * reports it is stable. It drives a SilhouetteTask with the shared I1DeviceController session and
 * registers itself on the task with setListener and setCallback, so onStable and onDeviceClosed
 * come back here. Each onResume forces manual full brightness, or shows a dialog if settings
 * cannot be written. It also recreates the task if it was cancelled, blinks the LED and registers
 * a USB-detach receiver. onPause, back and the footer button restore brightness. onPause and
 * onStop cancel the task and unregister the receiver, and onPause also releases the session.
 */
package com.fendador.mobiledisplaycalibration;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendador.color.BrightnessController;
import com.fendador.mobiledisplaycalibration.listeners.CalibrationCallback;
import com.fendador.mobiledisplaycalibration.listeners.ScreenNavigator;
import com.fendador.mobiledisplaycalibration.dialogs.WriteSettingsDialog;
import com.fendador.mobiledisplaycalibration.tasks.SilhouetteTask;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;

public class CalibrationPlaceDeviceScreen extends Activity implements ScreenNavigator, CalibrationCallback {
    Context appContext;
    Button footerButton;
    /**
     * Shared singleton session; release() runs on every onPause, so each hand-off to another
     * screen calls retain() first.
     */
    I1DeviceController session = I1DeviceController.getInstance();
    ImageView backgroundView;
    SilhouetteTask deviceTask;
    ImageView instructionView;
    BroadcastReceiver usbDetachReceiver;

    BrightnessController brightness;

    /**
     * Runs on every onResume, so a task recreated after a pause is also given this activity as its
     * callback.
     */
    private void bindFlow() {
        deviceTask.setCallback(this);
    }

    /**
     * The pre-app brightness state is saved only the first time, while the field is still null. A
     * later resume after onPause's restore therefore does not overwrite it with the app's own
     * full-brightness override.
     */
    private void initBrightness() {
        if (brightness == null) {
            brightness = BrightnessController.getInstance(this);
            // store CURRENT screen brightness settings prior to app override
            brightness.saveBrightnessState();
        }
        // apply required app override
        brightness.setManualBrightnessMode();
        brightness.setFullBrightness();
    }

    private void loadBackground() {
        backgroundView = (ImageView) findViewById(R.id.PDsplashBackground);
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels: a 1080x1920 image becomes
        // 540x960.
        bfo.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_background, bfo);
        backgroundView.setImageBitmap(bitmap);
    }

    /**
     * A new receiver is built on each resume. onPause and onStop unregister it and null the field,
     * so it is never unregistered twice, which Android rejects with an exception.
     */
    private void registerUsbReceiver() {
        usbDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any USB detach counts here; the intent is not checked for which device was
                // removed.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // release the device session
                    if (session != null) {
                        session.ledOff();
                        session.resetRefCount();
                        session.release();
                    }
                    // close this screen
                    CalibrationPlaceDeviceScreen.this.finish();
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbDetachReceiver, filter);
    }

    /**
     * Opens the diffuser warning without finishing this screen, so going back returns here.
     */
    @Override
    public void onDeviceClosed() {
        // retain connection
        session.retain();
        // start new activity
        startActivity(new Intent(this, CalibrationDiffuserWarningScreen.class));
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onSilhouetteDisplayed() {

    }

    /**
     * Only one continuation is chosen. If storage writing is denied, or on Android 6.0+ settings
     * writing is not allowed, it shows a toast and finishes. Otherwise it keeps the session and
     * opens the measurement screen. runOnUiThread runs it at once on the UI thread, or posts it
     * there from another thread.
     */
    @Override
    public void onStable() {
        int writeStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

        // check for necessary permissions necessary to create display profile
        Runnable continuation = null;
        // The storage check comes first, so a denied storage permission wins over the settings
        // check.
        if (writeStoragePermission == PackageManager.PERMISSION_DENIED) {
            continuation = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "You have not granted the necessary permissions in order to create a display profile.", Toast.LENGTH_LONG).show();
                    CalibrationPlaceDeviceScreen.this.finish();
                }
            };
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // if necessary then check if app has permission to write settings (necessary for OS >= 6.0)
            if (Settings.System.canWrite(getApplicationContext()) == false) {
                continuation = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "You have not granted the necessary permissions in order to create a display profile.", Toast.LENGTH_LONG).show();
                        CalibrationPlaceDeviceScreen.this.finish();
                    }
                };
            } else {
                continuation = new Runnable() {
                    @Override
                    public void run() {
                        // retain connection
                        session.retain();

                        // start new activity
                        Intent measureIntent = new Intent(CalibrationPlaceDeviceScreen.this, CalibrationMeasurementScreen.class);
                        startActivity(measureIntent);
                        CalibrationPlaceDeviceScreen.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                };
            }
        } else {
            continuation = new Runnable() {
                @Override
                public void run() {
                    // retain connection
                    session.retain();

                    // start new activity
                    Intent measureIntent = new Intent(CalibrationPlaceDeviceScreen.this, CalibrationMeasurementScreen.class);
                    startActivity(measureIntent);
                    CalibrationPlaceDeviceScreen.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            };
        }
        runOnUiThread(continuation);
    }

    @Override
    public void onBackPressed() {
        // brightness stays null if onResume showed the settings dialog instead of applying the
        // override, so there is nothing to restore.
        if (brightness != null) {
            // restore brightness settings prior to app overrides
            brightness.restoreBrightness();
        }
        if (session != null) {
            session.ledOff();
        }

        super.onBackPressed();
        // enable fading of activities for step-back animation
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Only reached when the activity handles the change itself instead of being recreated, so
        // the task and views still exist.
        super.onConfigurationChanged(configuration);
        // lay out the silhouette again for the new configuration
        deviceTask.layoutSilhouette();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // overlay the action bar
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // KEEP SCREEN ON!
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        // requestFeature above must come before setContentView, which adds the content.
        setContentView(R.layout.place_device_screen);
        //-- set fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        appContext = this;

        footerButton = (Button) findViewById(R.id.PDdeviceFooterMetadata);
        // Brightness is restored only when a session exists, and is nested inside that check; then
        // the screen finishes with the step-back animation.
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session != null) {
                    if (brightness != null) {
                        // restore brightness settings prior to app overrides
                        brightness.restoreBrightness();
                    }
                    session.ledOff();
                }
                CalibrationPlaceDeviceScreen.this.finish();
                // enable fading of activities for step-back animation
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        // prepare image
        instructionView = (ImageView) findViewById(R.id.PDdeviceInstructionImageView);
        // Initial portrait silhouette; layoutSilhouette on the task may lay it out again.
        instructionView.setImageResource(R.drawable.displaypro_silhouette_portrait_white);

        loadBackground();

        // initiate silhouette aware task
        deviceTask = new SilhouetteTask(this, instructionView);
        // The task is created here. onResume recreates it only when the field is null, which
        // happens after onPause or onStop cancelled it.
        deviceTask.setListener(this);
        deviceTask.execute(session);
        deviceTask.layoutSilhouette();
    }

    @Override
    protected void onPause() {
        // Restoring here puts the user's brightness back while the app is not in front; onResume
        // applies the override again.
        if (brightness != null) {
            // restore brightness settings prior to app overrides
            brightness.restoreBrightness();
        }

        if (usbDetachReceiver != null) {
            unregisterReceiver(usbDetachReceiver);
            usbDetachReceiver = null;
        }

        if (deviceTask != null) {
            // Cancels the task with interruption and drops the reference so onResume builds a
            // fresh one.
            deviceTask.cancel(true);
            deviceTask = null;
        }

        // Released on every pause, unlike the null-checked session uses elsewhere.
        session.release();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if necessary then check if app has permission to adjust brightness (necessary for OS >= 6.0)
        int writeSettingPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_SETTINGS);
        // The dialog is shown only on Android 6.0+ when both the permission check and
        // Settings.System.canWrite deny. In that case the brightness override is skipped for this
        // resume.
        if (writeSettingPermission == PackageManager.PERMISSION_DENIED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && !Settings.System.canWrite(getApplicationContext())) {
            WriteSettingsDialog dialog = new WriteSettingsDialog(this);
            dialog.show();
        } else {
            // force brightness during meter interaction
            initBrightness();
        }


        if (deviceTask == null) {
            deviceTask = new SilhouetteTask(this, instructionView);
            deviceTask.setListener(this);
            deviceTask.execute(session);
            deviceTask.layoutSilhouette();
        }

        // Blinks the meter's LED each time this screen comes to the front; detach, back and the
        // footer button turn it off.
        session.ledBlink();

        // register this screen as the task's navigator
        bindFlow();

        // listen for device detach
        registerUsbReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking runs only when the feature flag is on; onStop uses the same check.
        if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        // Same cleanup as onPause; since onPause already nulled both fields, the guards usually
        // make this a no-op.
        if (usbDetachReceiver != null) {
            unregisterReceiver(usbDetachReceiver);
            usbDetachReceiver = null;
        }

        if (deviceTask != null) {
            deviceTask.cancel(true);
            deviceTask = null;
        }

        if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStop(this);
        }

        super.onStop();
    }
}
