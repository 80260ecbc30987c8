package com.fendador.colortrue.api;

/**
* Error of a display profile build, with the stack where it was found.
*/
public class MeasurementError extends Exception {
  public final ProfileStatus code;

  public MeasurementError(ProfileStatus code, StackTraceElement[] trace) {
    super(code.name());
    this.code = code;
    setStackTrace(trace);
  }
}
