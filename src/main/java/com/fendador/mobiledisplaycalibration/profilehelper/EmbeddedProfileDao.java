/*
 * Reads and writes embedded-profile rows, keyed by name, in the table that EmbeddedProfileDbHelper
 * creates. open must be called before saveProfile or loadProfileData, since both use the database
 * it fetches, and close releases it through the helper. ColorProfile creates a new instance for
 * each operation, opens it, uses it and closes it.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class EmbeddedProfileDao
{
    private SQLiteDatabase database;
    private EmbeddedProfileDbHelper dbHelper;
    /**
     * This order matches the table; toProfile and loadProfileData read by these indices: 0 is the
     * id, 1 the name, 2 the data.
     */
    private String [] columns =
    {
        "_id",
        "embeddedprofilename",
        "embeddedprofiledata"
    };

    // Stored as embedded data when a profile carries no embedded profile of its own
    protected static final byte[] placeholderData = {0};

    public EmbeddedProfileDao(Context context)
    {
        this.dbHelper = new EmbeddedProfileDbHelper(context);
    }

    private EmbeddedProfile toProfile(Cursor cursor)
    {
        EmbeddedProfile profile = new EmbeddedProfile();

        profile.setId(cursor.getLong(0));
        profile.setName(cursor.getString(1));
        profile.setData(cursor.getBlob(2));



        return profile;
    }

    /**
     * If a row with this name already exists, it is returned unchanged and profileData is not
     * written. Otherwise the update touches no row, insert adds one and returns its new row id,
     * and the row is read back by _id. For example, if insert returns 7, the query is "_id = 7".
     */
    public EmbeddedProfile saveProfile(String profileName, byte[] profileData)
    {
        ContentValues values = new ContentValues();
        long integerValue = 1;
        Cursor cursor = null;

        values.put("embeddedprofilename",profileName);
        values.put("embeddedprofiledata",profileData);


        if (this.loadProfileData(profileName) != null)
        {
            //entry exists, all is well
            cursor = this.database.query("embeddedprofiledatatable",this.columns, "embeddedprofilename=?", new String[]{profileName}, null, null, null);
        }
        else
        {
            integerValue=this.database.update("embeddedprofiledatatable", values, "embeddedprofilename= ?", new String[]{profileName});
            if (integerValue == 0)
            {

                integerValue = this.database.insert("embeddedprofiledatatable", null, values);
            }



            cursor = this.database.query("embeddedprofiledatatable",this.columns, "_id = " + integerValue, null, null, null, null);
        }

        cursor.moveToFirst();
        EmbeddedProfile tempProfile = toProfile(cursor);
        cursor.close();
        return tempProfile;
    }

    public void open()
    {
        this.database = this.dbHelper.getWritableDatabase();
    }

    /**
     * Returns the blob of the first row with this name, or null when no row matches.
     */
    public byte[] loadProfileData(String profileName)
    {
        Cursor cursor = this.database.query("embeddedprofiledatatable",this.columns, "embeddedprofilename=?", new String[]{profileName}, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                byte[] data = cursor.getBlob(2);
                cursor.close();
                return data;
            }
            cursor.close();
        }

        return null;


    }


    public void close()
    {
        this.dbHelper.close();
    }
}
