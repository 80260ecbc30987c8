/*
 * Single enum constant that carries a measurement's result and its profile to the UI thread.
 */
package com.fendador.colortrue.profile;

enum MeasurementOutcome {
  HANDLER_COMPLETION;
  public MeasurementResult result;
  public DisplayProfile measurement;
}
