/*
 * Creates and versions the SQLite database that holds named profile entries; SQLiteOpenHelper runs
 * onCreate the first time the database is opened and onUpgrade when the stored version is lower
 * than DATABASE_VERSION.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProfileDataOpenHelper extends SQLiteOpenHelper
{


   private static final String DATABASE_NAME = "profileData.db";
   /**
    * Raising this value makes onUpgrade run on devices that already hold a version 1 database.
    */
   private static final int DATABASE_VERSION = 1;

   /**
    * Each row gets an autoincremented _id, and both other columns are required, so an insert that
    * leaves either one out fails.
    */
   private static final String profiles = "create table profiledatatable(_id integer primary key autoincrement, profilename text not null, profiledata text not null);";
   

   public ProfileDataOpenHelper(Context context)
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
      Log.w(ProfileDataOpenHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
      // The upgrade drops the table before recreating it, so every saved profile is lost.
      db.execSQL("DROP TABLE IF EXISTS profiledatatable");
      onCreate(db);
      
   }

}
