package com.fendador.mobiledisplaycalibration.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.TextView;

import com.fendador.color.BrightnessController;
import com.fendador.color.WeightedColorValue;
import com.fendador.color.WeightedColorValueList;
import com.fendador.color.XyzColorValue;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.BrightnessListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ProfileManager;
import com.fendador.mobiledisplaycalibration.state.AdjustmentPhase;
import com.fendador.mobiledisplaycalibration.state.BrightnessStep;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.fendador.mobiledisplaycalibration.ui.ThreadUtils;

/**
 * Provides the brightness calibration routine with display and instrument
 * control.
 */
public class BrightnessTask
        extends AsyncTask<ProfileManager, BrightnessStep, Object> {

    /**
     * The luminance that the brightness search aims for.
     */
    private static final double TARGET_LUMINANCE = 160.0d;

    /**
     * How far the measured luminance may be from the target and still be
     * accepted.
     */
    private static final double LUMINANCE_TOLERANCE = 2.0d;

    /**
     * The time that we seek for measurement stability.
     */
    private static final int STABILITY_CHECK_DELAY_MILLISECONDS = 2000;

    /**
     * The time given to the display to settle after a brightness change.
     */
    private static final int BRIGHTNESS_DELAY_MILLISECONDS = 2000;

    /**
     * Patch sequence callbacks.
     */
    private BrightnessListener listener;

    /**
     * The list of collected readings.
     */
    private WeightedColorValueList readings =
            new WeightedColorValueList();

    /**
     * The interfaces for instrument control.
     */
    private BrightnessController instrument;

    /**
     * Provides the minimum brightlevel for the binary search, at or above
     * which we expect to meet or exceed the lower bound of our luminance level
     * query on the screen.
     */
    private double lowBound = 0.1f;

    /**
     * Provides the maximum brightlevel for the binary search, at or below
     * which we expect to meet or exceed the upper bound of our luminance level
     * query on the screen.
     */
    private double highBound = 1.0f;

    /**
     * Provides the value between the low and high bounds to be queried upon
     * closing in on the optimal brightness setting. During the transitional
     * states such as the maximum, this field holds the extreme endpoint which
     * is under investigation.
     */
    private double candidate = 0.1f;

    /**
     * Tracks the search state at which we are currently operating.
     */
    private AdjustmentPhase state = AdjustmentPhase.MIN;

    /**
     * The context from which this class is called.
     */
    private Context context;

    /**
     * Provides a reference to the user-facing status which is made available
     * while the instrument is working.
     */
    private TextView statusView;

    /**
     * Provides a reference to the user-facing white canvas on which the
     * luminance test instructs the user to look while it determines the
     * optimal settings for the display's brightness.
     */
    private TextView patchView;

    /**
     * Provides a reference to the device interface so that the task can
     * communicate with the device irrespective of the device model.
     */
    private I1DeviceController device;

    /**
     * True if readings must be repeated until they are stable.
     */
    private boolean needsExtraMeasurements;

    /**
     * The last measured child patch color.
     */
    private WeightedColorValue patchReading;

    /**
     * The last measured child patch reading.
     */
    private XyzColorValue lastReading;

    /**
     * The current stored preferences.
     */
    private SharedPreferences prefs;

    /**
     * The total number of patches used in the current measurement routine.
     */
    private int patchCount;

    /**
     * A reference to the current profile.
     */
    private ProfileManager profile;

    /**
     * If true, we're done.
     */
    private boolean done = false;

    /**
     * Provides the rapid instrument access to control the display brightness.
     *
     * @param context The context from which this task is run; it is expected
     *                to be an activity.
     */
    public BrightnessTask(final Context context) {

        this.context = context;
        instrument = BrightnessController.getInstance(context);
    }

    /**
     * Takes us through a rapid binary search for the screen brightness at
     * which the measured luminance meets the target.
     *
     * @param y This provides the current instrumentation measurement given the
     *          current screen brightness.
     */
    private void adjustState(final double y) {
        double newCandidate;

        switch (state) {
            case MIN:
                if (y > TARGET_LUMINANCE) {
                    state = AdjustmentPhase.NONE;
                    return;
                }
                state = AdjustmentPhase.MAX;
                newCandidate = highBound;
                break;
            case MAX:
                if (y < TARGET_LUMINANCE) {
                    state = AdjustmentPhase.NONE;
                    return;
                }
                state = AdjustmentPhase.ADJUST;
                newCandidate = 0.5d;
                break;
            case ADJUST:
                if (Math.abs(y - TARGET_LUMINANCE) < LUMINANCE_TOLERANCE) {
                    state = AdjustmentPhase.DONE;
                    return;
                }
                if (y > TARGET_LUMINANCE) {
                    highBound = candidate;
                } else {
                    lowBound = candidate;
                }

                if (highBound - lowBound < 0.01f) {
                    state = AdjustmentPhase.DONE;
                    return;
                }
                newCandidate = (highBound + lowBound) / 2;
                break;
            default:
                state = AdjustmentPhase.ERROR;
                newCandidate = -1.0d;
        }

        candidate = newCandidate;

    }

    /**
     * Performs the luminance search job in the background thread.
     *
     * @return A success value is returned to indicate whether we succeeded.
     */
    private boolean runLuminanceSearch() {

        boolean isLuminanceTestEnabled = prefs.getBoolean(
                "luminancePreference", true);

        if (!isLuminanceTestEnabled) {
            // Skip the function if the setting is disabled.
            return true;
        }

        publishProgress(BrightnessStep.SET_LUMINANCE_TEST);

        while (!done) {
            publishProgress(BrightnessStep.SET_LUMINANCE);
            ThreadUtils.sleep(BRIGHTNESS_DELAY_MILLISECONDS);

            XyzColorValue current = device.getColorData();

            if (needsExtraMeasurements) {
                XyzColorValue last;

                ThreadUtils.sleep(BRIGHTNESS_DELAY_MILLISECONDS);
                last = device.getColorData();

                while (Math.abs(current.getY() - last.getY()) >= 1.5) {
                    ThreadUtils.sleep(BRIGHTNESS_DELAY_MILLISECONDS);
                    last = current;
                    current = device.getColorData();
                }
            }

            adjustState(current.getY());
            SharedPreferences.Editor edit;

            switch (state) {
                case DONE:
                    edit = prefs.edit();
                    edit.putBoolean("luminancePreference",
                            true);
                    edit.putFloat("luminanceLevel",
                            (float) candidate);
                    edit.commit();
                    done = true;
                    break;
                case NONE:
                    edit = prefs.edit();
                    edit.putBoolean("luminancePreference",
                            true);
                    edit.putFloat("luminanceLevel",
                            (float) candidate);
                    edit.commit();
                    done = true;
                    break;
                case ERROR:
                    done = true;
                    break;
                default:
                    break;
            }

            if (isCancelled()) {
                publishProgress(BrightnessStep.CLEANUP);
                return false;
            }
        }
        return true;
    }

    /**
     * Measures the individual patch.
     *
     * @param current The current patch under measurement.
     * @return true if the measurement is successful.
     */
    private boolean measurePatch(final int current) {

        XyzColorValue xyzColorValue = device.getColorData();

        if (needsExtraMeasurements) {
            while (!isSameAsLast(xyzColorValue)) {
                if (xyzColorValue.getX() == 0.0
                        && xyzColorValue.getY() == 0.0
                        && xyzColorValue.getZ() == 0.0) {
                    publishProgress(BrightnessStep.INVALID_MEASUREMENT);
                    return false;
                }
                xyzColorValue = device.getColorData();

                if (isCancelled()) {
                    publishProgress(BrightnessStep.CLEANUP);
                    return false;
                }
            }
        } else {
            if (xyzColorValue.getX() == 0.0
                    && xyzColorValue.getY() == 0.0
                    && xyzColorValue.getZ() == 0.0) {
                publishProgress(BrightnessStep.INVALID_MEASUREMENT);
                return false;
            }
        }

        if (xyzColorValue == null) {
            return false;
        }

        patchReading = new WeightedColorValue(
                xyzColorValue, BrightnessController.getScreenBrightness(
                        (Activity) context));
        readings.add(patchReading);
        publishProgress(BrightnessStep.UPDATE_BRIGHTNESS);
        if (current != patchCount - 1) {
            ThreadUtils.sleep(
                    BRIGHTNESS_DELAY_MILLISECONDS);
        }

        if (isCancelled()) {
            publishProgress(BrightnessStep.CLEANUP);
            return false;
        }

        return true;
    }

    /**
     * Checks whether the current measured value is the same as the last.
     *
     * @param current The current measured value.
     * @return the true or false value indicating whether or not this value is
     * the same as the last.
     */
    private boolean isSameAsLast(final XyzColorValue current) {
        ThreadUtils.sleep(STABILITY_CHECK_DELAY_MILLISECONDS);
        if (lastReading == null) {
            lastReading = current;
            return false;
        }
        boolean xCloseEnough = true;
        boolean yCloseEnough = true;
        boolean zCloseEnough = true;
        double leniency = 0.05f;
        if (Math.abs(current.getX() - lastReading.getX())
                > leniency) {
            xCloseEnough = false;
        }

        if (Math.abs(current.getY() - lastReading.getY())
                > leniency) {
            yCloseEnough = false;
        }

        if (Math.abs(current.getZ() - lastReading.getZ())
                > leniency) {
            zCloseEnough = false;
        }
        lastReading = current;
        return xCloseEnough && yCloseEnough && zCloseEnough;
    }

    /**
     * Cycles through all patches and performs instrument measurements.
     */
    private void measureAllPatches() {
        patchCount = 6;
        for (int current = 0; current < patchCount; current++) {
            if (!measurePatch(current) || isCancelled()) {
                publishProgress(BrightnessStep.CLEANUP);
                readings = null;
                break;
            }
        }
    }

    /**
     * Performs the final stages of validating, saving, and resetting the user
     * experience upon a completed measurement operation.
     */
    private void finishCalibration() {
        context.getSharedPreferences(
                "ConfigurationPreferences",
                Context.MODE_PRIVATE);

        device.resetRefCount();
        device.release();

        profile.setCalibrationData(readings);

        if (listener != null) {
            listener.onFinished(profile);
        }
    }

    /**
     * Runs commands in the background.
     *
     * @param params The parameters whose first entry is the profile to fill.
     * @return null on success, false otherwise.
     */
    protected Object runInBackground(final ProfileManager... params) {
        profile = params[0];
        publishProgress(BrightnessStep.PREPARE_BRIGHTNESS_PATCH);
        ThreadUtils.sleep(BRIGHTNESS_DELAY_MILLISECONDS);
        measureAllPatches();
        if (readings != null) {
            runLuminanceSearch();
        }
        if (readings == null || isCancelled()) {
            publishProgress(BrightnessStep.CLEANUP);
            return false;
        } else {
            finishCalibration();
        }

        return null;
    }

    /**
     * Allows us to run logic from the UI thread.
     *
     * @param progress The currently published brightness step.
     */
    protected void updateProgress(final BrightnessStep... progress) {
        super.onProgressUpdate(progress);

        switch (progress[0]) {
            case PREPARE_BRIGHTNESS_PATCH:
                instrument.setFullBrightness();
                statusView.setText(context.getString(
                        R.string.pleaseWaitBrightness));
                patchView.setBackgroundColor(Color.WHITE);
                patchView.invalidate();
                break;
            case UPDATE_BRIGHTNESS:
                instrument.decreaseBrightness();
                break;
            case SET_LUMINANCE_TEST:
                // Update user.
                statusView.setText(context.getString(
                        R.string.settingLuminance));
                break;
            case SET_LUMINANCE:
                instrument.setScreenBrightness((float) candidate);
                break;
            case CLEANUP:
                instrument.restoreBrightness();
                break;
            case INVALID_MEASUREMENT:
                break;
            default:
                break;
        }
    }

    @Override
    protected Object doInBackground(
            final ProfileManager... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(final Object result) {
        device.resetRefCount();
        device.release();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        patchView = (TextView) ((Activity) context).findViewById(
                R.id.CScanvas);
        statusView = (TextView) ((Activity) context).findViewById(
                R.id.CSdeviceHeaderMetadata);
        device = I1DeviceController.getInstance();
        needsExtraMeasurements = context.getSharedPreferences(
                "ConfigurationPreferences",
                Context.MODE_PRIVATE).getBoolean(
                "needsDynamicDisplayExtraMeasurments",
                true);
        prefs = context.getSharedPreferences(
                "ConfigurationPreferences",
                Context.MODE_PRIVATE);
    }

    @Override
    protected void onProgressUpdate(final BrightnessStep[] progress) {
        updateProgress(progress);
    }

    /**
     * Sets the given listener which will dispatch callbacks in response to
     * completed processes.
     *
     * @param toSet The listener.
     */
    public void setListener(final BrightnessListener toSet) {
        listener = toSet;
    }
}
