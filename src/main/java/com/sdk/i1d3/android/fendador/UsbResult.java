package com.sdk.i1d3.android.fendador;

/**
 * Enumerates the results from USB communication.
 */
public enum UsbResult
{
    DEVICE_NOT_FOUND,
    ASKING_USER_PERMISSION,
    SUCCESS
}
