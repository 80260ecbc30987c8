package com.sdk.i1d3.android.fendador;

/**
 * The three connection kinds; DeviceState defaults to USB.
 */
enum ConnectionType
{
	SERIAL,
	USB,
	HID
}
