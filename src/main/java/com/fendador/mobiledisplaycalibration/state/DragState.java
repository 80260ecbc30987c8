/*
 * Drag states; each constant holds one mutable label, null until set and shared app-wide.
 */
package com.fendador.mobiledisplaycalibration.state;

/**
 * State of the sliding view
 */
public enum DragState {
    SETTLING,
    IDLING,
    DRAGGING;

    String label = null;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
