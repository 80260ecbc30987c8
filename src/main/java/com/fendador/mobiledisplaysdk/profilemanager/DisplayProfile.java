/*
 * Builds a display ICC profile through a native profile handle, from measurements that
 * XmlStreamReader loads. The settings constructor checks for measurements and settings, creates
 * the native profile, applies brightness measurements and then the chosen settings, and saves the
 * result to ProfileManager's profile file. Each outcome is recorded in status, as an SdkError or
 * SUCCESS, rather than thrown. The setters forward to native calls on the shared handle, and
 * finalize releases it.
 */
package com.fendador.mobiledisplaysdk.profilemanager;

import android.content.Context;

import com.fendador.mobiledisplaysdk.common.ErrorCode;
import com.fendador.mobiledisplaysdk.common.ResultCode;
import com.fendador.mobiledisplaysdk.common.SdkError;

import java.io.File;

class DisplayProfile extends IccProfile
{
	/**
	 * Set only on the success path, as a copy, so later changes to the caller's settings object do
	 * not reach this profile.
	 */
	DisplayProfileSettings colorSettings;

	Context context;

	/**
	 * Zero means no native profile exists; the native create call returns 0 on failure.
	 */
	long handle = 0;
	
	/**
	 * 2592000 seconds is 30 days (30 × 86400).
	 */
	long expirySeconds = 2592000L;

	/**
	 * The failure branches set only error, and the successful save sets only result.
	 */
	ProfileStatus status = new ProfileStatus();

	/**
	 * Passes the bytes only to the superclass; context, settings and handle keep their defaults.
	 */
	DisplayProfile(Context context, byte[] displayProfileData)
	{
		super(displayProfileData);
	}

	DisplayProfile(Context context, DisplayProfileSettings colorSettings)
	{
		super(new byte[0]);

		this.context = context;

		XmlStreamReader parser = new XmlStreamReader(context);

		// Measurements are checked before settings, so missing measurements are reported even when
		// the settings are also null.
		if (parser.getMeasurements() == null || parser.getMeasurements().size() == 0)
		{
			status.error = new SdkError(ErrorCode.HASNT_BEEN_REQUESTED_YET, new Throwable().getStackTrace());
		}
		else if (colorSettings == null)
		{
			status.error = new SdkError(ErrorCode.INVALID_DISPLAY_PROFILE_SETTINGS, new Throwable().getStackTrace());
		}
		else
		{
			handle = jniCreateDisplayProfileWithRGBValues(parser.getMeasurements().size(), parser.getMeasurementValues(), parser.getPatchValues());

			if (handle == 0)
			{
				status.error = new SdkError(ErrorCode.INVALID_DISPLAY_PROFILE_DATA, new Throwable().getStackTrace());
			}
			else
			{
				// getProfileFile creates the file if it is missing and returns null when it
				// cannot.
				File profileFile = ProfileManager.getInstance(context).getProfileFile();

				if (profileFile == null)
				{
					status.error = new SdkError(ErrorCode.DISPLAY_PROFILE_COULD_NOT_BE_CREATED, new Throwable().getStackTrace());
				}
				else
				{
					// Brightness measurements go to the native profile before applySettings, while
					// the handle is already valid.
					setScreenBrightnessMeasurements(parser.getBrightnessValues(), parser.getBrightnessPatches());

					this.colorSettings = colorSettings.copy();
					applySettings();

					if (jniSaveWithPath(handle, profileFile.getAbsolutePath()) == false)
					{
						status.error = new SdkError(ErrorCode.DISPLAY_PROFILE_COULD_NOT_BE_CREATED, new Throwable().getStackTrace());
					}
					else
					{
						status.result = ResultCode.SUCCESS;
					}
				}
			}
		}
	}

