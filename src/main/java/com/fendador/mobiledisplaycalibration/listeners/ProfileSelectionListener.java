package com.fendador.mobiledisplaycalibration.listeners;

import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;

/**
 * Told which source profile the photo in view has.
 */
public interface ProfileSelectionListener {

	/**
	 * @param profile the photo's source profile
	 * @param isEmbedded whether the profile is the one embedded in the photo
	 */
	void onProfileSelected(ColorProfile profile, boolean isEmbedded);
}
