package com.fendador.mobiledisplaycalibration.ui;

import com.fendador.mobiledisplaycalibration.state.ImageSource;

/**
 * A selectable profile entry for an image source.
 */
public class ProfileItem {
  public ImageSource source;
  public String path = null;
  public int sampleSize = -1;

  public ProfileItem(ImageSource source, String name) {
    this.source = source;
    this.path = name;
  }

  public boolean isSelected() {
    return (sampleSize != -1);
  }
}