	/**
	 * With ProfileManager's defaults, screen brightness gets the minimum luminance of 1 and the
	 * ambient level gets the maximum of 500. The white point and ICC version come from the copied
	 * settings.
	 */
	private void applySettings()
	{
		setWhitePoint(colorSettings.getWhitePoint());
		setGamma(2.2f);
		setScreenReflectancePercentage(0.16f);
		setEmbedVCGT();
		setMaxLuminosity();
		setVersion(colorSettings.getIccVersion().number);
		setUsingAmbientCompensation(colorSettings.isUsingAmbientCompensation());
		setScreenBrightness(ProfileManager.getMinLuminance());
		setAmbientLevel(ProfileManager.getMaxLuminance());
	}

	private void setScreenBrightnessMeasurements(double[] screenBrightnessValues, double[] screenBrightnessPatches)
	{
		jniSetScreenBrightnessMeasurements(handle, 6, screenBrightnessValues, screenBrightnessPatches);
	}

	public void setAmbientLevel(double ambientLevel)
	{
		jniSetAmbientLevel(handle, ambientLevel);
	}

	protected void setVersion(int version)
	{
		jniSetVersion(handle, version);
	}

	/**
	 * A null argument throws NullPointerException at the switch. Only D65, D50 and NATIVE change
	 * anything.
	 */
	public void setWhitePoint(WhitePoint whitePoint)
	{
		switch (whitePoint)
		{
		case D65:
			setWhitePointToD65();
			break;
		case D50:
			setWhitePointToD50();
			break;
		case NATIVE:
			setWhitePointToNative();
			break;
		}
	}

	public void setUsingAmbientCompensation(boolean usingAmbientCompensation)
	{
		jniSetUsingAmbientCompensation(handle, usingAmbientCompensation);
	}

	public DisplayProfileSettings getColorSettings()
	{
		return colorSettings;
	}

	public void setScreenBrightness(double brightness)
	{
		jniSetScreenBrightness(handle, brightness);
	}

	protected ProfileStatus getStatus()
	{
		return status;
	}

	protected void setGamma(double gamma)
	{
		jniSetGammaToNumeric(handle, gamma);
	}

	protected void setWhitePointToNative()
	{
		jniSetWhitePointToNative(handle);
	}

	protected void setScreenReflectancePercentage(double reflectancePercentage)
	{
		jniSetScreenReflectancePercentage(handle, reflectancePercentage);
	}

	protected void setWhitePointToD50()
	{
		jniSetWhitePointToD50(handle);
	}

	protected void setWhitePointToD65()
	{
		jniSetWhitePointToD65(handle);
	}

	/**
	 * The release runs when the object is collected, and super.finalize sits in finally so it
	 * still runs if release throws.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			release();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Loads the library before any native method here can be called; a later call from another
	 * class with the same name does nothing more.
	 */
	static
	{
		System.loadLibrary("ColorTRUE-SDK-v1.1.1");
	}

	native long jniCreateDisplayProfileWithRGBValues(int measurementCount, double[] measurementValues, double[] displayPatches);

	native boolean jniReleaseDisplayProfile(long profile);

	native boolean jniSaveWithPath(long profile, String path);

	native boolean jniSetAmbientLevel(long profile, double percentage);

	native boolean jniSetGammaToNumeric(long profile, double gamma);

	native boolean jniSetScreenReflectancePercentage(long profile, double percentage);

	native boolean jniSetVersion(long profile, int version);

	native boolean jniSetWhitePointToD50(long profile);

	native boolean jniSetWhitePointToD65(long profile);

	native boolean jniSetWhitePointToNative(long profile);

	native boolean jniSetEmbedVCGT(long profile);

	native boolean jniSetMaxLuminosity(long profile);

	native boolean jniSetUsingAmbientCompensation(long profile, boolean useAmbientCompensation);

	native boolean jniSetScreenBrightnessMeasurements(long profile, int patchCount, double[] rgb, double[] colors);

	native boolean jniSetScreenBrightness(long profile, double percentage);

	private void release()
	{
		jniReleaseDisplayProfile(handle);
	}

	protected void setMaxLuminosity()
	{
		jniSetMaxLuminosity(handle);
	}

	protected void setEmbedVCGT()
	{
		jniSetEmbedVCGT(handle);
	}

}
