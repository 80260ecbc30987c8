package com.fendador.colortrue.api;

/**
* Told when the stored measurements have been loaded.
*/
public abstract class ProfileCallback {
  public abstract void onComplete(ProfileRequestResult result);

  public abstract void onError(ProfileException exception);
}
