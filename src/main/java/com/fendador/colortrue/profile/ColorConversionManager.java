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
	/** Tables asked for, and tables handed back or failed, so far. */
	volatile int asked;
	volatile int answered;
	/** Told of each table handed back, after this manager keeps it. */
	ProfileListener listener;

	ColorConversionManager(Context context, InputProfile inputProfile)
	{
		this.context = context;
		this.inputProfile = inputProfile;
	}

	public void setListener(ProfileListener listener)
	{
		this.listener = listener;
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
		asked++;
		if (softProof)
			new ProfileLutTask(context, inputProfile, printerSettings, this).execute();
		else
			new ProfileLutTask(context, inputProfile, this).execute();
	}

	@Override
	public void onLutReady(DitherTable lut, ProcessStatus status)
	{
		this.lut = lut;
		answered++;
		if (listener != null)
			listener.onLutReady(lut, status);
	}

	@Override
	public void onLutError(ProfileError error)
	{
		answered++;
		Log.w(ProfileConstants.tag, "The colour lookup table could not be built: " + error.code);
		if (listener != null)
			listener.onLutError(error);
	}

	/**
	 * Counts the tables asked for: a new one each time the source profile or the printer settings change.
	 */
	public int getTableVersion()
	{
		return asked;
	}

	/**
	 * Puts a photo's RGBA pixels through the table, once the tables asked for so far are handed back;
	 * gives null while there is none. The main thread hands them back, so call it from another one.
	 */
	public byte[] translate(byte[] pixels, int width, int height, int rowBytes)
	{
		try {
			while (answered < asked)
				Thread.sleep(10);
		} catch (InterruptedException e) {
			return null;
		}
		DitherTable table = lut;
		if (table == null)
			return null;
		return LutFactory.translateBitmap(inputProfile, softProof ? printerSettings : null, pixels, 0, height, 32, width, rowBytes, table.getData(), ProfileManager2.getInstance(context).getSettings().getIntent(), 0, 0, 0);
	}
}
