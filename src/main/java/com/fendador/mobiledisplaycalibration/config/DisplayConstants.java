package com.fendador.mobiledisplaycalibration.config;

/**
 * Limits of the display that photos are decoded for.
 */
public class DisplayConstants
{
	/**
	 * The largest width or height of a decoded photo: the largest texture the photo renderer can
	 * draw, which it sets when its surface is created.
	 */
	public static int maxSize = 2048;
}
