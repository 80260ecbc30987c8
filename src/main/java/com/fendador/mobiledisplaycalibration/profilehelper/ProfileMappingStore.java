package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ProfileMappingStore
{
   private SQLiteDatabase      database;
   private ProfileNameOpenHelper dbHelper;
   private String[]            columns =new String[] { "_id", "photograph", "profile", "embeddedprofilename" }; 

   public ProfileMappingStore(Context context)
   {
      dbHelper = new ProfileNameOpenHelper(context);
   }

   /**
    * Create a record from the current row of the cursor and return it in an object
    * @param cursor - Expects a database Cursor
    * @return - Returns a PhotographProfile
    */

   private synchronized PhotographProfile readRecord(Cursor cursor)
   {
      PhotographProfile mappedProfile = new PhotographProfile();
      
      mappedProfile.setId(cursor.getLong(0));         //Id
      mappedProfile.setPhotograph(cursor.getString(1));  //name of photograph
      mappedProfile.setProfile(cursor.getString(2));     //profile name
      mappedProfile.setEmbeddedProfileName(cursor.getString(3));  //Embedded profile name
      
      return mappedProfile;
      
   }
      
   /**
    * Update the Profile in the data store with an existing image name, this can only be the displayed name
    * @param photograph - The displayed name of the photograph
    * @param profile - The user supplied profile name
    * @return the updated PhotographProfile, null if no entry was updated
    */
         public synchronized PhotographProfile updateProfile(String photograph, String profile)
         {

            ContentValues values = new ContentValues();
            values.put("photograph", photograph);
            values.put("profile", profile);
            
            //Update the entry with the new photograph and profile data and return the updated profile record
            database.update("profiletable", values, "photograph= ?", new String[] { photograph});
            Cursor cursor = database.query("profiletable", columns, "photograph=?", new String[] { photograph }, null, null, null);
            // Read and parse the data to a PhotographProfile, close the cursor and return the profile record
            PhotographProfile newProfile = null;
            if (cursor.moveToFirst())
            {
               newProfile = readRecord(cursor);
            }
            cursor.close();

            return newProfile;

         }
   
   
   /**
    * Save a mapping that links an image name to a profile name and its embedded profile name
    * @param photograph - The name of this image
    * @param profile - A user supplied profile name (this is a display name and not the embedded profile name)
    * @param embeddedProfile - The embedded profile name
    * @return the stored PhotographProfile, null if the creation failed
    */
   public synchronized PhotographProfile saveProfileMapping(String photograph, String profile, String embeddedProfile)
   { 
      
      //Create a new profile record in the data store (or update an existing one) 
      ContentValues values = new ContentValues();
      values.put("photograph", photograph);
      values.put("profile", profile);
      values.put("embeddedprofilename", embeddedProfile);
         
      long insertId = 0;

      // Update the entry with the new photograph and profile data
      insertId = database.update("profiletable", values,"photograph= ?", new String[] { photograph});
      
      // No entry with the same name is found, so insert the new profile as a new entry
      if (insertId == 0)
         {
         insertId = database.insert("profiletable", null, values);
         }

      // Grab the stored row, read and parse the data to a PhotographProfile, close the cursor and return the profile record
      Cursor cursor = database.query("profiletable", columns, "photograph=?", new String[] { photograph }, null, null, null);
      PhotographProfile newProfile = null;
      if (cursor.moveToFirst())
      {
         newProfile = readRecord(cursor);
      }
      cursor.close();

      return newProfile;

   }
   

   public void openDatabase()
   {
      database = dbHelper.getWritableDatabase();
   }

   /**
    * Gets the profile name given an image name
    * @param photograph (the displayed name of the image)
    * @return The profile name
    */
   public String getProfile(String photograph)
   {
      Cursor mCursor = database.query("profiletable", columns, "photograph=?", new String[] { photograph }, null, null, null);
      if (mCursor != null && mCursor.moveToFirst())
      {
         String value = mCursor.getString(2);
         mCursor.close();
         return value;
      }
      else
      {
         if (mCursor != null)
            mCursor.close();
         return null;
      }
   }
   
   /**
    * Gets the embedded profile name given an image name
    * @param photograph (the displayed name of the image)
    * @return The embedded profile name (the name that shows up within the profile list entry)
    */
   public String getEmbeddedProfileName(String photograph)
   {
      Cursor mCursor = database.query("profiletable", columns, "photograph=?", new String[] { photograph }, null, null, null);
      if (mCursor != null && mCursor.moveToFirst())
      {
         String value = mCursor.getString(3);
         mCursor.close();
         return value;
      }
      else
      {
         if (mCursor != null)
            mCursor.close();
         return null;
      }
      
      
      
   }

   
   
   
   
   
   public void closeDatabase()
   {
      dbHelper.close();
   }

}
