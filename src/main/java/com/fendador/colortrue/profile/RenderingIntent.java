/*
 * Rendering intents that PrinterSettings pairs with an InputProfile.
 */
package com.fendador.colortrue.profile;

public enum RenderingIntent {
    PERCEPTUAL,
    RELATIVE_COLORIMETRIC,
    SATURATION,
    ABSOLUTE_COLORIMETRIC,
    RELATIVE_COLORIMETRIC_WITH_BPC
}
