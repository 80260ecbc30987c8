/*
 * Carries brightness and white measurement lists plus weighted brightness settings.
 * initializeSettings hands all three to the ProfileManager2 singleton's createDisplayProfile and
 * returns its boolean. It goes through the byte-array base constructor, so no native profile is
 * built at construction.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.util.Log;

import com.fendador.color.ColorValueList;
import com.fendador.color.WeightedColorValueList;

public class BrightnessDisplayProfile extends DisplayProfile
{
	ColorValueList brightnessValues;
	ColorValueList whiteValues;
	
	WeightedColorValueList brightnessSettings;
	
	public BrightnessDisplayProfile(Context context, String name, ColorValueList brightnessValues, ColorValueList whiteValues, WeightedColorValueList brightnessSettings)
	{
		super(context, new byte[0]);
		// The byte-array base constructor leaves context unset, and initializeSettings needs it.
		this.context = context;
		this.brightnessValues = brightnessValues;
		this.whiteValues = whiteValues;
		this.brightnessSettings = brightnessSettings;
		
		// A null is only logged; construction still continues.
		if (brightnessSettings == null)
			Log.e(ProfileConstants.tag, "brightness values are null at this point, why?!"); 
	}
	
	public boolean initializeSettings()
	{
		return ProfileManager2.getInstance(context).createDisplayProfile(brightnessValues, whiteValues, brightnessSettings);
	}
}
