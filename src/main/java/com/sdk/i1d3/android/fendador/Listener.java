/*
 * Single-method callback that hands a boolean connection result to its implementer.
 */
package com.sdk.i1d3.android.fendador;

public interface Listener {
    void onResult(boolean connected);
}
