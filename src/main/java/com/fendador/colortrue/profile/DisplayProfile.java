/*
 * Builds and configures a native display profile through a BabyPrism handle. The settings
 * constructor reads measured patches with ProfileXmlParser, creates the native profile from their
 * XYZ and RGB values, adds brightness measurements, applies a copy of the settings, and saves the
 * result to the file ProfileManager2 names as latest. Each failure stops at once and leaves a
 * ProfileStatus error in statusHolder, and only a full run sets SUCCESS. Every setter forwards to
 * a jni call on profileHandle, and finalize releases that handle.
 */
package com.fendador.colortrue.profile;

import android.content.Context;

import com.fendador.colortrue.api.MeasurementError;
import com.fendador.colortrue.api.MeasurementResultCode;
import com.fendador.colortrue.api.ProfileStatus;
import com.fendador.mobilesdks.BabyPrism;

import java.io.File;

class DisplayProfile extends InputProfile
{
	BabyPrism nativeProfile = new BabyPrism();
	MeasurementResult statusHolder = new MeasurementResult();
	/**
	 * Zero means no native profile exists; the constructor treats a zero return from the native
	 * create call as failure, and the byte-array constructor leaves it at zero.
	 */
	long profileHandle = 0;
	Context context;
	ProfileSettings requestedSettings;
    /**
     * 30*24*60*60 = 2,592,000, the seconds in 30 days; the l suffixes keep the product in long
     * arithmetic.
     */
    long validityPeriod = 30l*24l*60l*60l; //1 Month
	
    
    DisplayProfile(Context context, ProfileSettings settings)
	{	
		super(new byte[] {});
		this.context = context;
		
		ProfileXmlParser xmlParser = new ProfileXmlParser(context);
		if (xmlParser.getRgbPatches() == null || xmlParser.getRgbPatches().size() == 0) 
		{
			// No measured patches exist yet; the captured stack trace records where the error
			// arose.
			statusHolder.error = new MeasurementError(ProfileStatus.HASNT_BEEN_REQUESTED_YET, new Throwable().getStackTrace());
			return;
		}
		
		if (settings == null)
		{
			statusHolder.error = new MeasurementError(ProfileStatus.INVALID_DISPLAY_PROFILE_SETTINGS, new Throwable().getStackTrace());
			return;
		}

		int components = xmlParser.getRgbPatches().size();
		double[] xyzValues = xmlParser.getXyzValues();
		double[] rgbValues = xmlParser.getRgbValues();
		
		profileHandle = nativeProfile.jniCreateDisplayProfileWithRGBValues(components, xyzValues, rgbValues);
		
		if (profileHandle == 0L) 
		{
			statusHolder.error = new MeasurementError(ProfileStatus.INVALID_DISPLAY_PROFILE_DATA, new Throwable().getStackTrace());
			return;
		}
		
		// From here on a failure returns with the native handle still allocated, and finalize
		// releases it.
		File file = ProfileManager2.getInstance(context).getLatestProfileFile();
		if (file == null) 
		{
			statusHolder.error = new MeasurementError(ProfileStatus.DISPLAY_PROFILE_COULD_NOT_BE_CREATED, new Throwable().getStackTrace());
			return;
		}
		
		
		setBrightnessMeasurements(xmlParser.getBrightnessLevels(), xmlParser.getBrightnessMeasurementValues());
		
		// A copy, so later changes to the caller's object alter neither getSettings nor the values
		// applied here.
		requestedSettings = settings.copy();
		// The settings go onto the handle before jniSaveWithPath writes it out.
		applyRequestedSettings();
		boolean success = nativeProfile.jniSaveWithPath(profileHandle, file.getAbsolutePath());
		
		if (!success) 
		{
			statusHolder.error = new MeasurementError(ProfileStatus.DISPLAY_PROFILE_COULD_NOT_BE_CREATED, new Throwable().getStackTrace());
			return;		
		}
		
		statusHolder.status = MeasurementResultCode.SUCCESS;
	}

	/**
	 * Leaves profileHandle at zero and context and requestedSettings null, so subclasses set what
	 * they need.
	 */
	DisplayProfile(Context context, byte[] data)
	{
		super(data);
	}
	
	/**
	 * Gamma 2.2 and reflectance 0.16 are fixed; screen brightness and ambient level are read from
	 * ProfileManager2 at call time.
	 */
	private void applyRequestedSettings()
	{	
		setWhitePoint(requestedSettings.getIntent());
		setGamma(2.2f);
        setReflectance(0.16f);
        enableEmbedVcgt();
        enableMaxLuminosity();
        setVersion(requestedSettings.getVersion().value);
        setAmbientCompensation(requestedSettings.isAmbientCompensation());
        
        setScreenBrightness(ProfileManager2.getBrightnessLevel());
        setAmbientLevel(ProfileManager2.getAmbientLux());
	}
	
	private void setBrightnessMeasurements(double[] brightnessLevels, double[] brightnessValues)
	{
		nativeProfile.jniSetScreenBrightnessMeasurements(profileHandle, 6, brightnessLevels, brightnessValues);
	}
	
	private void releaseNative()
	{
		nativeProfile.jniReleaseDisplayProfile(profileHandle);
	}
	
	public void setAmbientLevel(double ambientLevel)
	{
		nativeProfile.jniSetAmbientLevel(profileHandle, ambientLevel);
	}
	
	protected void setVersion(int version) 
	{
		nativeProfile.jniSetVersion(profileHandle, version);
	}
	
	/**
	 * Any other Illuminant value leaves the white point as it was; a null argument throws
	 * NullPointerException from the switch.
	 */
	public void setWhitePoint(Illuminant illuminant)
	{	
		switch (illuminant)
		{
			case D50:
				useD50();
				break;
			case D65:
				useD65();
				break;
			case NATIVE:
				useNativeWhitePoint();
				break;
		}
	}
	
	public void setAmbientCompensation(boolean ambientCompensation)
	{
		nativeProfile.jniSetUsingAmbientCompensation(profileHandle, ambientCompensation);
	}

	public ProfileSettings getSettings() 
	{
		return requestedSettings;
	}
	
	public void setScreenBrightness(double bright)
	{
		nativeProfile.jniSetScreenBrightness(profileHandle, bright);
	}
	
	protected MeasurementResult getStatus()
	{
		return statusHolder;
	}
	
	protected void setGamma(double value)
	{
		nativeProfile.jniSetGammaToNumeric(profileHandle, value);
	}
	
	protected void useNativeWhitePoint() 
	{
		nativeProfile.jniSetWhitePointToNative(profileHandle);
	}
	
	protected void setReflectance(double value) 
	{
		nativeProfile.jniSetScreenReflectancePercentage(profileHandle, value);
	}

	protected void useD50()
	{
		nativeProfile.jniSetWhitePointToD50(profileHandle);
	}

	protected void useD65()
	{
		nativeProfile.jniSetWhitePointToD65(profileHandle);
	}

	/**
	 * Runs when the object is garbage collected; the finally block still calls the superclass
	 * finalize if the release throws.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			releaseNative();
		} finally 
		{
			super.finalize();
		}
	}

	protected void enableMaxLuminosity() 
	{
		nativeProfile.jniSetMaxLuminosity(profileHandle);
	}

	protected void enableEmbedVcgt() 
	{
		nativeProfile.jniSetEmbedVCGT(profileHandle);
	}
}
