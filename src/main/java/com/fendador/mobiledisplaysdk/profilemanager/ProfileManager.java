package com.fendador.mobiledisplaysdk.profilemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.fendador.colors.ColorList;
import com.fendador.colors.info.DisplayProfileInfo;
import com.fendador.mobiledisplaysdk.common.DisplayProfileCallback;
import com.fendador.mobiledisplaysdk.common.ProfileTask;

import java.io.File;
import java.io.IOException;

/**
 * This class is responsible for managing the interface with the backend operations of the SDK.  It provides methods for
 * configuring the ambient settings, as well as for creating the profile itself.
 */
public class ProfileManager
{
	/** Context of the current profileManager object.  This relies on the getDir method, which requires a context. */
	static Context context;

	/** Stores the latest data for the display profile. */
	private DisplayProfile displayProfile = null;

	static double[] getDisplayProfilePatches(int ambientLightLevel, int maxLuminance)
	{
		return jniGetDisplayProfilePatchesWithBlackpointAdjustment(ambientLightLevel, maxLuminance, 3);
	}

	private static SensorManager sensorManager;

	private static ProfileManager instance;

	protected static SharedPreferences preferences;

	private static LightSensorListener lightSensorListener;

	private static Sensor lightSensor;

	protected static long lastUpdate = 0;

	static volatile float maxLuminance = 500, minLuminance = 1;

	protected static float getMaxLuminance()
	{
		return maxLuminance;
	}

	protected static float getMinLuminance()
	{
		return minLuminance;
	}

	static AmbientSettings ambientSettings;

	static
	{
		System.loadLibrary("ColorTRUE-SDK-v1.1.1");
	}

	private native boolean jniCanCreateDisplayProfile(int measurementCount, double[] measurementColors, double[] displayPatches);

	private static native double[] jniGetDisplayProfilePatchesWithBlackpointAdjustment(int ambientLightLevel, int maxLuminance, int blackPointAdjustment);

	private File getProfileDataFile()
	{
		File profileDataDirectory = new File(Environment.getExternalStorageDirectory(), "fendador/iccprofiles/");

		File profileDataFile = new File(profileDataDirectory.getAbsolutePath(), "profileData.xml");

		return profileDataFile;
	}

	/**
	 * Retrieves the latest instance of the display profile.
	 * @return The display profile, or null if the profile hasn't been generated yet.
	 */
	protected DisplayProfile getDisplayProfile()
	{
		return displayProfile;
	}

	/**
	 * Creates an instance of a ProfileManager to generate a display profile.
	 * @param context The current activity's context; the manager keeps its application context.
	 * @return An instance of the ProfileManager class if one already exists, or a newly created one if it didn't.
	 */
	public static ProfileManager getInstance(Context context)
	{
		ProfileManager.context = context.getApplicationContext();
		preferences = ProfileManager.context.getSharedPreferences(SdkConstants.PREFERENCES_NAME, 0);

		if (instance == null)
		{
			instance = new ProfileManager();
		}

		return instance;
	}

	/**
	 * Creates an object to represent a task.
	 * @param task The Task object that'll hold information on the running task.
	 */
	public void startProfileTask(ProfileTask task)
	{
		ProfileAsyncTask asyncTask = new ProfileAsyncTask(context, task);
		asyncTask.execute();
	}

	/** Sets the actual profile data. */
	protected void setDisplayProfile(DisplayProfile displayProfile)
	{
		this.displayProfile = displayProfile;
	}

	/**
	 * Initiates an ambientSettings object and begins the measurement process using the light sensor on the device.
	 * @param ambientSettings The object to set up the ambient properties.
	 */
	protected void setAmbientSettings(AmbientSettings ambientSettings)
	{
		ProfileManager.ambientSettings = ambientSettings;

		if (ambientSettings != null)
		{
			try
			{
				if (lightSensorListener == null)
				{
					lightSensorListener = new LightSensorListener();
				}

				ProfileManager.ambientSettings.screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
				registerSensorListener();
			}
			catch (Settings.SettingNotFoundException e)
			{
				Log.e(SdkConstants.LOG_TAG, "Settings not found for ambient light sensor.");
			}
		}
	}

	/**
	 * Creates a task for the creation of a display profile.
	 * @param settings Settings associated with this display profile.  See DisplayProfileSettings for details.
	 * @param callback Object used to house information and status of the display profile task.
	 */
	public void createDisplayProfileTask(DisplayProfileSettings settings, DisplayProfileCallback callback)
	{
		DisplayProfileAsyncTask asyncTask = new DisplayProfileAsyncTask(context, callback);

		asyncTask.execute(settings);
	}

	static boolean measuring = false;

	protected void setMeasuring(boolean measuring)
	{
		ProfileManager.measuring = measuring;
	}

	boolean validateAndWriteProfile(ColorList patches, ColorList measurements, DisplayProfileInfo displayProfileInfo)
	{
		boolean result = false;

		File profileFile = getProfileFile();

		if (profileFile == null)
		{
			Log.w(SdkConstants.LOG_TAG, "Problem detected when creating the display profile file at the specified location.");
		}
		else if (measurements == null)
		{
			Log.w(SdkConstants.LOG_TAG, "The measurements passed in to the display profile were not assigned.");
		}
		else
		{
			double[] displayColorValues = patches.getValues();
			double[] screenColorValues = measurements.getValues();

			result = jniCanCreateDisplayProfile(measurements.size(), screenColorValues, displayColorValues);
			if (!result)
				Log.w(SdkConstants.LOG_TAG, "Profile not successfully created.");

			XmlStreamWriter w = new XmlStreamWriter();
			w.writePatches(patches);
			w.writeMeasurements(measurements);
			w.writeProfileInfo(displayProfileInfo);
			w.save();
		}
		return result;
	}

	/**
	 * Retrieves the settings of a display profile.
	 * @return The settings associated with the displayProfile, or null if it doesn't exist.
	 */
	public DisplayProfileSettings getSettings()
	{
		DisplayProfileSettings displayProfileSettings;
		if (displayProfile == null)
		{
			Log.w("FendadorColorClasses", "The display profile is null when retrieving the settings.");
			displayProfileSettings = null;
		}
		else
		{
			displayProfileSettings = displayProfile.getColorSettings();
		}
		return displayProfileSettings;
	}

	protected File getProfileFile()
	{
		final String DISPLAY_PROFILE_NAME = "latestDisplayProfile.icc";

		File directory = context.getDir("iccprofiles", Context.MODE_PRIVATE);

		File file;

		if (DISPLAY_PROFILE_NAME.endsWith(".icc"))
		{
			file = new File(directory, DISPLAY_PROFILE_NAME);
		}
		else
		{
			file = new File(directory, DISPLAY_PROFILE_NAME + ".icc");
		}

		if (file.exists() == false)
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				Log.e(SdkConstants.LOG_TAG, "Could not create the file as intended within internal storage.");
				return null;
			}
		}

		if (file.exists() == false)
		{
			file = null;
		}

		return file;
	}

	public void registerSensorListener()
	{
		if (lightSensorListener != null)
		{
			sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregisterSensorListener()
	{
		sensorManager.unregisterListener(lightSensorListener);
	}

	ProfileManager()
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		lightSensorListener = new LightSensorListener();
	}

	boolean isProfileOutdated()
	{
		File f = getProfileDataFile();
		return f.lastModified() != preferences.getLong(SdkConstants.PROFILE_DATA_TIMESTAMP_KEY, 0);
	}

	protected long getProfileLastModified()
	{
		File f = getProfileDataFile();
		return f.lastModified();
	}
}
