package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sdk.i1d3.android.fendador.OpenResult;
import com.fendador.color.ColorValue;
import com.fendador.color.ColorValueList;
import com.fendador.color.RgbColorValue;
import com.fendador.color.XyzColorValue;
import com.fendador.color.YxyColorValue;
import com.fendador.mobiledisplaycalibration.CalibrationMeasurementScreen;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.dialogs.NotEnoughLightDialog;
import com.fendador.mobiledisplaycalibration.listeners.ProfileEventListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ProfileManager;
import com.fendador.mobiledisplaycalibration.state.DeviceState;
import com.fendador.mobiledisplaycalibration.state.MeasureStep;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.fendador.mobiledisplaycalibration.ui.ThreadUtils;

/**
 * Provides device control for patch measurement on calibration.
 */
public class PatchMeasureTask
        extends AsyncTask<Object, MeasureStep, Object> {

    /**
     * Settling time before measuring white, black and primary patches and
     * patches that follow black.
     */
    private static final int MEASUREMENT_INITIAL_DELAY_MILLISECONDS = 2000;

    /**
     * Pause between checks of a single reading.
     */
    private static final int ESTIMATE_UPDATE_DELAY_MILLISECONDS = 500;

    /**
     * Wait before the second reading of a stability check.
     */
    private static final int SKIP_PRELIM_INITIAL_DELAY_MILLISECONDS = 3000;

    /**
     * Pause between readings while waiting for a stable value.
     */
    private static final int STABILITY_CHECK_DELAY_MILLISECONDS = 2000;

    /**
     * Extra pause for primary patches between readings while waiting for a
     * stable value.
     */
    private static final int PRIMARY_PATCH_STABILITY_DELAY_MILLISECONDS = 5000;

    /**
     * Time given to the display to change color.
     */
    private static final int COLOR_TRANSITION_DELAY_MILLISECONDS = 1000;

    /**
     * Reference to previous instrument reading.
     */
    private YxyColorValue previousMeasurement;

    /**
     * Reference to the last instrument reading.
     */
    private YxyColorValue lastMeasurement;

    /**
     * The current list of measurement readings.
     */
    private ColorValueList readings;

    /**
     * The current expected number of steps.
     */
    private int expectedSteps;

    /**
     * The current expected number of total patches.
     */
    private int patchTotal;

    /**
     * The current listener to notify upon completion.
     */
    private ProfileEventListener listener;

    /**
     * The current patches to cycle through.
     */
    private ColorValueList patches;

    /**
     * The flag used to determine if we are running on an AMOLED device.
     */
    private boolean isAmoled = false;

    /**
     * True if readings must be repeated until they are stable.
     */
    private boolean needsExtraMeasurements = false;

    /**
     * Instance reference which is initialized to the
     * instance of the instrument controller for connected devices.
     */
    private I1DeviceController device = I1DeviceController.getInstance();

    /**
     * The current profile.
     */
    private ProfileManager profile;

    /**
     * The reference to the progressbar.
     */
    private ProgressBar progressBar;

    /**
     * The canvas on which the patches are shown.
     */
    private TextView patchView;

    /**
     * Provides reference to the time display.
     */
    private TextView timeView;

    /**
     * The label in which to put user information and instructions during the
     * readings.
     */
    private TextView userInfoView;

    /**
     * The shared preferences.
     */
    private SharedPreferences prefs;

    /**
     * A reference to not enough light dialog.
     */
    private NotEnoughLightDialog dialog;

    /**
     * The current index in the collection of patches.
     */
    private int patchIndex;

    /**
     * The generic text of please wait.
     */
    private String pleaseWaitText;

    /**
     * The String containing less than minute text.
     */
    private String lessThanMinuteText;

    /**
     * The String containing estimated time remaining text.
     */
    private String estimatedTimeText;

    /**
     * The String containing minutes text.
     */
    private String minutesText;

    /**
     * A profile task used to perform reading during profiling.
     *
     * @param screen   The current calibration measurement screen.
     * @param listener The profile event listener in response to this task.
     */
    public PatchMeasureTask(final CalibrationMeasurementScreen screen,
                            final ProfileEventListener listener) {
        profile = new ProfileManager(screen);
        this.listener = listener;
        dialog = new NotEnoughLightDialog(screen);

        progressBar = (ProgressBar) screen.findViewById(
                R.id.CSprogressBar);
        patchView = (TextView) screen.findViewById(
                R.id.CScanvas);
        timeView = (TextView) screen.findViewById(
                R.id.CSestimatedTimeHeader);
        userInfoView = (TextView) screen.findViewById(
                R.id.CSdeviceHeaderMetadata);

        pleaseWaitText = screen.getString(R.string.pleaseWaitGamut);

        lessThanMinuteText = screen.getString(R.string.lessThanMinute);
        estimatedTimeText = screen.getString(R.string.estimatedTimeRemaining);
        minutesText = screen.getString(R.string.minutes);

        prefs = screen.getSharedPreferences("ConfigurationPreferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Measures a single patch.
     *
     * @param current The current patch under measurement.
     * @return true if the measurement of this patch is successful.
     */
    private boolean measurePatch(final int current) {

        patchIndex = current;
        if (isWhiteOrBlack() || followsDarkPatch() || isPrimaryPatch()) {
            ThreadUtils.sleep(MEASUREMENT_INITIAL_DELAY_MILLISECONDS);
        }

        YxyColorValue initialMeasurement = device.getMeasurement();
        checkBlack(initialMeasurement);

        if (!needsExtraMeasurements) {
            if (!readMeasurement(initialMeasurement)) {
                return false;
            }
        } else {
            if (!measureUntilStable(initialMeasurement)) {
                return false;
            }
        }

        if (!isExpectedMeasurement()) {
            Log.e("MobCal", "Not the expected color; invalid measurement.");
            publishProgress(MeasureStep.INVALID_MEASUREMENT);
            return false;
        }

        // Advance to the next patch before showing it.
        patchIndex = current + 1;
        publishProgress(MeasureStep.MEASURE_PATCH);
        ThreadUtils.sleep(COLOR_TRANSITION_DELAY_MILLISECONDS);
        readings.addColorValue(lastMeasurement);

        return !isCancelled();
    }

    /**
     * Returns true for XYZ delta over 1.5.
     * @param first the first XYZ color value
     * @param last the last XYZ color value
     * @return true or false
     */
    private boolean differsSignificantly(final XyzColorValue first,
                                         final XyzColorValue last) {
        boolean hasDifferences = false;
        double equivalentThreshold = 1.5;
        if (Math.abs(first.getX() - last.getX())
                > equivalentThreshold) {
            hasDifferences = true;
        }

        if (Math.abs(first.getY() - last.getY())
                > equivalentThreshold) {
            hasDifferences = true;
        }

        if (Math.abs(first.getZ() - last.getZ())
                > equivalentThreshold) {
            hasDifferences = true;
        }
        return hasDifferences;
    }

    /**
     * Checks whether the current measured value is close to the start value
     * without being an identical, repeated reading.
     * @param startMeasurement the starting point to compare.
     * @param current the latest measured value.
     * @return the true or false value indicating whether or not this value is
     * stable against the start value.
     */
    private boolean isSameMeasurement(final YxyColorValue startMeasurement,
                                      final YxyColorValue current) {
        if (current == null) {
            return false;
        }
        boolean areColorsTheSame = true;
        double leniency = 0.05f;
        // An identical reading is stale rather than stable.
        if (current.equals(startMeasurement)) {
            areColorsTheSame = false;
        }

        if (Math.abs(current.getLuminance()
                - startMeasurement.getLuminance())
                > leniency) {
            areColorsTheSame = false;
        }
        if (Math.abs(current.getX() - startMeasurement.getX())
                > leniency) {
            areColorsTheSame = false;
        }

        if (Math.abs(current.getY() - startMeasurement.getY())
                > leniency) {
            areColorsTheSame = false;
        }

        if (Math.abs(current.getZ() - startMeasurement.getZ())
                > leniency) {
            areColorsTheSame = false;
        }
        return areColorsTheSame;
    }

    /**
     * Checks the current reading against stored AMOLED-test color and sets the
     * AMOLED flag accordingly.
     * @param initialMeasurement the current measurement reading
     */
    private void checkBlack(final YxyColorValue initialMeasurement) {

        if (YxyColorValue.whitePoint().equals(initialMeasurement)) {
            isAmoled = true;
        }

    }

    /**
     * Checks to see if we need extra measurements in order to have a stable
     * reading.
     */
    private void checkDynamicDisplay() {
        if (prefs.getBoolean(
                "needsDynamicDisplayTest", true)) {

            publishProgress(MeasureStep.LOAD_DYNAMIC_DISPLAY_DARK_PATCH);
            ThreadUtils.sleep(COLOR_TRANSITION_DELAY_MILLISECONDS);
            saveAmoledFlag();
            ThreadUtils.sleep(COLOR_TRANSITION_DELAY_MILLISECONDS);

            publishProgress(MeasureStep.LOAD_DYNAMIC_DISPLAY_LIGHT_PATCH);
            ThreadUtils.sleep(COLOR_TRANSITION_DELAY_MILLISECONDS);

            XyzColorValue[] toCheckList = new XyzColorValue[5];

            for (int current = 0; current < toCheckList.length; current++) {
                if (isCancelled()) {
                    return;
                }
                toCheckList[current] = device.getColorData();
                ThreadUtils.sleep(COLOR_TRANSITION_DELAY_MILLISECONDS);
            }

            SharedPreferences.Editor edit;

            if (differsSignificantly(toCheckList[0],
                    toCheckList[4])) {
                edit = prefs.edit();
                edit.putBoolean(
                        "needsDynamicDisplayExtraMeasurments", true);
            } else {
                edit = prefs.edit();
                edit.putBoolean(
                        "needsDynamicDisplayExtraMeasurments", false);
            }
            edit.commit();

            // The dynamic display test only needs to run once.
            edit = prefs.edit();
            edit.putBoolean(
                    "needsDynamicDisplayTest", false);
            edit.commit();
        }
        needsExtraMeasurements = prefs.getBoolean(
                "needsDynamicDisplayExtraMeasurments",
                true);
        isAmoled = prefs.getBoolean(
                "needsAmoledConsideration",
                true);
    }

    /**
     * Repeats readings until two consecutive readings are stable.
     *
     * @param initialMeasurement the initial measurement we wish to compare
     *                           against.
     * @return true if a stable reading was found, false otherwise.
     */
    private boolean measureUntilStable(
            final YxyColorValue initialMeasurement) {

        YxyColorValue current;
        YxyColorValue last = initialMeasurement.copy();
        ThreadUtils.sleep(
                SKIP_PRELIM_INITIAL_DELAY_MILLISECONDS);
        current = device.getMeasurement().copy();

        // Identical readings are rejected.
        if (last.equals(current)) {
            return false;
        }

        // Check if we are a saturated color patch rather than a dynamic
        // intermediate color
        // and perform an extra delay if so.
        if (isPrimaryPatch()) {
            ThreadUtils.sleep(
                    SKIP_PRELIM_INITIAL_DELAY_MILLISECONDS);
            current = device.getMeasurement().copy();
        }

        while (!isSameMeasurement(last, current)) {
            ThreadUtils.sleep(STABILITY_CHECK_DELAY_MILLISECONDS);

            if (isPrimaryPatch()) {
                // Primary patches get extra settling time.
                ThreadUtils.sleep(
                        PRIMARY_PATCH_STABILITY_DELAY_MILLISECONDS);
            }

            last = current.copy();
            current = device.getMeasurement();

            if (isCancelled()) {
                return false;
            }
        }

        lastMeasurement = current;

        return true;

    }

    /**
     * Provides an estimated time until completion.
     */
    private void updateEstimate() {
        // Do time estimates.
        int patchesLeft = progressBar.getProgress();
        float percentageOfPatches = ((float) patchTotal / expectedSteps);
        float timeNotified = patchesLeft / percentageOfPatches;
        int timeLeft = (int) Math.ceil(expectedSteps - timeNotified);

        if (timeLeft <= 1) {
            timeView.setText(lessThanMinuteText);
        } else {
            timeView.setText(estimatedTimeText + " " + timeLeft + minutesText);
        }
    }

    /**
     * Cycles through all patches and performs instrument measurements.
     */
    private void measureAllPatches() {
        initPatches();
        setPatchCount();
        publishProgress(MeasureStep.MEASURE_PATCH);
        ThreadUtils.sleep(COLOR_TRANSITION_DELAY_MILLISECONDS);

        for (int current = 0; current < patchTotal; current++) {
            if (!measurePatch(current)) {
                readings = null;
                return;
            }
        }
    }

    /**
     * Checks to see if the current patch being measure is white or black.
     * @return true if black or white.
     */
    private boolean isWhiteOrBlack() {
        ColorValue current = (ColorValue) patches.get(
                patchIndex);
        return (current.toArgb() == Color.WHITE)
                || (current.toArgb() == Color.BLACK);
    }

    /**
     * Checks to see if prev. patch is black.
     * @return true if previous is black.
     */
    private boolean followsDarkPatch() {
        return (patchIndex - 1 >= 0)
                && (((ColorValue) patches.get(
                patchIndex - 1)).toArgb() == Color.BLACK);
    }

    /**
     * Checks to see if the current patch being measure is red, green, blue
     * or white.
     * @return true if one of these colors.
     */
    private boolean isPrimaryPatch() {
        ColorValue current = (ColorValue) patches.get(
                patchIndex);
        return (current.toArgb() == Color.RED)
                || (current.toArgb() == Color.GREEN)
                || (current.toArgb() == Color.BLUE)
                || (current.toArgb() == Color.WHITE);
    }

    /**
     * Checks the current reading against expected values.
     * @return true if reading is expected, false otherwise.
     */
    private boolean isExpectedMeasurement() {
        int changeSignificance = 26;
        int toCompare = readings.size();
        double yDifference = 0.0;
        if (previousMeasurement != null
                && lastMeasurement != null) {
            yDifference = Math.abs(previousMeasurement.getLuminance()
                    - lastMeasurement.getLuminance());
            // If measurement was not expected at this point within the
            // colors measured...
            if (previousMeasurement.equals(lastMeasurement)
                    && (toCompare <= 36)) {
                Log.e("MobCal", "Measurements could not be used.");
                return false;
            }
        }

        if (toCompare >= changeSignificance) {

            if (toCompare == changeSignificance) {
                previousMeasurement = lastMeasurement;
                return true;
            }

            // These patches are accepted without becoming the reference for
            // the next reading.
            if (isPrimaryPatch() || isWhiteOrBlack() || followsDarkPatch()) {
                return true;
            }

            if (previousMeasurement.getLuminance()
                    < lastMeasurement.getLuminance()) {
                if (yDifference > 0.1f) {
                    Log.e("MobCal",
                            "Measurement not expected within the grayscale"
                                    + " patches.");
                    return false;
                }
            }
        } else if (!isPrimaryPatch() && !isWhiteOrBlack()
                && previousMeasurement != null
                && previousMeasurement.getLuminance()
                < lastMeasurement.getLuminance()) {
            if (yDifference > 0.1f) {
                Log.e("MobCal",
                        "Measurement not expected within the color patches.");
                return false;
            }
        }
        previousMeasurement = lastMeasurement;
        return true;
    }

    /**
     * Initializes the patches to be used for the current calibration.
     */
    private void initPatches() {
        int calibrationGrayPatches = 50;
        int primaryColorPatchesCount = 9;
        patches = ProfileManager.createProfile(
                calibrationGrayPatches, primaryColorPatchesCount);
        profile.setFirstProfile(patches);

        patchTotal = patches.size();
        publishProgress(MeasureStep.ASSIGN_MAXIMUM_TO_PROGRESS_BAR);
    }

    /**
     * Assigned patch count to be expected.
     */
    private void setPatchCount() {
        int colorMunkiWithExtraMetricCount = 12;
        int i1d3WithExtraMetricCount = 9;
        int colorMunkiWithoutExtraMetricCount = 8;
        int i1d3WithoutExtraMetricCount = 6;

        if (needsExtraMeasurements) {
            if (DeviceState.openResult ==
                    OpenResult.COLORMUNKI_OPENED) {

                expectedSteps =
                        colorMunkiWithExtraMetricCount;
            } else if (DeviceState.openResult ==
                    OpenResult.I1D3_OPENED) {

                expectedSteps =
                        i1d3WithExtraMetricCount;
            }
        } else {
            if (DeviceState.openResult ==
                    OpenResult.COLORMUNKI_OPENED) {

                expectedSteps =
                        colorMunkiWithoutExtraMetricCount;
            } else if (DeviceState.openResult ==
                    OpenResult.I1D3_OPENED) {

                expectedSteps =
                        i1d3WithoutExtraMetricCount;
            }
        }

        int amoledAdditionalStepsCount = 2;
        // For AMOLED displays, we will measure black.
        if (isAmoled) {
            expectedSteps = expectedSteps + amoledAdditionalStepsCount;
        }
    }

    /**
     * Saves the AMOLED flag for colorimeters.
     */
    public void saveAmoledFlag() {
        YxyColorValue initialMeasurement = device.getMeasurement();

        if (!YxyColorValue.whitePoint().equals(initialMeasurement)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(
                    "needsAmoledConsideration",
                    false);
            edit.commit();
        }
        isAmoled = prefs.getBoolean(
                "needsAmoledConsideration",
                true);
    }

    /**
     * Runs on UI thread.
     *
     * @param progress The current intermediate check.
     * @see #publishProgress(MeasureStep...)
     */
    protected void updateProgress(final MeasureStep... progress) {

        int patchColor;

        switch (progress[0]) {
            case MEASURE_PATCH:
                if (patchIndex != patchTotal) {
                    RgbColorValue value = (RgbColorValue) patches.get(
                            patchIndex);
                    patchColor = value.toArgb();
                    patchView.setBackgroundColor(patchColor);
                    patchView.invalidate();
                    progressBar.setProgress(readings.size());
                    updateEstimate();
                }
                break;
            case LOG_MEASUREMENT:
                break;
            case ASSIGN_MAXIMUM_TO_PROGRESS_BAR:
                progressBar.setMax(patchTotal);
                break;
            case INVALID_MEASUREMENT:
                //Display alert to user.
                dialog.show();
                break;
            case UPDATE_USER_INFO:
                userInfoView.setText(pleaseWaitText);
                timeView.setVisibility(View.VISIBLE);
                break;
            case LOAD_DYNAMIC_DISPLAY_DARK_PATCH:
                patchView.setBackgroundColor(Color.BLACK);
                patchView.invalidate();
                break;
            case LOAD_DYNAMIC_DISPLAY_LIGHT_PATCH:
                patchView.setBackgroundColor(Color.WHITE);
                patchView.invalidate();
                break;
            default:
        }
    }

    @Override
    protected Object doInBackground(
            final Object... values) {
        checkDynamicDisplay();
        publishProgress(MeasureStep.UPDATE_USER_INFO);
        ThreadUtils.sleep(MEASUREMENT_INITIAL_DELAY_MILLISECONDS / 2);
        measureAllPatches();

        if (readings == null || isCancelled()) {
            return false;
        } else {
            saveResults();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Start with an empty list of readings.
        readings = new ColorValueList();
    }

    @Override
    protected void onProgressUpdate(final MeasureStep[] progress) {
        updateProgress(progress);
    }

    /**
     * Validates a single reading and stores it as the last measurement.
     *
     * @param toRead The reading to check.
     * @return True on success, false otherwise.
     */
    public boolean readMeasurement(final YxyColorValue toRead) {
        if (toRead == null
                || toRead.equals(YxyColorValue.createEmpty())) {
            Log.e("MobCal", "Measurement read error; "
                    + "invalid measurement.");
            publishProgress(MeasureStep.INVALID_MEASUREMENT);
            return false;
        }

        ThreadUtils.sleep(ESTIMATE_UPDATE_DELAY_MILLISECONDS);

        if (isCancelled()) {
            return false;
        }

        YxyColorValue current = toRead;
        // Wait while the instrument repeats the previous reading.
        if (previousMeasurement != null) {
            while ((current.equals(previousMeasurement))
                    && (patchIndex <= 36) && !isCancelled()) {
                if (previousMeasurement.equals(
                        YxyColorValue.createEmpty())) {
                    break;
                }
                ThreadUtils.sleep(ESTIMATE_UPDATE_DELAY_MILLISECONDS);
                current = device.getMeasurement();
            }
        }

        lastMeasurement = current;
        return true;
    }

    /**
     * Saves the measurement results of this task.
     */
    public void saveResults() {
        profile.setDisplayProfile(
                ColorValueList.toXyzList(readings));
        if (listener != null) {
            listener.onProfileReady(profile);
        }

    }

}
