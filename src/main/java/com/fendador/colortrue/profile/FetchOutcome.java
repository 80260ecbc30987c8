/*
 * Single enum constant that carries a profile-load result from the background thread to the UI
 * thread.
 */
package com.fendador.colortrue.profile;

enum FetchOutcome {
  HANDLER_COMPLETION;

  public ProfileResult result;
}
