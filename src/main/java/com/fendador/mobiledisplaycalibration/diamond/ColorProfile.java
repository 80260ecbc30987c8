/*
 * Resolves the ICC profile bytes, description, name and settings bytes for one source path, using
 * three local databases as a cache. Each constructor first asks the name database whether
 * sourcePath is already known, and loadFromCache fills profileDescription and profileName as a
 * side effect. On a miss, the first constructor extracts a profile from JPEG files and the second
 * reads one from a stream, and saveProfile then writes it under all three keys. The JPEG path
 * falls back to the default profile when nothing usable is extracted. The ByteBuffer constructor
 * skips that cache step and resolves only a description, through the database or native code.
 */
package com.fendador.mobiledisplaycalibration.diamond;

import android.content.Context;
import android.util.Log;

import com.fendador.imaging.icc.IccProfileInfo;
import com.fendador.imaging.icc.JpegProfileExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class ColorProfile
{
	Context context;

	/**
	 * Key for the name database; every lookup and save in this class is made under it.
	 */
	public String sourcePath;

	/**
	 * Read only by resolveDescription, where it lets the native code read a description from a
	 * file instead of from profileData.
	 */
	public String profilePath;

	public byte[] profileData;

	public byte[] settingsData;

	/**
	 * Key under which ProfileDataDatabase stores and returns profileData.
	 */
	public String profileDescription;

	/**
	 * Key under which SettingsDatabase stores settingsData; the empty string is what the stream
	 * and default-profile paths save under.
	 */
	public String profileName ="";

	ProfileCache cache;

	public String cachedName;

	public ColorProfile(Context context, String sourcePath)
	{
		this.context = context;
		this.sourcePath = sourcePath;
		cache = new ProfileCache(this.context);
		cachedName = cache.getCachedName();

		// A hit here has already overwritten profileDescription and profileName with the cached
		// values.
		if (!loadFromCache())
		{
			IccProfileInfo profileInfo;
			if (isJpegFile())
			{
				profileInfo = JpegProfileExtractor.extract(sourcePath); // we're only looking for jpegs
			}
			else
			{
				profileInfo = new IccProfileInfo(null, null);
			}

			if (profileInfo != null && profileInfo.data != null)
			{
				profileData = profileInfo.data;
				// Name and description both take the extracted description, so the name, data and
				// settings entries all share that one key.
				profileName = profileDescription = profileInfo.description;

				// Both fields refer to the same array.
				settingsData = profileData;

				// profileData is already known to be non-null here, so only a missing description
				// reaches the default branch.
				if (profileData != null && profileDescription != null)
				{
					saveProfile();
				}
				else
				{
					Log.w(
						"diamond",
						"Profile was extracted, but the profile name could not be extracted.  Default profile used.");
					// loadDefaultProfile saves too, so the next construction for this path hits
					// the cache and gets the default.
					loadDefaultProfile();
				}
			}
			else
			{
				profileData = null;
				profileDescription = null;
				loadDefaultProfile();
			}
		}
		else
		{
			// Bytes are looked up by the cached description and settings by the cached name;
			// either may come back null.
			profileData = loadProfileBytes();
			settingsData = loadSettingsBytes();
		}
	}

	public ColorProfile(Context context, String sourcePath, String profileDescription, InputStream in)
	{
		this.context = context;
		this.sourcePath = sourcePath;
		cache = new ProfileCache(this.context);
		cachedName = cache.getCachedName();

		// On a cache hit, loadFromCache replaces this caller-supplied description with the cached
		// one.
		this.profileDescription = profileDescription;

		// If the profile isn't in the cache, store it in the cache.
		if (!loadFromCache())
		{
			try
			{
				// the whole stream, however few bytes are available at once or come with one read
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) != -1;)
				{
					bytes.write(buffer, 0, count);
				}
				profileData = bytes.toByteArray();
				settingsData = new byte[1];
				// The stream is read to its end but never closed here, so the caller still owns
				// it.
				saveProfile();
			}
			catch (IOException e)
			{
				// On failure nothing is saved and profileData stays null.
				e.printStackTrace();
			}
		}
		else
		{
			profileData = loadProfileBytes();
		}
	}

	public ColorProfile(Context context, String sourcePath, ByteBuffer byteBuffer)
	{
		this.context = context;
		this.sourcePath = sourcePath;
		cache = new ProfileCache(this.context);
		cachedName = cache.getCachedName();

		// Uses the buffer's entire backing array, ignoring position and limit. A buffer without an
		// accessible array throws here.
		profileData = byteBuffer.array();
		profileDescription = resolveDescription();
	}

	private boolean isJpegFile()
	{
		// Locale.US keeps the result the same on every device locale. For example, "shot.Jpeg"
		// becomes "SHOT.JPEG" and matches, while "shot.jpe" does not.
		String uppercasePath = sourcePath.toUpperCase(Locale.US);
		return uppercasePath.endsWith("JPEG") || uppercasePath.endsWith("JPG");
	}

	/**
	 * Writes three entries in order: sourcePath to description and name, description to profile
	 * bytes, and name to settings bytes. loadFromCache reads only the first of these.
	 */
	private void saveProfile()
	{
		ProfileNameDatabase profileLoader = new ProfileNameDatabase(context);
		profileLoader.open();
		profileLoader.putProfile(sourcePath, profileDescription, profileName);
		profileLoader.close();

		ProfileDataDatabase iccDataLoader = new ProfileDataDatabase(context);
		iccDataLoader.open();
		iccDataLoader.putProfileData(profileDescription, profileData);
		iccDataLoader.close();

		SettingsDatabase settingsLoader = new SettingsDatabase(context);
		settingsLoader.open();
		settingsLoader.putSettings(profileName, settingsData);
		settingsLoader.close();
	}

	/**
	 * Takes the provider's description and bytes but clears the name and settings, then persists
	 * them, so sourcePath maps to the default from now on.
	 */
	private void loadDefaultProfile()
	{
		ColorProfile colorProfile = DefaultProfileProvider.getInstance(context).getDefaultProfile();
		profileDescription = colorProfile.profileDescription;
		profileData = colorProfile.profileData;
		profileName = "";
		settingsData = null;
		saveProfile();
	}

	/**
	 * A hit depends only on a non-null description; the cached name may still be null.
	 */
	private boolean loadFromCache()
	{
		boolean foundInCache = false;
		ProfileNameDatabase profileLoader = new ProfileNameDatabase(context);
		profileLoader.open();

		String cachedProfileDescription = profileLoader.getDescription(sourcePath);
		String cachedProfileName = profileLoader.getName(sourcePath);

		profileLoader.close();

		if (cachedProfileDescription != null)
		{
			foundInCache = true;
			profileDescription = cachedProfileDescription;
			profileName = cachedProfileName;
		}

		return foundInCache;
	}

	protected byte[] loadProfileBytes()
	{
		byte[] profile = null;
		ProfileDataDatabase profileLoader = new ProfileDataDatabase(context);
		profileLoader.open();
		profile = profileLoader.getProfileData(profileDescription);

		if (profile != null)
		{
			profileLoader.close();
		}
		else
		{
			profileLoader.close();
			profile = null;
		}
		return profile;
	}

	/**
	 * A stored EMPTY_SETTINGS value counts as absent, just like a missing row, and both return
	 * null.
	 */
	protected byte[] loadSettingsBytes()
	{
		byte[] settingsProfile = null;
		SettingsDatabase profileLoader = new SettingsDatabase(context);
		profileLoader.open();
		settingsProfile = profileLoader.getSettings(profileName);

		if (settingsProfile != null && !Arrays.equals(settingsProfile, SettingsDatabase.EMPTY_SETTINGS))
		{
			profileLoader.close();
		}
		else
		{
			profileLoader.close();
			settingsProfile = null;
		}
		return settingsProfile;
	}

	private native String jniGetProfileDescriptionFromPath(String profilePath);

	private native String jniGetProfileDescriptionFromData(byte[] profileData);

	/**
	 * The order is: a non-empty database entry for sourcePath, then native parsing of profileData
	 * when no profilePath is set, then native parsing of profilePath when there is no data. If
	 * both profilePath and data are set, and nothing is cached, the result is null. An empty
	 * string counts as absent at each step. Results that are found are cached under sourcePath
	 * with the description doubling as the name.
	 */
	protected String resolveDescription()
	{
		String description = null;
		ProfileNameDatabase profileLoader = new ProfileNameDatabase(context);
		profileLoader.open();
		description = profileLoader.getDescription(sourcePath);

		if (description != null && !description.equals(""))
		{
			profileLoader.close();
		}
		else if (profilePath == null && profileData != null)
		{
			description = jniGetProfileDescriptionFromData(profileData);
			if (description != null && !description.equals(""))
			{
				profileLoader.putProfile(sourcePath, description, description);
				profileLoader.close();
			}
			else
			{
				profileLoader.close();
				description = null;
			}
		}
		else if (profileData == null)
		{
			if (profilePath != null && !profilePath.equals(""))
			{
				description = jniGetProfileDescriptionFromPath(profilePath);
				// This branch stores the native result even when it is null or empty, unlike the
				// data branch above.
				profileLoader.putProfile(sourcePath, description, description);
				profileLoader.close();
			}
			else
			{
				profileLoader.close();
				description = null;
			}
		}
		else
		{
			profileLoader.close();
			description = null;
		}
		return description;
	}

}
