package com.fendador.colortrue.api;

import com.fendador.colortrue.profile.DitherTable;

/**
* Told when a colour lookup table has been built.
*/
public interface ProfileListener {
  void onLutReady(DitherTable lut, ProcessStatus status);

  void onLutError(ProfileError error);
}
