package com.fendador.mobiledisplaycalibration.state;

/**
 * Where does the app load the selected image from
 * Will either be from the cache on disk
 * or directly from the selected image gallery
 */
public enum ImageSource {
    DISK_CACHE,
    DIRECT_FROM_GALLERY
}
