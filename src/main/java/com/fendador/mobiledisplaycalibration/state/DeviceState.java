package com.fendador.mobiledisplaycalibration.state;

import com.sdk.i1d3.android.fendador.OpenResult;

/**
 * The result of the last opening of the colorimeter, for the screens that follow
 */
public class DeviceState {
    public static OpenResult openResult;
}
