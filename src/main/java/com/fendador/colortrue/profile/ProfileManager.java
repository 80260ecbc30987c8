/*
 * Lazily created singleton that holds the sRGB input profile, a custom input profile, printer
 * settings and a ColorConversionManager, and pushes profile and settings changes into that
 * manager. init must run first, since it loads sRGB from a raw resource and creates the manager
 * that applyColorProfile and apply rely on. setSettings must come before setProfile and
 * setRenderingSettings, which write into the stored settings object.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.content.res.Resources;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;

import java.io.IOException;
import java.io.InputStream;

public class ProfileManager 
{
	private boolean enabled;
	private String profileName;
	private static ProfileManager instance = null;
	private ColorConversionManager cache;
	private PrinterSettings settings;
	
	private InputProfile sRgbProfile;
	private InputProfile customProfile;
	
	private ProfileManager()
	{
		this.enabled = false;
	}

	public static ProfileManager getInstance()
	{
		if (instance == null)
			instance = new ProfileManager();
		
		return instance;
	}

	
	public InputProfile loadSrgbProfile(Resources resources) 
	{
		byte[] profileData = null;
		try 
		{
			InputStream iStream = resources.openRawResource(R.raw.srgb_profile);
		    profileData = new byte[iStream.available()];
		    iStream.read(profileData);
		} catch (IOException e) 
		{
		    // The exception is only printed, and an InputProfile is still returned.
		    e.printStackTrace();
		}

        return new InputProfile(profileData);
    }
	
	public void init(Context context) 
	{
		sRgbProfile = loadSrgbProfile(context.getResources());
		// sRGB is reloaded on each init, but the manager is created once and keeps the first sRGB
		// profile it got.
		if (cache == null)
		{
			cache = new ColorConversionManager(context, sRgbProfile);
		}
	}
	
	public void setSettings(PrinterSettings settings)
	{
		this.settings = settings;
	}
	
	public void setProfile(InputProfile profile)
	{
		settings.profile = profile;
	}
	
	public void setRenderingSettings(RenderingIntent intent)
	{
		settings.renderingIntent = intent;
	}

	public void applyColorProfile(ColorProfile profile) 
	{
		// A missing profile, or one with neither data nor path, falls back to a profile built from
		// the sRGB description and data.
		if (profile == null  
				|| (profile.profileData == null
				&& profile.profilePath == null)) 
		{
			// Null or empty profile should lead to sRGB.
			customProfile = new InputProfile(sRgbProfile.description, sRgbProfile.data);
		} else 
		{
			customProfile = new InputProfile(profile.profileDescription, profile.profileData);
			customProfile.path = profile.profilePath;
		}

		cache.setInputProfile(customProfile);
	}
	
	public void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}
	
	public void setEnabled(boolean enable) 
	{
		enabled = enable;
	}

	public String getProfileName() 
	{
		return profileName;
	}

	public void apply(boolean enableSettings) 
	{
		// true pushes the stored printer settings into the manager; false only resets the
		// manager's settings flag.
		if (enableSettings)
			cache.setPrinterSettings(settings);
		else
			cache.resetSettingsFlag();
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public ColorConversionManager getCache()
	{
		return cache;
	}
}
