/*
 * Probes the attached colorimeter on a background thread and animates the home screen to show what
 * was found. onPreExecute looks up the description, product id, image and progress-wheel views on
 * the UI thread. detectDevice then opens the device, records the result in DeviceState.openResult
 * and publishes three progress steps, which applyProgress turns into wheel visibility changes and
 * a fade-out/fade-in swap. The task's result is always null; the outcome travels through the
 * openResult and deviceMessage fields.
 */
package com.fendador.mobiledisplaycalibration.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sdk.i1d3.android.fendador.OpenResult;
import com.fendador.mobiledisplaycalibration.CalibrationHomepage;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.state.ConnectionProgressAction;
import com.fendador.mobiledisplaycalibration.state.DeviceState;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;

public class ConnectionStatusTask extends AsyncTask<String, ConnectionProgressAction, String> {
    private TextView descriptionView;
    private TextView productIdView;
    private ImageView imageView;
    private ProgressBar progressWheel;
    private Context context;
    private I1DeviceController deviceManager;

    /**
     * Holds the serial number, or a support hint when the device reports none; it stays null
     * unless the device opened or was reported as unsupported.
     */
    private String deviceMessage;
    private OpenResult openResult;


    public ConnectionStatusTask(Context context) {
        this.context = context;
        deviceManager = I1DeviceController.getInstance();

    }

    @Override
    protected String doInBackground(String... params) {
        return detectDevice(params);
    }

    protected String detectDevice(String... params) {

        publishProgress(ConnectionProgressAction.SHOW_PROGRESS_WHEEL);

        openResult = deviceManager.acquireDeviceState();
        // Only these three outcomes describe a device; any other result leaves deviceMessage unset
        // and is later shown as a communication error.
        if (openResult == OpenResult.COLORMUNKI_OPENED || openResult == OpenResult.I1D3_OPENED || openResult == OpenResult.DEVICE_NOT_SUPPORTED) {
            deviceMessage = deviceManager.getSerialNumber();
            // A null or empty serial is replaced by the support hint, so the product line is never
            // blank for a detected device.
            if (deviceMessage == null || deviceMessage.equals("")) {
                deviceMessage = context.getString(R.string.deviceSupportHint);
            }
        }

        // Published to the shared static DeviceState.openResult, which outlives this task.
        DeviceState.openResult = openResult;

        // Progress steps reach the UI thread in the order published, so the wheel is hidden right
        // after the fade-out starts, without waiting for the 1500 ms animations.
        publishProgress(ConnectionProgressAction.ANIMATE_SCREEN_FOR_CONNECTION);

        publishProgress(ConnectionProgressAction.HIDE_PROGRESS_WHEEL);
        
        return null;

    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected void showResult(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        descriptionView = (TextView) ((Activity) context).findViewById(R.id.CMdeviceDescription);
        productIdView = (TextView) ((Activity) context).findViewById(R.id.CMdeviceProductIdentification);
        imageView = (ImageView) ((Activity) context).findViewById(R.id.CMdeviceImageView);
        progressWheel = (ProgressBar) ((Activity) context).findViewById(R.id.connectionProgressWheel);
    }

    @Override
    protected void onProgressUpdate(ConnectionProgressAction... progressToUpdate) {
        applyProgress(progressToUpdate);
    }

    protected void applyProgress(ConnectionProgressAction... progressToUpdate) {
        super.onProgressUpdate(progressToUpdate);
        // Each publishProgress call passes a single action, so only the first element is read.
        switch(progressToUpdate[0])
        {
            case ANIMATE_SCREEN_FOR_CONNECTION:
                // One fade-in instance is shared by all three views, so they reappear together.
                Animation fadeInAnimation = new AlphaAnimation(0.00f, 1.00f);
                fadeInAnimation.setDuration(1500);

                Animation fadeOutAnimation = new AlphaAnimation(1.00f, 0.00f);
                fadeOutAnimation.setDuration(1500);

                Animation fadeOutImageAnimation = new AlphaAnimation(1.00f, 0.00f);
                fadeOutImageAnimation.setDuration(1500);
                // Only the image's fade-out carries the listener, so the text update and fade-in
                // happen once, when the image has faded away.
                fadeOutImageAnimation.setAnimationListener(new ConnectionAnimationListener(openResult, deviceMessage, fadeInAnimation));

         // Animate out the device image, do the rest upon completion

                descriptionView.startAnimation(fadeOutAnimation);
                productIdView.startAnimation(fadeOutAnimation);
                imageView.startAnimation(fadeOutImageAnimation);
                
                break;
            case SHOW_PROGRESS_WHEEL:
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.bringToFront();
                progressWheel.invalidate();
                break;

            case HIDE_PROGRESS_WHEEL:
                progressWheel.setVisibility(View.INVISIBLE);
                progressWheel.bringToFront();
                progressWheel.invalidate();
                break;
        }

    }

    private class ConnectionAnimationListener implements Animation.AnimationListener {

        private Animation animation;
        private OpenResult deviceState;

        public ConnectionAnimationListener(OpenResult deviceConnectionState, String deviceSerial, Animation animation) {

            deviceState = deviceConnectionState;
            // Writes the serial back into the outer task's deviceMessage field, which
            // onAnimationEnd reads; the listener keeps no copy of its own.
            deviceMessage = deviceSerial;
            this.animation = animation;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation endedAnimation)
        {
           String description;
           String productIdentification = null;
           // Maps the open result to texts: a known device shows its name and serial, an
           // unsupported one an explanation, and anything else a communication error.
           if (deviceState == OpenResult.COLORMUNKI_OPENED) {
              description = context.getString(R.string.colormunkiname);
              productIdentification = deviceMessage;
           } else if (deviceState == OpenResult.I1D3_OPENED) {
              description = context.getString(R.string.i1display3name);
              productIdentification = deviceMessage;
           } else if (deviceState == OpenResult.DEVICE_NOT_SUPPORTED) {
              description = context.getString(R.string.deviceNotSupported);
              productIdentification = context.getString(R.string.deviceNotSupportedExplanation);
           } else
           {
              description = context.getString(R.string.communicationError);
           }
              
           descriptionView.setText(description);
           // On a communication error the product identification keeps its current text
           if (productIdentification != null) {
              productIdView.setText(productIdentification);
           }

           // Set to true in every branch, including the communication error, and the skeleton
           // image is shown in every case; only the texts differ.
           CalibrationHomepage.showNoDeviceWarning = true;
           imageView.setImageResource(R.drawable.display_pro_skeleton);
           
           // The views fade back in only after their new content is set, so the change happens
           // while they are invisible.
           descriptionView.startAnimation(animation);
           productIdView.startAnimation(animation);
           imageView.startAnimation(animation);
        }
      }
    }
