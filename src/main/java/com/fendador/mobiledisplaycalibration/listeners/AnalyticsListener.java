package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Told by the analytics opt-out dialog whether the user opted in (true) or out (false).
 */
public interface AnalyticsListener {
    void onOptChanged(boolean enabled);
}
