/*
 * Labels for the steps of a brightness adjustment sequence.
 */
package com.fendador.mobiledisplaycalibration.state;

public enum BrightnessStep {
    PREPARE_BRIGHTNESS_PATCH,
    CLEANUP,
    SET_LUMINANCE_TEST,
    SET_LUMINANCE,
    INVALID_MEASUREMENT,
    UPDATE_BRIGHTNESS
}
