/*
 * Holds a colour profile's bytes and description and caches them in three stores.
 * ProfileMappingStore maps a key to a description and an embedded-profile name, ProfileDataStore
 * maps the description to the bytes, and EmbeddedProfileDao maps the embedded name to embedded
 * bytes. The stream and path constructors first call restoreFromStore: on a hit they reload bytes
 * from the stores, on a miss they read or extract the bytes and call saveProfile. A file that
 * yields no usable profile gets the ColorProfileProvider default through useDefaultProfile,
 * recorded under the file's own key.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;
import android.util.Log;

import com.fendador.imaging.extraction.ExtractedProfile;
import com.fendador.imaging.extraction.ProfileExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class ColorProfile
{
    Context context;
    ProfileManager settings;

    public String profilePath;
    public String profileSource;
    public String profileKey;
    public String profileDescription;
    public byte[] profileData;

    public String embeddedProfileName = "";
    public byte[] embeddedProfileData;

    /**
     * Used for resource streams. On a store hit the passed description is replaced by the stored
     * one and the stream is left unread. On a miss the stream is read into an array sized by
     * available(). The embedded data becomes one zero byte, which equals
     * EmbeddedProfileDao.placeholderData, so loadEmbeddedProfile later reports none. On
     * IOException the trace is printed and nothing is saved.
     */
    public ColorProfile(Context context, String profileKey, String profileDescription, InputStream profileData)
    {
        this.context = context;
        this.profileKey = profileKey;
        this.settings = new ProfileManager(context);
        this.profileSource = settings.getProfilePath();
        this.profileDescription = profileDescription;


        if (!restoreFromStore())
        {

            try
            {
                this.profileData = new byte[profileData.available()];
                this.embeddedProfileData = new byte[]{0};
                profileData.read(this.profileData);
                saveProfile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }


        }
        else
        {

            this.profileData = loadStoredProfile();
        }

    }

    /**
     * Builds from bytes already in memory, using the buffer's backing array directly, so the
     * buffer must be array-backed. Only resolveDescription may write here, and only to the
     * mapping.
     */
    public ColorProfile(Context context, String profileKey, ByteBuffer byteBuffer)
    {
        this.context = context;
        this.profileKey = profileKey;
        this.settings = new ProfileManager(context);
        this.profileSource = settings.getProfilePath();

        this.profileData = byteBuffer.array();
        this.profileDescription = resolveDescription();

    }

    /**
     * The path is used as the key. Only paths ending in JPEG or JPG, in any case, go to
     * ProfileExtractor. Any other file gets an empty ExtractedProfile and so falls to the default
     * profile, which is saved under this path so later constructions hit the store.
     */
    public ColorProfile(Context context,String profilePath)
    {

        this.context = context;


        ExtractedProfile extractedProfile;
        this.profileKey = profilePath;
        this.settings = new ProfileManager(context);
        this.profileSource = settings.getProfilePath();


        if (!restoreFromStore())
        {
            if (isJpeg())
            {
                extractedProfile = ProfileExtractor.extractProfile(profilePath);
            }
            else
            {
                extractedProfile = new ExtractedProfile(null,null);
            }


            if (extractedProfile == null || extractedProfile.profileData == null)
            {
                this.profileData = null;
                this.profileDescription = null;
                this.useDefaultProfile();
            }
            else
            {
                this.profileData = extractedProfile.profileData;
                this.profileDescription = extractedProfile.profileName;
                this.embeddedProfileName = this.profileDescription;
                this.embeddedProfileData = this.profileData;

                // Data is non-null on this branch, so only a missing profile name leads to the
                // default here.
                if (this.profileData == null || this.profileDescription == null)
                {
                    Log.w("MobCal","Profile was extracted, but the profile name could not be extracted.  Default profile used.");
                    this.useDefaultProfile();
                }
                else
                {

                    this.saveProfile();
                }
            }

        }
        else
        {

            this.profileData = this.loadStoredProfile();
            this.embeddedProfileData = this.loadEmbeddedProfile();
        }
    }

    private boolean isJpeg()
    {
        // Locale.US keeps the upper-casing independent of the device locale; for example,
        // "Photo.jpg" becomes "PHOTO.JPG" and matches.
        String upperCasePath = this.profileKey.toUpperCase(Locale.US);
        return upperCasePath.endsWith("JPEG") || upperCasePath.endsWith("JPG");
    }

    /**
     * Writes in order: the mapping key to description and embedded name, the bytes under the
     * description, and the embedded bytes under the embedded name. Each store is opened and closed
     * around its own write, and the lock covers only this instance.
     */
    private synchronized void saveProfile()
    {


        ProfileMappingStore profileMappingDB = new ProfileMappingStore(context);
        profileMappingDB.openDatabase();
        profileMappingDB.saveProfileMapping(this.profileKey, this.profileDescription,this.embeddedProfileName);
        profileMappingDB.closeDatabase();

        ProfileDataStore profileDataDB = new ProfileDataStore(this.context);
        profileDataDB.openDatabase();
        profileDataDB.saveProfile(this.profileDescription, this.profileData);
        profileDataDB.closeDatabase();

        EmbeddedProfileDao embeddedProfileDao = new EmbeddedProfileDao(context);
        embeddedProfileDao.open();
        embeddedProfileDao.saveProfile(this.embeddedProfileName, this.embeddedProfileData);
        embeddedProfileDao.close();

    }

    /**
     * Copies the description and bytes of the provider's current default, which the provider may
     * create and save first. It then clears the embedded profile and saves, so this key maps to
     * the default description.
     */
    private void useDefaultProfile()
    {
        ColorProfileProvider colorProfileProvider = ColorProfileProvider.getInstance(context);
        ColorProfile tempProfile = colorProfileProvider.getProfile();

        this.profileDescription = tempProfile.profileDescription;
        this.profileData = tempProfile.profileData;
        this.embeddedProfileName = "";
        this.embeddedProfileData = null;


        saveProfile();

    }


    /**
     * Returns true when the mapping has an entry for profileKey. On a hit it also loads the stored
     * description and embedded name into the fields, which loadStoredProfile and
     * loadEmbeddedProfile then use as lookup keys.
     */
    private synchronized boolean restoreFromStore()
    {



        ProfileMappingStore profileMappingDB = new ProfileMappingStore(context);
        profileMappingDB.openDatabase();

        String value = profileMappingDB.getProfile(this.profileKey);
        String tempEmbeddedProfileName = profileMappingDB.getEmbeddedProfileName(this.profileKey);

        profileMappingDB.closeDatabase();



        boolean returnValue = false;

        if (value != null)
        {
            this.profileDescription  = value;
            this.embeddedProfileName = tempEmbeddedProfileName;
            returnValue = true;
        }

        return returnValue;
    }

    // The description natives are part of the BabyPrism library
    static
    {
        System.loadLibrary("BabyPrism-v1.3.0");
    }

    /**
     * If the native library cannot be loaded, class initialization throws UnsatisfiedLinkError.
     */
    private native String jniGetProfileDescriptionFromPath(String profilePath);
    private native String jniGetProfileDescriptionFromData(byte[] profileData);


    /**
     * Looks up bytes by profileDescription, so that field must be set first; returns null when no
     * row exists.
     */
    protected byte[] loadStoredProfile()
    {

            ProfileDataStore profileDB = new ProfileDataStore(this.context);
            profileDB.openDatabase();

            byte[] data = profileDB.getProfileData(this.profileDescription);
            if (data == null)
            {
                profileDB.closeDatabase();
            } else
            {
                profileDB.closeDatabase();
                return data;
            }

        return null;
    }

    /**
     * Returns null both when no row exists and when the row holds the one-zero-byte placeholder.
     */
    protected byte[] loadEmbeddedProfile()
    {
        byte[] bytes = null;

        EmbeddedProfileDao embeddedProfileDao = new EmbeddedProfileDao(context);
        embeddedProfileDao.open();
        bytes = embeddedProfileDao.loadProfileData(this.embeddedProfileName);

        if (bytes != null && !Arrays.equals(bytes,EmbeddedProfileDao.placeholderData))
        {
            embeddedProfileDao.close();
            return bytes;
        }

        embeddedProfileDao.close();
        return null;
    }



    /**
     * Returns the stored description for profileKey if it is non-empty. Otherwise, with no path
     * but some bytes, it asks the native code for the description and saves it as both the
     * description and the embedded name if it is non-empty. With no bytes but a path, it reads
     * from the path and saves the result unconditionally. Every other case returns null.
     */
    protected synchronized String resolveDescription()
    {

            ProfileMappingStore profileMappingDB = new ProfileMappingStore(context);
            profileMappingDB.openDatabase();

            String value = profileMappingDB.getProfile(this.profileKey);

            if (value == null || value.equals(""))
            {
                String tempDescription;


                //if there is no associated filepath, then process the profiledata.
                if (this.profilePath == null && this.profileData != null)
                {
                    tempDescription = this.jniGetProfileDescriptionFromData(this.profileData);

                    if (tempDescription != null && !tempDescription.equals(""))
                    {
                        profileMappingDB.saveProfileMapping(this.profileKey, tempDescription,tempDescription);
                        profileMappingDB.closeDatabase();
                        return tempDescription;
                    }
                } else if (this.profileData == null)
                {
                    if (this.profilePath != null)
                    {

                        value = this.jniGetProfileDescriptionFromPath(this.profilePath);

                        profileMappingDB.saveProfileMapping(this.profileKey, value,value);
                        profileMappingDB.closeDatabase();
                        return value;
                    }
                } else
                {
                    profileMappingDB.closeDatabase();
                }
            } else
            {
                profileMappingDB.closeDatabase();
                return value;
            }

        profileMappingDB.closeDatabase();
        return null;
    }


}
