package com.fendador.mobiledisplaycalibration.ui;

import com.fendador.mobiledisplaycalibration.state.ImageSource;

/**
 * A photo for a BitmapLoadTask to load: where it is read from and its path.
 */
public class BitmapLoadRequest {
  public ImageSource source;
  public String path = null;
  public int sampleSize = -1;

  public BitmapLoadRequest(ImageSource source, String path) {
    this.source = source;
    this.path = path;
  }

  public boolean isSelected() {
    return (sampleSize != -1);
  }
}
