package com.fendador.colortrue.api;

/**
* Told when a display profile build has finished.
*/
public abstract class MeasurementCallback {
  public abstract void onComplete(MeasurementResultCode code);

  public abstract void onError(MeasurementError error);
}
