/*
 * Hands out the default colour profile for the current ColorSpace through a lazily created
 * singleton. getProfile picks one of three factory methods. Each checks ProfileMappingStore for
 * its fixed key and either builds a ColorProfile from a raw resource, which stores it, or rebuilds
 * one from the bytes already stored under its description. So each resource is read only while its
 * key is unmapped, and later calls reuse the database copy.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;

import com.fendador.colortrue.profile.BrightnessDisplayProfile;
import com.fendador.mobiledisplaycalibration.R;

import java.nio.ByteBuffer;

public class ColorProfileProvider
{
    private static final ColorSpace defaultColorSpace = ColorSpace.SRGB;
    private static ColorSpace colorSpace = defaultColorSpace;
    private static ColorProfileProvider instance;
    private final BrightnessDisplayProfile profileLoader = null;
    private final Context context;


    private ColorProfileProvider(Context context)
    {
        this.context = context;
    }

    /**
     * Keeps the context from the first call; contexts passed later are ignored.
     */
    public static ColorProfileProvider getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ColorProfileProvider(context);
        }

        return instance;
    }

    /**
     * Returns true when the mapping holds any description for profileId, even an empty one.
     */
    private synchronized boolean hasProfile(String profileId)
    {


        ProfileMappingStore mappingDB = new ProfileMappingStore(this.context);
        mappingDB.openDatabase();
        String temp = mappingDB.getProfile(profileId);
        mappingDB.closeDatabase();

        if (temp != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private byte[] loadProfileData(String profileDescription)
    {

        ProfileDataStore dataDB = new ProfileDataStore(this.context);
        dataDB.openDatabase();
        byte[] data = dataDB.getProfileData(profileDescription);


        if (data != null)
        {
            dataDB.closeDatabase();
            return data;
        }
        else
        {
            dataDB.closeDatabase();
            return null;
        }
    }

    public ColorProfile getProfile()
    {
        switch (ColorProfileProvider.colorSpace)
        {
            case SRGB -> { return this.createSrgbProfile(); }
            case ADOBE_RGB -> { return this.createAdobeRgbProfile(); }
            case PROPHOTO -> { return this.createProPhotoProfile(); }
        }

        // A return is needed here because a switch statement need not cover every case; it also
        // serves any constant added later.
        return this.createSrgbProfile();
    }

    public ColorProfile createSrgbProfile()
    {
        // On the first call for a store, the stream constructor reads R.raw.srgb_profile and saves
        // it under srgb_profile_default.
        if (!this.hasProfile("srgb_profile_default"))
        {
            //add the profile to the store
            return new ColorProfile(this.context,"srgb_profile_default","sRGB IEC61966-2.1",this.context.getResources().openRawResource(R.raw.srgb_profile));

        } else
        {
            // The description literal is the ProfileDataStore key that the resource branch saved
            // under. If the key is mapped but no bytes are stored, ByteBuffer.wrap receives null
            // and throws NullPointerException.
            ByteBuffer profileBuffer = ByteBuffer.wrap(this.loadProfileData("sRGB IEC61966-2.1"));
            return new ColorProfile(this.context, "srgb_profile_default", profileBuffer);
        }
    }

    public ColorProfile createAdobeRgbProfile()
    {


        if (!this.hasProfile("adobe_rgb_profile_default"))
        {
            return new ColorProfile(this.context,"adobe_rgb_profile_default","Adobe RGB (1998)",this.context.getResources().openRawResource(R.raw.adobe_rgb_nineteen_ninetyeight));
        }
        else {
            ByteBuffer profileBuffer = ByteBuffer.wrap(loadProfileData("Adobe RGB (1998)"));
            return new ColorProfile(this.context, "adobe_rgb_profile_default",profileBuffer);
        }



    }

    public ColorProfile createProPhotoProfile()
    {


        if (!this.hasProfile("pro_photo_profile_default"))
        {
            return new ColorProfile(this.context,"pro_photo_profile_default","ProPhoto RGB",this.context.getResources().openRawResource(R.raw.pro_photo));

        }
        else {
            ByteBuffer profileBuffer = ByteBuffer.wrap(loadProfileData("ProPhoto RGB"));
            return new ColorProfile(this.context, "pro_photo_profile_default",profileBuffer);
        }
    }
}
