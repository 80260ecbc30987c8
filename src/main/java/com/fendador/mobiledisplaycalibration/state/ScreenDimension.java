/*
 * Width and height, each with a mutable scale factor that starts at 1.
 */
package com.fendador.mobiledisplaycalibration.state;

public enum ScreenDimension {
    WIDTH,
    HEIGHT;

    public float scale = 1.0f;
}
