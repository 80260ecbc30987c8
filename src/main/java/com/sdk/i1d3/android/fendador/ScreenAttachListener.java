package com.sdk.i1d3.android.fendador;

/**
 * Screen attachment listener
 */
public interface ScreenAttachListener {
    void onDone();
}
