package com.fendador.colortrue.profile;

/**
* Used to specify an illuminant
*/
public enum Illuminant {
  /**
  * The native viewing illuminant.
  */
  NATIVE,
  /**
  * The D50 viewing illuminant.
  */
  D50,
  /**
  * The D65 viewing illuminant.
  */
  D65;
}
