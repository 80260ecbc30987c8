package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Moves on from the place-device step.
 */
public interface ScreenNavigator {

	/**
	 * The readings follow the flashing silhouette steadily: the device lies on the display.
	 */
	void onStable();
}
