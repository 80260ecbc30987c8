package com.fendador.mobiledisplaycalibration.listeners;

import com.fendador.colortrue.profile.Illuminant;
import com.fendador.colortrue.profile.RenderingIntent;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;

/**
 * Told the settings chosen in the settings dialogs of a photo screen, which hands each to what draws its photos.
 */
public interface SettingsListener {

	void setWhitePoint(Illuminant whitePoint);

	void setRenderingIntent(RenderingIntent intent);

	void setPrinterProfile(PrinterProfile profile);

	void setPrinterProfileEnabled(boolean isEnabled);

	void setAmbientEnabled(boolean isEnabled);
}
