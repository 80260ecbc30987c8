/*
 * Creates and versions the SQLite database that maps an image name to a profile name and an
 * embedded profile name; SQLiteOpenHelper runs onCreate on first open and onUpgrade when the
 * stored version is lower than DATABASE_VERSION.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProfileNameOpenHelper extends SQLiteOpenHelper
{

   private static final String DATABASE_NAME = "profileNames.db";
   private static final int DATABASE_VERSION = 1;
 
   /**
    * All three text columns are required, so an insert that leaves out the embedded profile name
    * fails.
    */
   private static final String profiles = "create table profiletable(_id integer primary key autoincrement, photograph text not null, profile text not null, embeddedprofilename text not null);";

   public ProfileNameOpenHelper(Context context)
   {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }
 
   @Override
   public void onCreate(SQLiteDatabase database)
   {
      database.execSQL(profiles);
   }
  
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      Log.w(ProfileNameOpenHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
      // The upgrade drops the table before recreating it, so every image-to-profile mapping is
      // lost.
      db.execSQL("DROP TABLE IF EXISTS profiletable");
      onCreate(db);
   }

}
