package com.fendador.colortrue.api;

/**
* Outcome of a colour lookup table build.
*/
public enum ProcessStatus {
  SUCCESS;
}
