package com.sdk.i1d3.android.fendador;

public enum OpenResult
{
	DEVICE_LOCKED,				// The device is locked
	COLORMUNKI_OPENED,			// The device is an open ColorMunki
	I1D3_OPENED,				// The device is an open i1 Display Pro
	ERROR_OPENING_DEVICE,		// There was an error opening the device
	PASSWORD_DOES_NOT_MATCH,	// The password did not unlock the device
	FIRMWARE_NOT_SUPPORTED,		// The device is running unsupported firmware
	DEVICE_NOT_SUPPORTED		// The SDK does not support the current device
}
