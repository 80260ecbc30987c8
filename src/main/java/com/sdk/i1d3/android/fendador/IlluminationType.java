/*
 * Gives each illumination type an int value equal to its ordinal, from 0 to 2.
 */
package com.sdk.i1d3.android.fendador;

enum IlluminationType {
    NOT_SPECIFIED(0),
    EMISSIVE(1),
    AMBIENT(2);

    private int value;

    IlluminationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
