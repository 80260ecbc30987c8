/*
 * Accepts file names by a lowercase suffix match against an extension list. Instances use the list
 * given to them, and isImageFile uses the shared IMAGE_EXTENSIONS. With no list, both match the
 * literal "*" suffix as plain text.
 */
package com.fendador.mobiledisplaycalibration.ui;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Class for filtering image files by specified patterns.
 */
public class ImageFileFilter implements FilenameFilter {

	private static String wildcard = "*";	 

	public static String[] IMAGE_EXTENSIONS = {".jpeg", ".jpg", ".png", ".bmp", ".webp"};

	private String pattern = wildcard;
	private String[] extensions = null;

	public ImageFileFilter(String[] extensions) {
		this.extensions = extensions;
	}

	public static boolean isImageFile(String file) {
		if (file == null) {
			return false;
		}
		
		if (IMAGE_EXTENSIONS != null) {
			for (String ext : IMAGE_EXTENSIONS) {
				// Only the name is lowercased, so list entries must be lowercase: "A.JPG" matches
				// ".jpg".
				if (file.toLowerCase().endsWith(ext)) {
					return true;
				}
			}
		} else {
			if (file.endsWith(wildcard)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean accept(File dir, String name) {

		if (extensions != null) {
			for (String ext : extensions) {
				if (name.toLowerCase().endsWith(ext)) {
					return true;
				}
			}
		} else {
			if (name.endsWith(pattern)){
				return true;
			}
		}
		return false;
	}

}
