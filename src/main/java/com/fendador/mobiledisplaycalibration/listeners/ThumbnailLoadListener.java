package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Told when the thumbnails of a photo folder are cached.
 */
public interface ThumbnailLoadListener
{
	void onThumbnailsLoaded();
}
