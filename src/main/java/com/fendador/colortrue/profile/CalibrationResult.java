/*
 * Plain holder pairing a conversion error type with a result status.
 */
package com.fendador.colortrue.profile;

import com.fendador.colortrue.api.ConversionError;
import com.fendador.colortrue.api.ResultStatus;

class CalibrationResult
{
	ConversionError errorType;
	ResultStatus resultCode;

}
