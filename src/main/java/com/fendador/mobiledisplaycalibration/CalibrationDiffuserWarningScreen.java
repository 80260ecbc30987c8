/*
 * Screen shown before calibration that lights the device LED and waits in the background for the
 * device, then moves on to the placement screen. On each resume it turns the LED on, starts a
 * DeviceWaitTask and registers a USB detach receiver; pause and stop cancel the task and
 * unregister the receiver, and pause also releases the shared controller. When the task reports
 * onDeviceReady, the controller is retained and CalibrationPlaceDeviceScreen starts. A detach, the
 * footer button or back turns the LED off and leaves; analytics run only when FeatureFlags.enabled
 * is set.
 */
package com.fendador.mobiledisplaycalibration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendador.mobiledisplaycalibration.tasks.DeviceWaitTask;
import com.fendador.mobiledisplaycalibration.listeners.CalibrationCallback;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;

public class CalibrationDiffuserWarningScreen extends Activity implements
		CalibrationCallback {
	Button footerButton;
	Context context;
	DeviceWaitTask deviceWaitTask;
	BroadcastReceiver usbDetachReceiver;
	I1DeviceController controller = null;
    ImageView backgroundView;
    
	/**
	 * Fetched at construction, before onCreate, so every lifecycle callback below finds the
	 * controller set.
	 */
	public CalibrationDiffuserWarningScreen() {
		

		controller = I1DeviceController.getInstance();
	}
    
    
	//Execute task to wait for the device
	private void startDeviceWaitTask()
	{
    	// A new task is made on every resume and cleared on pause or stop.
    	deviceWaitTask = new DeviceWaitTask( this, this);
    	deviceWaitTask.execute("notUsed");
	}

    //Load Background
	private void loadBackground()
	{
    	backgroundView = (ImageView) findViewById(R.id.CPsplashBackground);
    	BitmapFactory.Options bo = new BitmapFactory.Options();
    	// A sample size of 2 decodes at half width and height, a quarter of the pixels.
    	bo.inSampleSize = 2;
        backgroundView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.main_background, bo));

	}

    //Listener for Device detach event
 	private void registerUsbReceiver()
 	{
 	    // Recreated on every resume; onPause and onStop null the field after unregistering, so the
 	    // receiver is never unregistered twice, which would throw.
 	    usbDetachReceiver = new BroadcastReceiver () {

 	        @Override
 	        public void onReceive(Context context, Intent intent) {
 	            String action = intent.getAction();
 	            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
 	                if(controller!=null)
 	                {
 	                	//turn off led light
 	                	controller.ledOff();
 	                	//reset the ref counter
 	                	controller.resetRefCount();
 	                	//release resources
 	                	controller.release();
 	                }
 	                finish();
 	            }
 	        }
 	    };
 	    //register receiver for detach broadcasts
 		registerReceiver(usbDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
 	}
    
	/**
	 * retain runs before the next screen starts; this screen's onPause, which follows, then calls
	 * release.
	 */
	@Override
	public void onDeviceReady() 
	{
		
		/*Start next screen */
		controller.retain();
    	Intent ActIntent = new Intent(CalibrationDiffuserWarningScreen.this, CalibrationPlaceDeviceScreen.class);
    	CalibrationDiffuserWarningScreen.this.startActivity(ActIntent);
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Left empty, so a cancelled wait keeps the screen open.
	 */
	@Override
	public void onCancel() {
		
	}

	@Override
	public void onBackPressed() 
	{
		if(controller!=null)
        {
            controller.ledOff();
       }
		
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Setting the content view again discards the old views, so the footer listener and the
	 * background must be set up once more.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		setContentView(R.layout.calibration_prep_screen);
		
		footerButton = (Button) findViewById(R.id.CPdeviceFooterMetadata);
		footerButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{ 
				if(controller!=null)
		        {
		            controller.ledOff();
		       }
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		} );	
		
		loadBackground();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// requestFeature has to come before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
		setContentView(R.layout.calibration_prep_screen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		context = this;
		
		footerButton = (Button) findViewById(R.id.CPdeviceFooterMetadata);
		footerButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{ 
				if(controller!=null)
		        {
		            controller.ledOff();
		       }
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		} );
		
		loadBackground();
	}
	
	/**
	 * Cancels the task with interruption allowed, then releases the controller on every pause.
	 */
	@Override
	protected void onPause() 
	{
		if(this.usbDetachReceiver!=null)
		{
			this.unregisterReceiver(usbDetachReceiver);
			this.usbDetachReceiver=null;
		}
		if(deviceWaitTask!=null)
	    {
			//Cancel deviceWaitTask if activity is paused
			deviceWaitTask.cancel(true);
			deviceWaitTask = null;
	    }
		controller.release();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Lights the LED on each resume, matching the ledOff calls made when leaving by back, the
		// footer button or detach.
		controller.ledOn();
		startDeviceWaitTask();
		
		registerUsbReceiver();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		if (FeatureFlags.enabled) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	/**
	 * After onPause both fields are already null, so these checks skip the work and only the
	 * analytics stop runs.
	 */
	@Override
	protected void onStop() 
	{
		if(usbDetachReceiver != null) {
            unregisterReceiver(usbDetachReceiver);
            usbDetachReceiver = null;
        }
		
        if(deviceWaitTask!=null) {
            deviceWaitTask.cancel(true);
            deviceWaitTask = null;
        }

        if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStop(this);
        }
		
		super.onStop();
	}
}
