/*
 * Holds a measurement's result code and, when it is not a success, the error passed to the
 * callback.
 */
package com.fendador.colortrue.profile;

import com.fendador.colortrue.api.MeasurementError;
import com.fendador.colortrue.api.MeasurementResultCode;

class MeasurementResult {
    MeasurementResultCode status;
    MeasurementError error;
}
