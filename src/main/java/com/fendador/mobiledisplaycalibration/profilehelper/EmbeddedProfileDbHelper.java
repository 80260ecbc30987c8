/*
 * Creates and versions the SQLite file for embedded profiles. SQLiteOpenHelper calls onCreate when
 * the file is first opened and onUpgrade when the version passed here rises.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EmbeddedProfileDbHelper extends SQLiteOpenHelper
{
    public EmbeddedProfileDbHelper(Context context)
    {
        super(context,"embeddedProfileData.db",null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // The data column is declared text, but SQLite keeps bound bytes as a blob, because its
        // column types are only affinities.
        String DATABASE_CREATE = "create table embeddedprofiledatatable(_id integer primary key autoincrement, embeddedprofilename text not null, embeddedprofiledata text not null);";

        sqLiteDatabase.execSQL(DATABASE_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        Log.w(
            EmbeddedProfileDbHelper.class.getName(),
            "Upgrading database from version "
            + oldVersion + " to "
            + newVersion
            + ", which will destroy all old data."
        );

        // The table is dropped first so that onCreate's plain create table succeeds; all rows are
        // lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS embeddedprofiledatatable");
        onCreate(sqLiteDatabase);

    }
}
