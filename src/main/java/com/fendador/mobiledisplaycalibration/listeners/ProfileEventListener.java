package com.fendador.mobiledisplaycalibration.listeners;

import com.fendador.mobiledisplaycalibration.profilehelper.ProfileManager;

/**
 * Told when the colour patches have been measured.
 */
public interface ProfileEventListener {

	/**
	 * @param profile the profile holding the patches and their measurements
	 */
	void onProfileReady(ProfileManager profile);
}
