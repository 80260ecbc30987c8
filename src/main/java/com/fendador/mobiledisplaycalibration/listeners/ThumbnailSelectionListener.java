package com.fendador.mobiledisplaycalibration.listeners;

/**
 * Told which photo page a tapped thumbnail stands for.
 */
public interface ThumbnailSelectionListener
{
	void onThumbnailSelected(int position);
}
