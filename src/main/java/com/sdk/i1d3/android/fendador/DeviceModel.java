package com.sdk.i1d3.android.fendador;

public enum DeviceModel
{
	UNKNOWN_DEVICE,	// Unknown device
    I1D3,			// Device is an i1 Display Pro
    COLORMUNKI		// Device is a ColorMunki Display
}
