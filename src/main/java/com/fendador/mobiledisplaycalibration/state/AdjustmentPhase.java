package com.fendador.mobiledisplaycalibration.state;

/**
 * Represents the current state of the adjustment process
 */
public enum AdjustmentPhase {
    NONE, // Adjustment hasn't been started
    MIN, // Adjustment is at the smallest value available
    MAX, // Adjustment is at the largest value available
    ADJUST, // Adjustment is somewhere between min and max and can be marked as good enough
    DONE,
    ERROR
}
