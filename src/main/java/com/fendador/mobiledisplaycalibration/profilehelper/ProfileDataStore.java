package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ProfileDataStore
{
   private SQLiteDatabase         database;
   private ProfileDataOpenHelper dbHelper;
   private String[]            profileColumns =
                                    { "_id", "profilename", "profiledata" };
   private Context             context;

   public ProfileDataStore(Context context)
   {
      this.context = context.getApplicationContext();

      dbHelper = new ProfileDataOpenHelper(context);
   }

   /**
    * Read a ProfileRecord from the current row of the passed cursor
    * 
    * @param cursor - Expects a database cursor
    * @return - Returns a ProfileRecord
    */

   private ProfileRecord readProfile(Cursor cursor)
   {
      ProfileRecord profileRecord = new ProfileRecord();
      profileRecord.setProfileId(cursor.getLong(0));
      profileRecord.setProfileName(cursor.getString(1));
      byte[] profileData = cursor.getBlob(2);
      profileRecord.setProfileData(profileData);
      return profileRecord;

   }

   /**
    * Create a new ProfileRecord in the data store, or return the existing one with the same name
    * 
    * @param profileName - The user supplied profile name, must be unique
    * @param profileData - The profile bytes, the current profile's data is used when null
    * @return the stored ProfileRecord
    */
   public synchronized ProfileRecord saveProfile(String profileName, byte[] profileData)
   {

      ContentValues values = new ContentValues();
      values.put("profilename", profileName);
      if (profileData == null)
      {
         values.put("profiledata", ColorProfileProvider.getInstance(context).getProfile().profileData);
      }
      else
      {
         values.put("profiledata", profileData);
      }
      Cursor cursor;
      long insertId = 0;
      if (getProfileData(profileName) != null)
      {
         cursor = database.query("profiledatatable", profileColumns, "profilename=?", new String[] { profileName }, null, null,
               null);

      }
      else
      {
         // Update the entry with the new profile data
         insertId = database.update("profiledatatable", values, "profilename= ?", new String[] { profileName });
         // No entry with the same name is found, so insert the new profile as a new entry

         if (insertId == 0)
         {
            insertId = database.insert("profiledatatable", null, values);
         }
         cursor = database.query("profiledatatable", profileColumns, "_id = " + insertId, null, null, null, null);
      }
      // Grab the newly inserted row
      cursor.moveToFirst();
      // Read and parse the data to a ProfileRecord
      ProfileRecord newProfile = readProfile(cursor);
      // Close the cursor
      cursor.close();
      // return the new profile record
      return newProfile;
   }

   public void openDatabase()
   {
      database = dbHelper.getWritableDatabase();
   }

   public byte[] getProfileData(String profileName)
   {

      Cursor mCursor = database.query("profiledatatable", profileColumns, "profilename=?",
            new String[] { profileName }, null, null, null);
      if (mCursor != null && mCursor.moveToFirst())
      {
         byte[] data = mCursor.getBlob(2);
         mCursor.close();
         return data;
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
