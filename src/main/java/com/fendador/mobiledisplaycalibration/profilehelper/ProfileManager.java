package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;
import android.util.Log;

import com.fendador.color.ColorValueList;
import com.fendador.color.WeightedColorValueList;
import com.fendador.colortrue.profile.ColorSpaceFactory;

import java.io.File;
import java.io.IOException;

/**
 * Helper class to store and manage profile information
 * 
 */
public class ProfileManager
{   
   
   public static boolean enabled = true;
   
   static ColorValueList firstProfile = new ColorValueList();
   static ColorValueList secondProfile = new ColorValueList();
   static ColorValueList displayProfile = new ColorValueList();
   static ColorValueList calibrationData = new ColorValueList();
   static WeightedColorValueList weightedCalibrationData = new WeightedColorValueList();
   
   private Context context;


   /**
    * Default Constructor, provide a context which is the hosting Activity
    * @param context The host Activity context
    */
   public ProfileManager(Context context)
   {
      this.context = context;
   }


   /**
    * Create a Display Profile
    * @param grayPatches The number of gray patches, from white down to black
    * @param primaryLevels The number of levels of each primary's ramp, from the full primary down
    * @return A ColorValueList that can be filled by the calibration process
    */
   public static ColorValueList createProfile(int grayPatches, int primaryLevels)
   {
      // Create the empty ColorValueList
      return ColorSpaceFactory.createFromDisplay(grayPatches, primaryLevels);
   }

   /**
    * Gets the full path to the latest display profile file in the app's private iccprofiles directory, creating the file if needed
    * @return The path as a string, null if the file could not be created
    */

   public String getLatestProfilePath()
   {  
      // Get the app's private iccprofiles directory
      File directory = context.getDir("iccprofiles", Context.MODE_PRIVATE);
      File mypath=new File(directory,"latestDisplayProfile.icc");        
      if(!mypath.exists())
      {
           try
           {
                mypath.createNewFile();
           }
           catch (IOException e)
           {
                Log.e("MobCal", "Could not create the file as intended within internal storage.");
                return null;
           } 
      }
      
      if(mypath.exists())
      {
           return  mypath.getAbsolutePath();
      }
      else
      {
           return null;
      }
   }
   
   /**
    * @param profile - A ColorValueList, presumably a completed display profile
    * @return false if the profile is null
    */
   public boolean setDisplayProfile(ColorValueList profile)
   {
      if(profile == null)
      {
         return false;
      }
      else
      {
         displayProfile = profile;
         return true;
      } 
   }
   
   /**
    * @param input - A WeightedColorValueList, presumably a completed set of calibrated values
    * @return false if the input is null
    */
   public boolean setCalibrationData(WeightedColorValueList input)
   {
      if(input == null)
      {
         return false;
      }
      else
      {
         weightedCalibrationData = input;
         return true;
      } 
   }

   /**
    * @return A ColorValueList which should have previously had the display values set and then saved
    */
   public ColorValueList getDisplayProfile()
   {
      return displayProfile;
   }

   public boolean setFirstProfile(ColorValueList srcProfile)
   {
      firstProfile = srcProfile;

      return true;
   }

   public WeightedColorValueList getCalibrationData()
   {
     return weightedCalibrationData;
   }

   public ColorValueList getFirstProfile()
   {
      return firstProfile;
   }

   public String getProfilePath()
   {return getLatestProfilePath();}

}
