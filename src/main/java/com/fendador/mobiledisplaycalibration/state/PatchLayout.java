/*
 * Patch layouts, white or non-white, in landscape or portrait.
 */
package com.fendador.mobiledisplaycalibration.state;

public enum PatchLayout {
    WHITE_LANDSCAPE,
    NON_WHITE_LANDSCAPE,
    WHITE_PORTRAIT,
    NONE_WHITE_PORTRAIT
}
