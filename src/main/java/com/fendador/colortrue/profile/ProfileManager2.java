/*
 * Keeps a process-wide display-profile manager. getInstance stores the app context and shared
 * preferences on every call and builds the single instance once; the constructor reads that static
 * context to find the light sensor. After setAmbientSettings registers the listener and
 * setListening(true) enables it, sensor events update the static lux and brightness readings,
 * and they trigger the TimedTask. createDisplayProfile asks the
 * native BabyPrism whether the measurements can form a profile and records them as XML. File
 * helpers track the profile file and the XML timestamp.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.api.ProfileCallback;
import com.fendador.color.ColorValueList;
import com.fendador.color.WeightedColorValueList;
import com.fendador.mobilesdks.BabyPrism;

import java.io.File;
import java.io.IOException;

public class ProfileManager2 {

    protected static SharedPreferences prefs;
    protected static long lastChangeTime;
    private static Context context;
    private static ProfileManager2 instance;
    private static AmbientLightListener ambientListener;
    private static SensorManager sensorManager;
    private static Sensor lightSensor;
    private static TimedTask ambientSettings;
    private static volatile float ambientLux;
    private static volatile float brightnessLevel;
    private static BabyPrism prism;
    private static boolean listening;
    private DisplayProfile displayProfile;

    static {
        // Defaults used until the listener reports: 500 lux and full brightness.
        ambientLux = 500.0F;
        brightnessLevel = 1.0F;
        prism = new BabyPrism();
    }

    ProfileManager2() {
        this.displayProfile = null;
        // Reads the static context, so it must run after getInstance has set it; it replaces the
        // shared sensor fields.
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        ambientListener = new AmbientLightListener();
    }

    public static ProfileManager2 getInstance(Context appContext) {
        // Replaced on every call, even when the instance already exists, so a later caller changes
        // the context that the listener and file helpers use.
        context = appContext;
        prefs = context.getSharedPreferences(ProfileConstants.prefsName, Context.MODE_PRIVATE);
        if (instance == null) {
            instance = new ProfileManager2();
        }

        return instance;
    }

    static double[] getDisplayProfilePatches(int grayPatches, int primaryLevels) {
        return prism.jniGetDisplayProfilePatchesWithBlackpointAdjustment(grayPatches, primaryLevels, 3);
    }

    protected static float getAmbientLux() {
        return ambientLux;
    }

    protected static float getBrightnessLevel() {
        return brightnessLevel;
    }

    /**
     * Resolves profileData.xml under fendador/iccprofiles on external storage; the file need not
     * exist.
     */
    private File getProfileXmlFile() {
        File storageDir = Environment.getExternalStorageDirectory();
        File profileDir = new File(storageDir, "fendador/iccprofiles/");
        String profileDirPath = profileDir.getAbsolutePath();
        return new File(profileDirPath, "profileData.xml");
    }

    protected DisplayProfile getDisplayProfile() {
        return this.displayProfile;
    }

    public void loadProfileAsync(ProfileCallback callback) {
        (new ProfileFetchTask(context, callback)).execute();
    }

    /**
     * A null argument only clears the stored settings and leaves any registered listener in place.
     * Otherwise lastBrightness is seeded from the system brightness divided by 255 (128 gives about 0.502)
     * before the sensor is registered. If that setting is missing, registration is skipped.
     */
    protected void setAmbientSettings(TimedTask settings) {
        ambientSettings = settings;
        if (ambientSettings != null) {
            try {
                if (ambientListener == null) {
                    ambientListener = new AmbientLightListener();
                }

                ambientSettings.lastBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0F;
                this.registerSensor();
            } catch (Settings.SettingNotFoundException e) {
                Log.e(ProfileConstants.tag, "Settings not found for ambient light sensor.");
            }

        }
    }

    protected void setDisplayProfile(DisplayProfile profile) {
        this.displayProfile = profile;
    }

    public void applySettingsAsync(ProfileSettings settings, MeasurementCallback callback) {
        MeasurementTask task = new MeasurementTask(context, callback);
        task.execute(settings);
    }

    /**
     * Sensor events are dropped until this is set true, even while the sensor is registered.
     */
    protected void setListening(boolean enabled) {
        listening = enabled;
    }

    /**
     * Returns false without native work when the profile file cannot be made or measurements is
     * null. When measurements is present, targetPatches must be non-null. If the native check
     * fails, the XML is still written and false is returned.
     */
    boolean createDisplayProfile(ColorValueList targetPatches, ColorValueList measurements, WeightedColorValueList brightnessMeasurements) {
        if (this.getLatestProfileFile() == null) {
            Log.w(ProfileConstants.tag, "Problem detected when creating the display profile file at the specified location.");
            return false;
        } else if (measurements != null) {
            double[] targetValues = targetPatches.toDoubleArray();
            double[] measuredValues = measurements.toDoubleArray();
            boolean created = prism.jniCanCreateDisplayProfile(measurements.size(), measuredValues, targetValues);
            if (!created) {
                Log.w(ProfileConstants.tag, "Profile not successfully created.");
            }

            MeasurementXmlWriter writer = new MeasurementXmlWriter();
            writer.setTargetPatches(targetPatches);
            writer.setTargetMeasurements(measurements);
            writer.setBrightnessMeasurements(brightnessMeasurements);
            writer.writeXml();
            return created;
        } else {
            Log.w(ProfileConstants.tag, "The measurements passed in to the display profile were not assigned.");
            return false;
        }
    }

    /**
     * Returns null with a warning until setDisplayProfile has supplied a profile.
     */
    public ProfileSettings getSettings() {
        if (this.displayProfile == null) {
            Log.w("AcmeColorClasses", "The display profile is null when retrieving the settings.");
            return null;
        } else {
            return this.displayProfile.getSettings();
        }
    }

    /**
     * Creates an empty latestDisplayProfile.icc in the app's private iccprofiles directory when it
     * is absent. Returns null if creation throws or the file still does not exist.
     */
    protected File getLatestProfileFile() {
        String fileName = "latestDisplayProfile.icc";
        File profileDir = context.getDir("iccprofiles", Context.MODE_PRIVATE);
        File profileFile;
        if (fileName.endsWith(".icc")) {
            profileFile = new File(profileDir, fileName);
        } else {
            profileFile = new File(profileDir, "latestDisplayProfile.icc" + ".icc");
        }

        if (!profileFile.exists()) {
            try {
                profileFile.createNewFile();
            } catch (IOException e) {
                Log.e(ProfileConstants.tag, "Could not create the file as intended within internal storage.");
                return null;
            }
        }

        return profileFile.exists() ? profileFile : null;
    }

    public void registerSensor() {
        // Does nothing when no listener exists.
        if (ambientListener != null) {
            sensorManager.registerListener(ambientListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterSensor() {
        sensorManager.unregisterListener(ambientListener);
    }

    /**
     * File.lastModified gives 0 for a missing file, which matches the default of 0, so a missing
     * XML with no stored key counts as unchanged.
     */
    boolean hasProfileChanged() {
        long lastModified = this.getProfileXmlFile().lastModified();
        return lastModified != prefs.getLong(ProfileConstants.lastModifiedKey, 0L);
    }

    protected long getProfileLastModified() {
        File profileFile = this.getProfileXmlFile();
        return profileFile.lastModified();
    }

    private static class AmbientLightListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // Both update paths need listening to be true and ambient settings to be present.
            if (ProfileManager2.listening) {
                if (ProfileManager2.ambientSettings != null) {
                    long now = System.currentTimeMillis();
                    // Fires only after timeoutMs has passed since the last update and the reading
                    // has moved more than minLuxChange from the stored lastLux. With lastLux 300
                    // and minLuxChange 50, a reading of 360 lux updates but 340 does not.
                    if (now - ProfileManager2.ambientSettings.startTime > ProfileManager2.ambientSettings.timeoutMs && Math.abs(event.values[0] - ProfileManager2.ambientSettings.lastLux) > ProfileManager2.ambientSettings.minLuxChange) {
                        ProfileManager2.ambientLux = event.values[0];
                        ProfileManager2.ambientSettings.onAmbientChange();
                        // Resetting startTime also restarts the wait for the brightness branch
                        // below.
                        ProfileManager2.ambientSettings.startTime = now;
                        ProfileManager2.ambientSettings.lastLux = event.values[0];
                    }

                    float brightness;
                    try {
                        brightness = Settings.System.getInt(ProfileManager2.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0F;
                    } catch (Settings.SettingNotFoundException e) {
                        // -1 marks an unreadable setting so the brightness branch is skipped.
                        brightness = -1.0F;
                        e.printStackTrace();
                    }

                    // Runs when brightness differs from the last one. Because startTime was just
                    // reset if the lux branch fired, both branches cannot fire on the same event
                    // when timeoutMs is not negative.
                    if (System.currentTimeMillis() - ProfileManager2.ambientSettings.startTime > ProfileManager2.ambientSettings.timeoutMs && ProfileManager2.ambientSettings.lastBrightness !=
                            brightness && brightness != -1.0F) {
                        ProfileManager2.brightnessLevel = brightness;
                        ProfileManager2.ambientSettings.lastBrightness = brightness;
                        ProfileManager2.ambientSettings.onAmbientChange();
                    }
                }
            }
        }
    }
}
