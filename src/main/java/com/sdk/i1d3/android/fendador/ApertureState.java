/*
 * Three aperture states for use inside this package: closed, open and open raw.
 */
package com.sdk.i1d3.android.fendador;

enum ApertureState {
    CLOSED,
    OPEN,
    OPEN_RAW
}
