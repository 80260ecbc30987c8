package com.fendador.colortrue.api;

/**
* Outcome of a request for the stored measurements.
*/
public enum ProfileRequestResult {
  SUCCESS,
  FAILURE,
  SUCCESS_ALREADY_HAVE_LATEST_REQUESTED_PROFILE;
}
