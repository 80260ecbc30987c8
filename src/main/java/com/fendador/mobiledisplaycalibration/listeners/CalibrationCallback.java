package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Calls from the calibration tasks about the colorimeter; a screen implements those of its step.
 */
public interface CalibrationCallback {

	/**
	 * The diffuser is open: the device is ready to measure the display.
	 */
	default void onDeviceReady() {
	}

	/**
	 * The diffuser has been closed.
	 */
	default void onDeviceClosed() {
	}

	/**
	 * The user has cancelled the step.
	 */
	default void onCancel() {
	}

	/**
	 * The guide silhouette has been shown.
	 */
	default void onSilhouetteDisplayed() {
	}
}
