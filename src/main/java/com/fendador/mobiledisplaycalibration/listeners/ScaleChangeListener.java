package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Told when a zoomable photo view changes its zoom or pan: the zoom against the fitted photo,
 * and the nine values of its image matrix.
 */
public interface ScaleChangeListener
{
	void onScaleChanged(float scale, float[] matrixValues);
}
