package com.fendador.mobiledisplaycalibration.state;

public enum MeasureStep {
    UPDATE_USER_INFO, // Update the user information correction dialog with the info from the device
    ASSIGN_MAXIMUM_TO_PROGRESS_BAR, // Make sure the progress bar is set to the maximum value
    LOAD_DYNAMIC_DISPLAY_DARK_PATCH, // Open up the DynamicDisplay activity with a dark patch of the screen
    LOAD_DYNAMIC_DISPLAY_LIGHT_PATCH, // Load the DynamicDisplay activity with a light patch of the screen
    MEASURE_PATCH, // Load the device's activity to see the instrument measure
    LOG_MEASUREMENT, // Log the measurements that have been taken
    INVALID_MEASUREMENT // Measurement has gone bad
}
