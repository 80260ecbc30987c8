package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Told by the photo renderer when a colour-managed frame of the current photo is drawn,
 * when the frame shown no longer matches the photo, and the fitted size of a new photo.
 */
public interface RenderListener
{
	void onRenderComplete();

	void onRenderInvalidated();

	void onImageSizeChanged(int width, int height);
}
