package com.fendador.colortrue.api;

/**
* Why a display profile could not be built.
*/
public enum ProfileStatus {
  HASNT_BEEN_REQUESTED_YET,
  INVALID_DISPLAY_PROFILE_SETTINGS,
  INVALID_DISPLAY_PROFILE_DATA,
  DISPLAY_PROFILE_COULD_NOT_BE_CREATED;
}
