package com.fendador.mobiledisplaycalibration.ui;

/**
 * Class that contains information regarding whether or not a feature is enabled
 */

public class FeatureFlags {
	
	public static boolean enabled = true;
		
}
