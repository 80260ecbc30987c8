/*
 * RGB color spaces, each pairing a key string with the name shown to users; both fields are public
 * and mutable.
 */
package com.fendador.mobiledisplaycalibration.state;

/**
 * RGB color spaces
 */
public enum RgbColorSpace {
    SRGB("srgb_profile_default", "sRGB IEC61966-2.1"),
    ADOBE("adobe_rgb_profile_default", "Adobe RGB (1998)"),
    PRO_PHOTO("pro_photo_profile_default", "ProPhoto RGB"),
    /**
     * This display name is the text shown when an image has no profile.
     */
    EMBEDDED("embedded_profile_default", "- no embedded profile found -");

    public String displayName;
    public String key;

    RgbColorSpace(String key, String displayName) {
        this.displayName = displayName;
        this.key = key;
    }
}
