package com.sdk.i1d3.android.fendador;

/**
 * Enumerations representing units of luminosity.
 */
enum Units
{
    FOOT_LTS,
    NITS
}
