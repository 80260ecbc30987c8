package com.fendador.colortrue.api;

/**
* Error of a request for the stored measurements, with the stack where it was found.
*/
public class ProfileException extends Exception {
  public final ErrorType code;

  public ProfileException(ErrorType code, StackTraceElement[] trace) {
    super(code.name());
    this.code = code;
    setStackTrace(trace);
  }
}
