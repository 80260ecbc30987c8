/*
 * Names the color spaces a ColorValue can be tagged with, each with a label that
 * ColorValue.toString prints; labels match the constant names except SRGB, whose label is sRGB.
 */
package com.fendador.color;

public enum ColorSpace
{
    XYZ( "XYZ" ),
    LAB( "LAB" ),
    LUV("LUV"),
    YCB("YCB"),
    YXY("YXY"),
    RGB("RGB"),
    GRAY("GRAY"),
    HSV("HSV"),
    HLS("HLS"),
    CMYK("CMYK"),
    CMY("CMY"),
    SPECTRAL("SPECTRAL"),
    FIVE_COLOR("FIVE_COLOR"),
    SIX_COLOR("SIX_COLOR"),
    SEVEN_COLOR("SEVEN_COLOR"),
    EIGHT_COLOR("EIGHT_COLOR"),
    LCH("LCH"),
    UNKNOWN( "UNKNOWN" ),
    SRGB( "sRGB" ),
    ADOBE_RGB( "ADOBE_RGB");

    private ColorSpace( String label )
    { this.label = label; }

    public String getLabel()
    { return(label); }

    private String label;
}
