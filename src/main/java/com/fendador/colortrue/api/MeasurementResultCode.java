package com.fendador.colortrue.api;

/**
* Outcome of a display profile build.
*/
public enum MeasurementResultCode {
  SUCCESS;
}
