package com.fendador.imaging.extraction;

/**
 * An ICC profile taken out of an image, with its description; both are null when the image
 * carries none.
 */
public class ExtractedProfile
{
    public byte[] profileData;
    public String profileName;

    public ExtractedProfile(byte[] profileData, String profileName)
    {
        this.profileData = profileData;
        this.profileName = profileName;
    }
}
