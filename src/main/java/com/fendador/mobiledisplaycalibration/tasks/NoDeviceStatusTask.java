/*
 * Switches the home screen to its no-device state with a fade-out/fade-in swap. onPreExecute looks
 * up the three views on the UI thread. prepareDevice waits through ThreadUtils.pause on the
 * background thread and then publishes params[0], and animateNoDevice fades the views out on the
 * UI thread. When the image fade ends, the listener sets the no-device texts and image and fades
 * all three back in.
 */
package com.fendador.mobiledisplaycalibration.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.CalibrationHomepage;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.ui.ThreadUtils;

public class NoDeviceStatusTask extends AsyncTask<String, String, String> {
    TextView descriptionView;
    TextView productIdView;
    ImageView imageView;
    Context context;

    public NoDeviceStatusTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        return prepareDevice(params);
    }

    protected String prepareDevice(String... params) {

        // execute must be called with at least one string, or this index throws.
        String deviceMessage = params[0];

        // This wait runs on the background thread, so it delays the animation without blocking the
        // UI.
        ThreadUtils.pause();

        publishProgress(deviceMessage);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        descriptionView = (TextView) ((Activity) context).findViewById(R.id.CMdeviceDescription);
        productIdView = (TextView) ((Activity) context).findViewById(R.id.CMdeviceProductIdentification);
        imageView = (ImageView) ((Activity) context).findViewById(R.id.CMdeviceImageView);
    }

    @Override
    protected void onProgressUpdate(String... progressValue) {

        animateNoDevice(progressValue);
    }

    protected void animateNoDevice(String... progressValue) {
        super.onProgressUpdate(progressValue);
        String deviceMessage = progressValue[0];

        Animation fadeInAnimation = new AlphaAnimation(0.00f, 1.00f);
        fadeInAnimation.setDuration(1500);

        Animation fadeOutAnimation = new AlphaAnimation(1.00f, 0.00f);
        fadeOutAnimation.setDuration(1500);

        Animation fadeOutImageAnimation = new AlphaAnimation(1.00f, 0.00f);
        fadeOutImageAnimation.setDuration(1500);
        // As in the connection task, only the image fade-out drives the listener, so the swap
        // happens once, after 1500 ms.
        fadeOutImageAnimation.setAnimationListener(new NoDeviceAnimationListener(deviceMessage, fadeInAnimation));

        // Animate out the device image, do the rest upon completion

        descriptionView.startAnimation(fadeOutAnimation);
        productIdView.startAnimation(fadeOutAnimation);
        imageView.startAnimation(fadeOutImageAnimation);

    }

    private class NoDeviceAnimationListener implements Animation.AnimationListener {
        Animation animation;

        public NoDeviceAnimationListener(String serialNo, Animation animation) {
            this.animation = animation;
        }

        @Override
        public void onAnimationEnd(Animation endedAnimation) {
            // The texts and image are fixed resources; the views are updated while faded out, then
            // faded back in together with one shared animation.
            descriptionView.setText(context.getString(R.string.noDeviceFound));
            productIdView.setText(context.getString(R.string.productConnectionHint));
            // Cleared here, whereas the connection task sets it to true, so the flag reflects
            // which of the two states the screen last animated to.
            CalibrationHomepage.showNoDeviceWarning = false;
            imageView.setImageResource(R.drawable.no_device_found);
            descriptionView.startAnimation(animation);
            productIdView.startAnimation(animation);
            imageView.startAnimation(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }
}
