/*
 * Actions for the screen animation and progress wheel while connecting.
 */
package com.fendador.mobiledisplaycalibration.state;

public enum ConnectionProgressAction {
    ANIMATE_SCREEN_FOR_CONNECTION,
    SHOW_PROGRESS_WHEEL,
    HIDE_PROGRESS_WHEEL
}
