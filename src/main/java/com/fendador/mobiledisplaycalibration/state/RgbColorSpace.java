package com.fendador.mobiledisplaycalibration.state;

/**
 * RGB color spaces
 */
public enum RgbColorSpace {
    SRGB("srgb_profile_default", "sRGB IEC61966-2.1"),
    ADOBE("adobe_rgb_profile_default", "Adobe RGB (1998)"),
    PRO_PHOTO("pro_photo_profile_default", "ProPhoto RGB"),
    EMBEDDED("- no embedded profile found -", "embedded_profile_default");

    public String displayName;
    public String key;

    RgbColorSpace(String displayName, String key) {
        this.displayName = displayName;
        this.key = key;
    }
}
