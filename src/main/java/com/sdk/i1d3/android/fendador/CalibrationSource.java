/*
 * Where a calibration comes from: factory, CMF based, generic display family or user supplied.
 */
package com.sdk.i1d3.android.fendador;

enum CalibrationSource
{
	FACTORY,
	GENERIC_CMF,
	CUSTOM_CMF,
	GENERIC_DISPLAY,
	USER_SUPPLIED
}
