package com.fendador.colortrue.api;

/**
* Why the stored measurements could not be loaded.
*/
public enum ErrorType {
  XML_IO_EXCEPTION,
  DECRYPTION_EXCEPTION,
  PROFILE_NOT_FOUND;
}
