/*
 * Chooses which built-in default profile ColorProfileProvider.getProfile returns.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

public enum ColorSpace
{

    SRGB, ADOBE_RGB, PROPHOTO
}
