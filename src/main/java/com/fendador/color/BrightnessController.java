/*
 * Reads and writes the system brightness setting, on a 0 to 255 scale, and one activity window's
 * brightness, on a 0 to 1 scale. All state is static and shared: getInstance keeps one instance
 * and swaps in each newer activity it is given. saveBrightnessState records the level and mode,
 * decreaseBrightness steps currentBrightness down through setScreenBrightness, and
 * restoreBrightness writes the saved values back.
 */
package com.fendador.color;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class BrightnessController 
{
	private static Activity activity;
	private static float initialBrightness = -1.0f;
	private static float currentBrightness = -1.0f;
	/**
	 * Level that restoreBrightness applies; it stays 0 if no save succeeded, which
	 * setScreenBrightness turns into its minimum.
	 */
	private static float savedBrightness;
	private static int savedBrightnessMode;
	
	private static BrightnessController instance;
	
//	 Private constructor to prevent direct instantiation
	private BrightnessController(Context context) {
	    activity = (Activity) context;
	}
	
	/**
	 * Scales the 0 to 255 system value to 0 to 1, so 51 gives 0.2; a missing setting returns 1,
	 * full brightness.
	 */
	public static float getScreenBrightness(Activity activity) 
	{
		int nBrightness = 255;
		try 
		{
			nBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) 
		{
			e.printStackTrace();
			return 1f;
		}
		
		return (float) nBrightness / 255;
	}
	
	/**
	 * Later calls keep the instance but replace the shared activity, so brightness changes then go
	 * to the newest screen's window.
	 */
	public static BrightnessController getInstance(Context context) 
	{
	  if (instance == null) 
	  {
	    // Create a new instance if not already created
	    instance = new BrightnessController(context);
	  } else 
	  {
	    // Update the context with the new one
	    activity = (Activity) context;
	  }
	  return instance;
	}
	
	/**
	 * From API 23 it asks Settings.System.canWrite; when that is false it opens the permission
	 * screen and returns false at once, without waiting for the user.
	 */
	private boolean hasWriteSettingsPermission() 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			if (Settings.System.canWrite(activity)) 
			{
				return true;
			} else 
			{
				// Request permission from the user
				requestWriteSettingsPermission();
				return false;
			}
		}
		// Permission is granted by default for versions below Marshmallow
		return true;
	}
	
	private void requestWriteSettingsPermission() 
	{
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}
	
	/**
	 * If the level read throws, the earlier saved and current values stay; a good level read
	 * followed by a failed mode read keeps the previous mode.
	 */
	public void saveBrightnessState() 
	{
		try 
		{
			currentBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
			savedBrightness = currentBrightness;
			savedBrightnessMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) 
		{
			Log.w("FendadorColorClasses", "The screen brightness mode could not be retrieved.");
		}
		// True only when no read has ever succeeded; getScreenBrightness then supplies the value,
		// which is 1 if the setting is absent.
		if (currentBrightness == -1) 
		{
			currentBrightness = BrightnessController.getScreenBrightness(activity);
		}
		initialBrightness = currentBrightness;
	}
	
	/**
	 * Clamps into three bands and writes both targets: for 0.5 the setting gets 127, since the
	 * cast truncates 127.5, and the window gets 0.5. currentBrightness is not updated here.
	 */
	public void setScreenBrightness(float value) 
	{
	    WindowManager.LayoutParams params;
	
	    if (value <= 0.01f) 
	    {
	        // Ensure minimum brightness without turning the screen off
	        android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
	        params = activity.getWindow().getAttributes();
	        params.screenBrightness = 0.01f;
	    } else if (value >= 1.0f) 
	    {
	        // Ensure maximum brightness
	        android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	        params = activity.getWindow().getAttributes();
	        params.screenBrightness = 1.0f;
	    } else 
	    {
	        // Set the brightness within the acceptable range
	        android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (value * 255));
	        params = activity.getWindow().getAttributes();
	        params.screenBrightness = value;
	    }
	    // Apply the new window attributes
	    activity.getWindow().setAttributes(params);
	}
	
	public void setFullBrightness() 
	{
		android.provider.Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = 1f;
		currentBrightness = 1f;
		activity.getWindow().setAttributes(lp);
	}
	
	/**
	 * From 1.0, successive calls give 0.8, 0.6, 0.4, about 0.2, then 0.03, and stay at 0.03 after
	 * that; an unsaved -1 also goes straight to 0.03.
	 */
	public void decreaseBrightness() 
	{
		if (currentBrightness <= 0.21) // four float steps of 0.20 down from 1 end a little above 0.20
		{
			currentBrightness = 0.03f;
		}
		else 
		{
			currentBrightness = (float) (currentBrightness - 0.20);
		}
		
		setScreenBrightness(currentBrightness);
	}
	
	/**
	 * A saved 0 comes back as the minimum, 1 and 0.01; the window keeps an explicit level
	 * afterwards, and currentBrightness is left unchanged.
	 */
	public void restoreBrightness() 
	{
		setScreenBrightness(savedBrightness);
		android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
	}
	
	/**
	 * When permission is missing nothing is written and the permission screen opens, so the caller
	 * has to call again after the user returns.
	 */
	public void setManualBrightnessMode() 
	{
		if (hasWriteSettingsPermission())
	    android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
}
