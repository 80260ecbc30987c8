package com.fendador.colortrue.api;

/**
* Error of a colour lookup table build, with the stack where it was found.
*/
public class ProfileError extends Exception {
  public final ProfileErrorCode code;

  public ProfileError(ProfileErrorCode code, StackTraceElement[] trace) {
    super(code.name());
    this.code = code;
    setStackTrace(trace);
  }
}
