package com.fendador.mobiledisplaycalibration.ui;

/**
 * A photo of the gallery, by the path of its file.
 */
public class MediaItem {

	public final String path;

	public MediaItem(String path) {
		this.path = path;
	}
}
