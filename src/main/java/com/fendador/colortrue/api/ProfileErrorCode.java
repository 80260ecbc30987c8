package com.fendador.colortrue.api;

/**
* Why a colour lookup table could not be built.
*/
public enum ProfileErrorCode {
  INVALID_INPUT_PROFILE,
  INVALID_SETTINGS,
  INVALID_PRINTER_PROFILE;
}
