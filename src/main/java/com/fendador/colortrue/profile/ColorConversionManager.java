package com.fendador.colortrue.profile;

import android.content.Context;
import android.util.Log;

import com.fendador.colortrue.api.ProcessStatus;
import com.fendador.colortrue.api.ProfileError;
import com.fendador.colortrue.api.ProfileListener;

/**
 * Holds the source profile and the printer settings of the photos shown, builds the lookup
 * table from them to the display profile with a ProfileLutTask whenever one of them changes,
 * and keeps the table it hands back.
 */
public class ColorConversionManager implements ProfileListener
{
	Context context;
	InputProfile inputProfile;
	PrinterSettings printerSettings;
	boolean softProof = false;
	DitherTable lut;

	ColorConversionManager(Context context, InputProfile inputProfile)
	{
		this.context = context;
		this.inputProfile = inputProfile;
	}

	void setInputProfile(InputProfile profile)
	{
		inputProfile = profile;
		buildLut();
	}

	void setPrinterSettings(PrinterSettings settings)
	{
		printerSettings = settings;
		softProof = true;
		buildLut();
	}

	void resetSettingsFlag()
	{
		softProof = false;
		buildLut();
	}

	private void buildLut()
	{
		if (softProof)
			new ProfileLutTask(context, inputProfile, printerSettings, this).execute();
		else
			new ProfileLutTask(context, inputProfile, this).execute();
	}

	@Override
	public void onLutReady(DitherTable lut, ProcessStatus status)
	{
		this.lut = lut;
	}

	@Override
	public void onLutError(ProfileError error)
	{
		Log.w(ProfileConstants.tag, "The colour lookup table could not be built: " + error.code);
	}
}
