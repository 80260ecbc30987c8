package com.fendador.mobiledisplaycalibration.listeners;

import com.fendador.mobiledisplaycalibration.profilehelper.ProfileManager;

/**
 * Told when the brightness steps have been measured.
 */
public interface BrightnessListener {

	/**
	 * @param profile the profile, now holding the brightness measurements too
	 */
	void onFinished(ProfileManager profile);
}
